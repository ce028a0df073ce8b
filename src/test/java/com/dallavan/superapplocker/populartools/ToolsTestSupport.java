/*
 * Static steps shared by the tools, security and organizer tests: access to the application and
 * PrefsManager, a reset of static caches, fake launcher apps, real host processes that show as
 * running apps, binding to real services, and view lookups. Time passes in two ways: idle advances
 * only Robolectric's paused main looper, while settle adds real sleeps so background threads can
 * post their results in between. runningProcess and stopProcesses share PROCESSES; a test that
 * starts processes must call stopProcesses, as PopularToolsJobsTest does after each test, or the
 * processes stay alive for up to 120 seconds.
 */
package com.dallavan.superapplocker.populartools;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dallavan.superapplocker.notifierorganizer.service.NLService;
import com.dallavan.superapplocker.security.scan.ScanFragment;
import com.dallavan.superapplocker.util.AppListHelper;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.ProcessManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the tools, security and organizer tests: device data and time. */
public final class ToolsTestSupport {
    /**
     * Host processes started by runningProcess and not yet destroyed.
     */
    private static final List<Process> PROCESSES = new ArrayList<>();

    private ToolsTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static PrefsManager prefs() {
        return PrefsManager.getInstance();
    }

    /** Clears what the app keeps in statics between tests, and runs AsyncTask work at once. */
    public static void reset() {
        // Nulls static fields that would otherwise keep values cached under the previous test's
        // application.
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AppListHelper.class, "packageManager", null);
        ReflectionHelpers.setStaticField(AppListHelper.class, "activityManager", null);
        NLService.notifications.clear();
        ScanFragment.currentIndex = 0;
        // AsyncTask work runs on the calling thread when the task is executed, not on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static void grantUsageAccess() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
    }

    public static void usageAccess(int mode) {
        Application app = app();
        // Sets the usage-stats op for this app's own uid and package name.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** Waits in real time until a background thread has filled the list, running what it posts. */
    public static void awaitFilled(List<?> list) {
        // Tries at most 100 times with 50 ms sleeps, about five seconds. If the list is still
        // empty it returns without failing, and the caller's later assertions show the problem.
        for (int i = 0; i < 100 && list.isEmpty(); i++) {
            try {
                Thread.sleep(50);
                // Runs what the background thread has posted to the main looper since the last
                // try.
                shadowOf(Looper.getMainLooper()).idle();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Installs a launcher app; a game when asked. */
    public static void installApp(String pkg, String label, boolean game) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.sourceDir = ai.publicSourceDir = "/data/app/" + pkg + ".apk";
        // Only games get CATEGORY_GAME, the category the game booster picks up on its first visit.
        ai.category = game ? ApplicationInfo.CATEGORY_GAME : ApplicationInfo.CATEGORY_UNDEFINED;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        // Installs the package, then registers a launcher resolve entry, so queries for launcher
        // activities return this app under the given label.
        shadowOf(app().getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = ai;
        ri.nonLocalizedLabel = label;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, ri);
    }

    /**
     * Starts a host process named after the package, so /proc lists it as that app running
     * (the test host has no other process of an Android package).
     */
    public static void runningProcess(String pkg) {
        try {
            // exec -a sets the process name to the package name; sleep 120 keeps the process alive
            // for up to two minutes. The host needs bash.
            PROCESSES.add(new ProcessBuilder("bash", "-c", "exec -a " + pkg + " sleep 120").start());
            // Polls ProcessManager up to 100 times, 50 ms apart, until it lists the package; it
            // does not fail if the package never shows.
            for (int i = 0; i < 100 && !listed(pkg); i++) {
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean listed(String pkg) {
        for (ProcessManager.Process p : ProcessManager.getRunningProcesses()) {
            if (p.getPackageName().equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    public static void stopProcesses() {
        for (Process p : PROCESSES) {
            p.destroy();
        }
        PROCESSES.clear();
    }

    /** Lets the fragments bind to the real service of that class. */
    public static <T extends Service> T bindable(Class<T> cls) {
        // The binder returned by the service's own onBind is handed to any bindService call whose
        // intent names this class.
        T service = Robolectric.setupService(cls);
        Intent intent = new Intent(app(), cls);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), cls),
                service.onBind(intent));
        return service;
    }

    public static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper in steps, giving background threads real time in between. */
    public static void settle(long ms) {
        // Runs in 500 ms steps and rounds up: settle(1200) idles at t = 0, 500 and 1000, so 1500
        // ms of looper time and 60 ms of real sleep.
        for (long t = 0; t < ms; t += 500) {
            idle(500);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Fragment top(FragmentActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    public static String text(View root, int id) {
        // The view must be a TextView, or the cast throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view under root whose text is the given one. */
    public static View withText(View v, String text) {
        // Searches depth-first, checking the parent before its children, and compares the content
        // of the text, so spans do not matter. Returns null when no view matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
