/*
 * Counts screen-off and screen-on broadcasts, which each press of the power button produces, and
 * runs the ticked SOS options when three arrive within five seconds of the first. The receiver
 * registered in onCreate calls performSelectedOptions, which reads the option flags and contacts
 * from the shared preference file. The video option opens the camera and recorder in
 * startRecording. stopRecording releases them and is reached from a delayed handler post, from a
 * failed start, or from onDestroy. The camera and recorder fields are shared state; a non-null
 * recorder means a recording is under way.
 */
package com.dravofen.clickosutra.contactus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs while an SOS option is ticked. Three presses of the power button within five seconds do
 * each ticked option: SMS to the contacts, a call to the first one, the alarm, a video.
 */
public class BackgroundService extends Service {

    /**
     * Presses needed inside one window; the count restarts once it is reached.
     */
    static final int PRESSES_TO_TRIGGER = 3;
    /**
     * The window is measured from the first press of a run, not from the latest press.
     */
    static final long PRESS_WINDOW_MILLIS = 5000;

    /**
     * Presses seen in the current window; it is 0 between runs and right after a trigger.
     */
    private int pressCount;
    /**
     * Elapsed-realtime stamp of the window's first press, so a change to the wall clock does not
     * stretch or shrink the window.
     */
    private long firstPressTime;
    private Camera camera;
    /**
     * Both stay null while no recording runs; stopRecording sets them back to null.
     */
    private MediaRecorder recorder;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, which
     * for a service is the main thread.
     */
    private final Handler handler = new Handler();

    // Each press of the power button turns the screen off or on.
    private final BroadcastReceiver powerButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long now = SystemClock.elapsedRealtime();
            // The window is checked against the first press, not the previous one. Presses at 0,
            // 2000 and 4000 ms trigger on the third. Presses at 0, 3000 and 6000 ms do not: 6000
            // is more than 5000 after the first, so that press opens a new window with a count of
            // 1.
            if (pressCount == 0 || now - firstPressTime > PRESS_WINDOW_MILLIS) {
                pressCount = 0;
                firstPressTime = now;
            }
            pressCount++;
            if (pressCount == PRESSES_TO_TRIGGER) {
                // The count is reset before acting, so a fourth quick press starts a fresh window.
                pressCount = 0;
                performSelectedOptions();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on and off broadcasts reach only receivers registered at run time, so the
        // receiver is registered here and not in the manifest.
        registerReceiver(powerButtonReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, and onCreate then
        // registers the receiver again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(powerButtonReceiver);
        // A recording still running when the service ends is stopped here, so the camera is not
        // left held.
        stopRecording();
        super.onDestroy();
    }

    private void performSelectedOptions() {
        // This uses the same preference file key as ContactUsUtilities.getPreferences.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        ArrayList<String> contacts = EmergencyContactsActivity.getExistingContacts(sharedPref);

        if (sharedPref.getBoolean("isSMSChecked", false)) {
            // The message is built once and sent to each contact; an empty contact list sends
            // nothing.
            String message = ContactUsUtilities.getSOSMessage(getLastKnownLocation());
            for (String contact : contacts) {
                SmsManager.getDefault().sendTextMessage(contact, null, message, null, null);
            }
        }
        // The size check keeps get(0) off an empty list, and only the first contact is called.
        if (sharedPref.getBoolean("isCallChecked", false) && contacts.size() > 0) {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contacts.get(0)));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
        }
        // The player lives in a shared static field. While it is non-null, a repeat trigger does
        // not create a second player.
        if (sharedPref.getBoolean("isAlarmChecked", false) && EmergencyContactsActivity.mp == null) {
            EmergencyContactsActivity.mp = MediaPlayer.create(this, R.raw.sound_alarm);
            EmergencyContactsActivity.mp.start();
        }
        if (sharedPref.getBoolean("isVideoChecked", false)) {
            // With no stored duration the stop is posted with zero delay, so the recording ends
            // almost at once.
            startRecording(sharedPref.getInt("videoDuration", 0));
        }
    }

    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The network provider is tried first, then GPS. The result is null when both are disabled
        // or neither has a cached fix, and getSOSMessage then sends its text without a location.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        return null;
    }

    /**
     * Records from the camera for the given seconds into the folder that the SOS tab shows.
     */
    private void startRecording(int seconds) {
        // A trigger during a running recording is ignored, so the camera is never opened twice.
        if (recorder != null) {
            return;
        }
        try {
            File folder = ContactUsUtilities.getVideoFolder();
            folder.mkdirs();
            camera = Camera.open();
            // The camera gets a preview target here because no view is on screen.
            camera.setPreviewTexture(new SurfaceTexture(0));
            // MediaRecorder's state order applies: the camera is unlocked before setCamera,
            // sources come before the output format, and encoders and the output file come before
            // prepare.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setOutputFile(new File(folder, "SOS_" + System.currentTimeMillis() + ".mp4").getPath());
            recorder.prepare();
            recorder.start();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopRecording();
                }
            }, seconds * 1000L);
        } catch (Exception e) {
            // Any failure releases whatever was already opened.
            Log.e("BackgroundService", "Recording video failed", e);
            stopRecording();
        }
    }

    private void stopRecording() {
        if (recorder != null) {
            try {
                // stop throws a RuntimeException when no valid data was recorded, for example at
                // zero duration; release still runs afterwards.
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e("BackgroundService", "Stopping the video failed", e);
            }
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
