// Stand-in for the Google ads SDK interstitial (obfuscated name f): it loads no ad. After a load
// request it answers the listener's a(int) failure on the main looper, also when the listener is
// set after the request.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class f {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private a_2 listener;
    private boolean pending;

    public f(Context context) {
    }

    public void a(String adUnitId) {
    }

    public void a(c_2 request) {
        pending = true;
        deliver();
    }

    public void a(a_2 listener) {
        this.listener = listener;
        deliver();
    }

    public boolean c() {
        return false;
    }

    public void f() {
    }

    private void deliver() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pending && listener != null) {
                    pending = false;
                    listener.a(3);
                }
            }
        });
    }
}
