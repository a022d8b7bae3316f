package com.dravofen.clickosutra.contactus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SosTest {

    /** The contacts provider's answer to the picker's query: one phone row. */
    static class ContactCursor extends BaseCursor {
        final String[] row;

        ContactCursor(String name, String number) {
            row = new String[]{name, number, "2"};
        }

        @Override
        public boolean moveToFirst() {
            return true;
        }

        @Override
        public String getString(int column) {
            return row[column];
        }

        @Override
        public void close() {
        }
    }

    TabViewActivity activity;
    View sosTab;

    @Before
    public void openTheSosTab() throws Exception {
        RecordingSmsManager.destinations.clear();
        RecordingSmsManager.failingDestination = null;
        EmergencyContactsActivity.mp = null;
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        AppTestSupport.pointAtServer("http://127.0.0.1:1");
        start();
    }

    private void start() throws Exception {
        activity = AppTestSupport.startApp();
        activity.getActionBar().getTabAt(2).select();
        AppTestSupport.settle();
        sosTab = AppTestSupport.pagerAdapter(activity).emergencyContactsActivity.getView();
    }

    private String text(int id) {
        return ((TextView) sosTab.findViewById(id)).getText().toString();
    }

    private int sosButtonImage() {
        return shadowOf(((ImageView) sosTab.findViewById(R.id.imageSMSView)).getDrawable()).getCreatedFromResId();
    }

    /** Answers the contacts picker that the last tap opened. */
    private void answerPicker(String name, String number) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri contact = Uri.parse("content://com.android.contacts/data/" + number.hashCode());
        shadowOf(activity.getContentResolver()).setCursor(contact, new ContactCursor(name, number));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contact));
    }

    private void pick(int viewId, String name, String number) {
        sosTab.findViewById(viewId).performClick();
        answerPicker(name, number);
    }

    @Test
    public void sosTabStartsWithFiveEmptySlotsAndAGreyedButton() {
        assertEquals("Contact 1", text(R.id.txtContact1));
        assertEquals("Contact 5", text(R.id.txtContact5));
        assertEquals("", text(R.id.etEContact1));
        assertEquals(R.drawable.ic_disable_emergency_button, sosButtonImage());
    }

    @Test
    public void aPickedContactFillsItsSlotTurnsTheButtonRedAndStaysAfterARestart() throws Exception {
        pick(R.id.etEContact3, "Asha", "98100 00001");
        assertEquals("Added - Asha to emergency contacts", ShadowToast.getTextOfLatestToast());
        pick(R.id.openContactButton5, "Ravi", "98100 00002");
        assertEquals(R.drawable.ic_emergency_button, sosButtonImage());

        start();
        assertEquals("Asha", text(R.id.txtContact3));
        assertEquals("98100 00001", text(R.id.etEContact3));
        assertEquals("Ravi", text(R.id.txtContact5));
    }

    @Test
    public void clearEmptiesTheSlotAndSaysRemovedOnlyWhenItHeldAContact() {
        pick(R.id.etEContact1, "Asha", "98100 00001");
        sosTab.findViewById(R.id.btnClear1).performClick();
        assertEquals("Removed", ShadowToast.getTextOfLatestToast());
        assertEquals("Contact 1", text(R.id.txtContact1));
        assertEquals("", text(R.id.etEContact1));
        assertEquals(R.drawable.ic_disable_emergency_button, sosButtonImage());

        ShadowToast.reset();
        sosTab.findViewById(R.id.btnClear2).performClick();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void sosTextsEveryContactWithTheLocationAndIsBackWhenTheSmsIsSent() throws Exception {
        pick(R.id.etEContact1, "Asha", "98100 00001");
        pick(R.id.etEContact4, "Ravi", "98100 00002");
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(28.6);
        here.setLongitude(77.2);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        ImageView sosButton = (ImageView) sosTab.findViewById(R.id.imageSMSView);
        sosButton.performClick();

        assertEquals("[98100 00001, 98100 00002]", RecordingSmsManager.destinations.toString());
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertTrue(sms.getText().contains("http://maps.google.com/?q=28.6,77.2"));
        assertEquals(R.drawable.ic_disable_emergency_button, sosButtonImage());
        assertFalse(sosButton.hasOnClickListeners());

        sms.getSentIntent().send(activity, Activity.RESULT_OK, null);
        AppTestSupport.settle();
        assertEquals("SMS sent", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_emergency_button, sosButtonImage());
        assertTrue(sosButton.hasOnClickListeners());

        shadowOf(locationManager).simulateLocation(here);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aSendThatFailsSaysSoAndGivesTheButtonBack() throws Exception {
        pick(R.id.etEContact1, "Asha", "98100 00001");
        RecordingSmsManager.failingDestination = "98100 00001";
        ImageView sosButton = (ImageView) sosTab.findViewById(R.id.imageSMSView);
        sosButton.performClick();

        assertEquals("SMS failed.........", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_emergency_button, sosButtonImage());
        assertTrue(sosButton.hasOnClickListeners());
    }

    @Test
    public void theSentReceiverIsStillRegisteredAfterAPauseAndResume() {
        new Instrumentation().callActivityOnPause(activity);
        new Instrumentation().callActivityOnResume(activity);
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent("SMS_SENT")));
    }

    @Test
    public void sosWithNoContactOpensThePickerForTheFirstSlot() {
        sosTab.findViewById(R.id.imageSMSView).performClick();
        assertEquals("Select atleast one emergency contact", ShadowToast.getTextOfLatestToast());
        assertTrue(RecordingSmsManager.destinations.isEmpty());
        answerPicker("Asha", "98100 00001");
        assertEquals("Asha", text(R.id.txtContact1));
    }

    @Test
    public void theSirenPlaysAndStopsOnASecondTapAndWhenLeavingTheTab() {
        View siren = sosTab.findViewById(R.id.imageSirenView);
        siren.performClick();
        assertTrue(EmergencyContactsActivity.mp.isPlaying());
        siren.performClick();
        assertNull(EmergencyContactsActivity.mp);

        siren.performClick();
        assertNotNull(EmergencyContactsActivity.mp);
        activity.getActionBar().getTabAt(3).select();
        assertNull(EmergencyContactsActivity.mp);
    }

    @Test
    public void tickingAnOptionStartsTheServiceAndUntickingAllStopsIt() {
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        sosTab.findViewById(R.id.checkboxAlarm).performClick();
        assertEquals(BackgroundService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        sosTab.findViewById(R.id.checkboxAlarm).performClick();
        assertEquals(BackgroundService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theSliderShowsAndKeepsTheVideoDuration() throws Exception {
        ((SeekBar) sosTab.findViewById(R.id.videoRecordingDuration)).setProgress(30);
        assertEquals("30 seconds", text(R.id.textValueVideoDuration));
        start();
        assertEquals(30, ((SeekBar) sosTab.findViewById(R.id.videoRecordingDuration)).getProgress());
        assertEquals("30 seconds", text(R.id.textValueVideoDuration));
    }

    private ServiceController<BackgroundService> serviceWithOptions(boolean sms, boolean call, boolean alarm, boolean video) {
        pick(R.id.etEContact1, "Asha", "98100 00001");
        pick(R.id.etEContact2, "Ravi", "98100 00002");
        ((SeekBar) sosTab.findViewById(R.id.videoRecordingDuration)).setProgress(10);
        activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Service.MODE_PRIVATE).edit()
                .putBoolean("isSMSChecked", sms).putBoolean("isCallChecked", call)
                .putBoolean("isAlarmChecked", alarm).putBoolean("isVideoChecked", video).commit();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Robolectric.buildService(BackgroundService.class).create();
    }

    private void pressPower(long millisAfter) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millisAfter));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppTestSupport.settle();
    }

    @Test
    public void threePowerPressesWithinFiveSecondsDoEveryTickedOption() {
        BackgroundService service = serviceWithOptions(true, true, true, true).get();
        pressPower(0);
        pressPower(1000);
        pressPower(1000);

        assertEquals("[98100 00001, 98100 00002]", RecordingSmsManager.destinations.toString());
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:98100 00001", call.getDataString());
        assertTrue(EmergencyContactsActivity.mp.isPlaying());
        MediaRecorder recorder = ReflectionHelpers.getField(service, "recorder");
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        assertTrue(shadowRecorder.getOutputPath().startsWith(ContactUsUtilities.getVideoFolder().getPath()));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        AppTestSupport.settle();
        assertNull(ReflectionHelpers.getField(service, "recorder"));
    }

    @Test
    public void pressesThatFallShortOrComeTooSlowlyDoNothing() {
        serviceWithOptions(true, false, false, false);
        pressPower(0);
        pressPower(1000);
        assertTrue(RecordingSmsManager.destinations.isEmpty());
        pressPower(4500);
        assertTrue(RecordingSmsManager.destinations.isEmpty());
    }

    @Test
    public void untickedOptionsAreNotDoneAndAStoppedServiceListensNoMore() {
        ServiceController<BackgroundService> controller = serviceWithOptions(true, false, false, false);
        pressPower(0);
        pressPower(500);
        pressPower(500);
        assertEquals(2, RecordingSmsManager.destinations.size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(EmergencyContactsActivity.mp);
        assertNull(ReflectionHelpers.getField(controller.get(), "recorder"));

        controller.destroy();
        pressPower(500);
        pressPower(500);
        pressPower(500);
        assertEquals(2, RecordingSmsManager.destinations.size());
    }
}
