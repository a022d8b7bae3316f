package com.dravofen.clickosutra.contactus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as the launcher does, points it at a server and waits for its background tasks.
 */
public class AppTestSupport {

    /** Points the Submit tab and the fetch at the server at this base URL. */
    public static void pointAtServer(String baseUrl) {
        // Call before startApp so the start-up fetch uses these URLs.
        SubmitData.SUBMIT_SERVER_URL = baseUrl + "/helpinghandsdata/submit_request.php";
        ContactUsUtilities.FETCH_SERVER_URL = baseUrl + "/helpinghandsdata/get_helplines.php";
    }

    /** Launches the manifest's launcher activity and waits for its start-up task. */
    public static TabViewActivity startApp() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher comes from the manifest, not a class name. The cast below fails if it is
        // not TabViewActivity.
        final Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // An array, so the anonymous Runnable can store the activity.
        final Activity[] started = new Activity[1];
        runTasks(new Runnable() {
            @Override
            public void run() {
                started[0] = Robolectric.buildActivity(launcher, launch).setup().get();
            }
        });
        return (TabViewActivity) started[0];
    }

    /** Does the action, then waits until the AsyncTasks it started have finished and posted back. */
    public static void runTasks(Runnable action) throws InterruptedException {
        ExecutorService background = Executors.newSingleThreadExecutor();
        // AsyncTasks run on a thread the test can wait on. The finally restores the default for
        // later tests.
        ShadowPausedAsyncTask.overrideExecutor(background);
        try {
            action.run();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // shutdown lets queued tasks finish. After at most 60 s the test goes on regardless.
        // settle then runs their onPostExecute, which was posted to the main looper.
        background.shutdown();
        background.awaitTermination(60, TimeUnit.SECONDS);
        settle();
    }

    public static TabsPagerAdapter pagerAdapter(TabViewActivity activity) {
        return (TabsPagerAdapter) activity.getViewPager().getAdapter();
    }

    /** Lets posted work, layout and animations run. */
    public static void settle() {
        // 10 steps of 50 ms give 500 ms of main-looper time.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
