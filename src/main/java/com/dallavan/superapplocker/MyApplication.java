/*
 * Sets up the process-wide application object. It installs MultiDex when the base context is
 * attached and configures the Universal Image Loader singleton in onCreate. It then stores itself
 * in a static field so getInstance and getContext can reach it from anywhere.
 */
package com.dallavan.superapplocker;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.dallavan.superapplocker.util.AppUtils;

public class MyApplication extends Application {

    public static final boolean DEBUG = true;

    private static MyApplication instance;

    /**
     * Configures the ImageLoader singleton, which must be initialised before it can display
     * images; onCreate calls this once per process. The disk cache limit 52428800 bytes is 50 ×
     * 1024 × 1024, or 50 MiB, and LIFO lets the most recently queued image request load first.
     */
    private void initImageLoader() {
        final ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
        builder.threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new WeakMemoryCache())
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .threadPoolSize(6)
                .diskCacheSize(52428800)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(AppUtils.getImageOptions())
                .writeDebugLogs();
        ImageLoader.getInstance().init(builder.build());
    }

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so installing here lets the rest of startup load
        // classes from secondary dex files.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initImageLoader();


        // Set only after initImageLoader, so getInstance returns null and getContext throws until
        // this line has run.
        MyApplication.instance = this;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }
}
