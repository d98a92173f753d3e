/*
 * Draws the view's text along a straight path, so it can run downward, upward, left to right or
 * right to left, chosen by an integer direction read from a layout attribute or set later.
 * onMeasure fills the shared textBounds with the tight bounds of the whole text and sizes the view
 * from them, swapping width and height for the two vertical directions. onDraw then places the
 * path from those same bounds, so it relies on a measure having run first. Changing the direction
 * requests both a new layout and a redraw.
 */
package com.ralvavio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralvavio.lighttpms.StyleableIds;

public class AdvTextView extends AppCompatTextView {
    /**
     * 0 draws downward, 1 upward, 2 left to right and 3 right to left; any other value is measured
     * by the plain TextView logic.
     */
    private int direction;

    /**
     * Tight pixel bounds of the current text, refilled on every onMeasure and read by onDraw
     * without being recomputed.
     */
    Rect textBounds = new Rect();

    public AdvTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.attrIds);
        // Only index 0 of the attribute array is read; when the layout leaves it unset, the view
        // starts in direction 2, left to right.
        direction = a.getInt(0, 2);
        a.recycle();

        requestLayout();
        invalidate();
    }

    /**
     * Sizes the axis that runs along the text. EXACTLY wins outright; otherwise the size is the
     * text width plus left and right padding, capped by AT_MOST. For vertical directions onMeasure
     * passes the height spec here, but the padding added is still left and right.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // Measure the text
            result = textBounds.width() + getPaddingLeft()
                    + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec.
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * Measures the whole string with the view's own paint; it must run before measureWidth and
     * measureHeight, since both read textBounds.
     */
    private void getTextBounds() {
        TextPaint textPaint = getPaint();
        textPaint.getTextBounds(getText().toString(), 0, getText().length(), textBounds);
    }

    /**
     * Follows the same rules as measureWidth but across the text: the text height plus top and
     * bottom padding.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;

        } else {
            // Measure height of text
            result = textBounds.height() + getPaddingTop()
                    + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec.
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    protected void onDraw(Canvas canvas) {
        int gravity = getGravity();
        canvas.save();
        // Each branch builds one straight segment and drawTextOnPath lays the baseline along it,
        // so the glyphs stand on the left of the direction of travel: upward text hangs left of
        // the line and downward text right of it.
        Path path = new Path();
        if (direction == 0) {
            // The line is offset by half the text height so the glyphs, which extend to its right,
            // end up centred; e.g. width 40 and text height 20 give x=10, with glyphs covering 10
            // to 30.
            path.moveTo((getWidth() - textBounds.height()) >> 1, (getHeight() - textBounds.width()) >> 1);
            path.lineTo((getWidth() - textBounds.height()) >> 1, (getHeight() + textBounds.width()) >> 1);
        } else if (direction == 1) {
            int hb = 0;
            int vb = 0;
            int he = 0;
            int ve = 0;
            // Because the text is rotated, the vertical gravity picks the x of the baseline. TOP
            // puts it one text height from the left edge so the glyphs fill 0 to that height, and
            // BOTTOM puts it at the right edge. The centre test comes last because the
            // CENTER_VERTICAL bits are contained in both TOP and BOTTOM.
            if ((gravity & Gravity.TOP) == Gravity.TOP) {
                hb = textBounds.height();
                he = textBounds.height();
            } else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                hb = getWidth();
                he = getWidth();
            } else if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
                hb = (getWidth() + textBounds.height()) >> 1;
                he = (getWidth() + textBounds.height()) >> 1;
            }
            // The horizontal gravity picks the vertical extent, running from vb up to ve: END pins
            // the text to the top and START pins it to the bottom. CENTER_HORIZONTAL is tested
            // last because its bit is part of both START and END.
            if ((gravity & Gravity.END) == Gravity.END) {
                vb = textBounds.width();
                ve = 0;
            } else if ((gravity & Gravity.START) == Gravity.START) {
                vb = getHeight();
                ve = getHeight() - textBounds.width();
            } else if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
                vb = (getHeight() + textBounds.width()) >> 1;
                ve = (getHeight() - textBounds.width()) >> 1;
            }
            path.moveTo(hb, vb);
            path.lineTo(he, ve);
        } else if (direction == 2) {
            int hb = 0;
            int vb = 0;
            int he = 0;
            int ve = 0;
            // TOP puts the baseline one text height down so the glyphs fit above it, while BOTTOM
            // puts it on the bottom edge.
            if ((gravity & Gravity.TOP) == Gravity.TOP) {
                vb = textBounds.height();
                ve = textBounds.height();
            } else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                vb = getHeight();
                ve = getHeight();
            } else if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
                vb = (getHeight() + textBounds.height()) >> 1;
                ve = (getHeight() + textBounds.height()) >> 1;
            }
            if ((gravity & Gravity.END) == Gravity.END) {
                hb = getWidth() - textBounds.width();
                he = getWidth();
            } else if ((gravity & Gravity.START) == Gravity.START) {
                hb = 0;
                he = textBounds.width();
            } else if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
                // Centring example: width 200 and text width 80 give a segment from 60 to 140.
                hb = (getWidth() - textBounds.width()) >> 1;
                he = (getWidth() + textBounds.width()) >> 1;
            }
            path.moveTo(hb, vb);
            path.lineTo(he, ve);
        } else if (direction == 3) {
            // A right-to-left segment renders the text upside down, with the glyphs hanging below
            // the baseline, so y=(height - text height)/2 centres them vertically.
            path.moveTo((getWidth() + textBounds.width()) >> 1, (getHeight() - textBounds.height()) >> 1);
            path.lineTo((getWidth() - textBounds.width()) >> 1, (getHeight() - textBounds.height()) >> 1);
        } else {
            getPaint().setColor(getCurrentTextColor());
            canvas.drawTextOnPath(getText().toString(), path, 0, 0, getPaint());
            canvas.restore();
            return;
        }

        // The colour is reapplied on every draw so that the text colour for the view's current
        // state is used.
        getPaint().setColor(getCurrentTextColor());
        canvas.drawTextOnPath(getText().toString(), path, 0, 0, getPaint());
        canvas.restore();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        getTextBounds();

        int measuredWidth = 0, measuredHeight = 0;
        // Horizontal directions measure as laid out. Vertical ones swap axes, so the width spec
        // receives the text height and the height spec the text width; e.g. text bounds of 80x20
        // with no padding and wrap_content give 20 wide and 80 tall for direction 0.
        if (direction == 2 || direction == 3) {
            // Get the width and height of the text.
            measuredWidth = measureWidth(widthMeasureSpec);
            measuredHeight = measureHeight(heightMeasureSpec);
        } else if (direction == 0 || direction == 1) {
            measuredWidth = measureHeight(widthMeasureSpec);
            measuredHeight = measureWidth(heightMeasureSpec);
        } else {
            // Any other direction is measured as a plain TextView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // MUST CALL THIS
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * A relayout is needed as well as a redraw, because switching between vertical and horizontal
     * swaps the measured size.
     */
    public void setDirection(int direction) {
        this.direction = direction;

        requestLayout();
        invalidate();
    }
}
