package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Stand-in (see AdView): the ads service's initialisation. */
public class n {

    /** Listener told once the initialisation is done. */
    public interface OnInitializationCompleteListener {
        void a(Object status);
    }

    /** Initialises the service, then tells the listener. */
    public static void a(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a(null));
    }
}
