/*
 * The application entry point. onCreate wires up process-wide services in a fixed order, then
 * syncs wait-time notifications and logs how long startup took. The logger is configured first,
 * and a second logging facade is pointed at it. Crash reporting wraps the default
 * uncaught-exception handler. Session preferences become the global store and trigger a
 * notification sync when the notification-list key changes. Picasso gets an OkHttp-backed
 * singleton. Lifecycle tracking, background jobs, an RxJava error handler and the ads SDK are set
 * up last.
 */
package com.zalratia.disney.tokyo.ui;

import android.content.SharedPreferences;
import android.net.Uri;
import android.support.multidex.MultiDexApplication;

import com.zalratia.disney.infrastructure.network.BrowserHeaderInterceptor;
import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.tokyo.infrastructure.image.FallbackDownloader;
import com.zalratia.disney.tokyo.infrastructure.job.JobLogger;
import com.zalratia.disney.tokyo.infrastructure.job.RefreshJobCreator;
import com.zalratia.disney.tokyo.infrastructure.preference.SessionPreferences;
import com.zalratia.disney.tokyo.infrastructure.util.CacheDirectories;
import com.zalratia.disney.tokyo.infrastructure.util.WaitTimeNotifyUtil;
import com.zalratia.disney.tokyo.infrastructure.util.log.LogAdapter;
import com.bosphere.logger.Logger;
import com.bosphere.logger.LoggerConfig;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobManager;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;

import okhttp3.Cache;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class App extends MultiDexApplication {
    private static final String TAG = App.class.getSimpleName();

    /**
     * Runs the notification sync again whenever the NOTIFY_ITEMS_v2 key changes, so the scheduled
     * notifications follow the stored list.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("NOTIFY_ITEMS_v2")) {
                WaitTimeNotifyUtil.syncWaitTimeNotifications(App.this);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        long startTime = System.currentTimeMillis();

        // initLogger runs first because every later step logs through Logger. initPreferences runs
        // before registerLifecycleCallbacks because SessionTimeTracker writes session time through
        // PrefsHolder.getStore().
        initLogger();
        initCrashReporting();
        initPreferences();
        initImageLoader();
        registerLifecycleCallbacks();
        initJobs();
        initRxErrorHandler();
        initAds();

        WaitTimeNotifyUtil.syncWaitTimeNotifications(this);

        Logger.info("app init took %dms", System.currentTimeMillis() - startTime);
    }

    private void initLogger() {
        Logger.init(new LoggerConfig.Builder(this)
                .setAdapter(new LogAdapter())
                .setEnabled(true)
                .build());

        // Logcat output is turned off, so messages go only through the configured LogAdapter.
        Logger.setLogcatEnabled(false);

        // Points the shared infrastructure module's own Logger at this one, so code in that module
        // logs through the same adapter.
        com.zalratia.disney.infrastructure.util.Logger.setDelegate(new com.zalratia.disney.infrastructure.util.Logger.LogSink() {
            @Override
            public void debug(String tag, String pattern, Object... args) {
                Logger.debug(tag, pattern, args);
            }

            @Override
            public void warn(String tag, String pattern, Object... args) {
                Logger.warn(tag, pattern, args);
            }

            @Override
            public void info(String tag, String pattern, Object... args) {
                Logger.info(tag, pattern, args);
            }

            @Override
            public void error(String tag, Throwable t) {
                Logger.error(tag, t);
            }
        });
    }

    private void initCrashReporting() {
        Crashlytics crashlytics = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();
        Fabric.with(new Fabric.Builder(this).kits(crashlytics).build());

        // Captured after Fabric.with, so it is whichever handler was installed by then. Each crash
        // is logged here and then passed on to that handler, so it still runs.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Logger.info("====== APP CRASHED ======");
                Logger.printStackTrace(e);

                defaultHandler.uncaughtException(t, e);
            }
        });
    }

    private void initPreferences() {
        SessionPreferences sessionPreferences = new SessionPreferences(this);
        sessionPreferences.registerListener(preferenceListener);
        PrefsHolder.setStore(sessionPreferences);
    }

    private void initImageLoader() {
        // The disk cache is 50 * 1024 * 1024 = 52,428,800 bytes. The dispatcher allows 64
        // concurrent requests overall and 20 per host, which raises OkHttp's per-host default of
        // 5.
        File cacheDir = CacheDirectories.getDirectory(this, "picasso-cache");
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(64);
        dispatcher.setMaxRequestsPerHost(20);
        OkHttpClient client = new OkHttpClient.Builder()
                .cache(new Cache(cacheDir, 50 * 1024 * 1024))
                .addInterceptor(new BrowserHeaderInterceptor(2))
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                .dispatcher(dispatcher)
                .build();
        com.jakewharton.picasso.OkHttp3Downloader downloader = new com.jakewharton.picasso.OkHttp3Downloader(client);

        // FallbackDownloader wraps the OkHttp downloader, and the listener logs every failure that
        // still reaches Picasso.
        Picasso picasso = new Picasso.Builder(this)
                .downloader(new FallbackDownloader(downloader))
                .listener(new Picasso.Listener() {
                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                        Logger.logFailure(exception, "failed to load image %s", uri);
                    }
                })
                .build();
        // Picasso throws if a singleton already exists, so this must run before anything calls
        // Picasso.with.
        Picasso.setSingletonInstance(picasso);
    }

    private void initAds() {
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
    }

    private void registerLifecycleCallbacks() {
        // SessionTimeTracker extends ActivityLifecycleTracker, so this single registration gives
        // both lifecycle logging and session timing.
        registerActivityLifecycleCallbacks(new SessionTimeTracker());
    }

    private void initJobs() {
        JobConfig.addLogger(new JobLogger());
        JobManager.create(this).addJobCreator(new RefreshJobCreator());
    }

    private void initRxErrorHandler() {
        // Without a handler, RxJava 2 passes an error that has no subscriber to receive it to the
        // thread's uncaught handler, which crashes the app. Here it is logged instead, and every
        // error except UndeliverableException is also reported to Crashlytics as non-fatal.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.error(TAG, throwable, "uncaught rxjava error");

                if (throwable instanceof UndeliverableException) {
                    return;
                }

                Crashlytics.logException(throwable);
            }
        });
    }
}
