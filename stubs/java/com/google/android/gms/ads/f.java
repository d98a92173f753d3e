package com.google.android.gms.ads;

/** Stand-in (see AdView): an ad request. */
public class f {

    /** Builder. */
    public static class a_2 {
        public f c() {
            return new f();
        }
    }
}
