/*
 * Holds one static int array with a single element, shared by every caller.
 */
package com.ralvavio.lighttpms;

public final class StyleableIds {
    public static final int[] attrIds = {2130968994};
}
