package com.dravofen.clickosutra.contactus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and points it at a server.
 */
public class AppTestSupport {

    /** Points the Submit tab and the fetch at the server at this base URL. */
    public static void pointAtServer(String baseUrl) {
        SubmitData.SUBMIT_SERVER_URL = baseUrl + "/helpinghandsdata/submit_request.php";
        ContactUsUtilities.FETCH_SERVER_URL = baseUrl + "/helpinghandsdata/get_helplines.php";
    }

    /** Launches the manifest's launcher activity and waits for its start-up task. */
    public static TabViewActivity startApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        TabViewActivity activity = (TabViewActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        for (int i = 0; i < 400 && !activity.isExecuted; i++) {
            Thread.sleep(50);
            idle();
        }
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
