package com.dallavan.superapplocker;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.b.a.a.b.a.h;
import com.b.a.b.a.g;
import com.b.a.b.d_2;
import com.b.a.b.e_2;
import com.dallavan.superapplocker.util.AppUtils;

public class MyApplication extends Application {

    public static final boolean DEBUG = true;

    private static MyApplication instance;

    /**
     * Configures the image loader singleton once per process; every later image request depends on
     * this running before any screen loads images.
     */
    private void initImageLoader() {
        final e_2.a_2 builder = new e_2.a_2(this);
        builder.b(3)
                .a()
                .a(new h())
                .b(new com.b.a.a.a.b.c_2())
                .a(6)
                .f(52428800)
                .a(g.LIFO)
                .a(AppUtils.getImageOptions())
                .b();
        d_2.a().a(builder.c());
    }

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run right after the base context is attached and before anything else in the
        // application touches classes in secondary dex files.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initImageLoader();


        // Set after initImageLoader, so getInstance and getContext return null or throw if called
        // from inside the loader setup.
        MyApplication.instance = this;
    }

    /**
     * Throws NullPointerException if called before onCreate has stored the instance.
     */
    public static Context getContext() {
        return instance.getApplicationContext();
    }
}
