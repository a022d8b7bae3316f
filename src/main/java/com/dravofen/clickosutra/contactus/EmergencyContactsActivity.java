/*
 * Lets the user fill five emergency-contact slots from the phone's contact picker and keeps each
 * slot's number and display name in one private SharedPreferences file, under "ContactN" and
 * "ContactNameN". A tap on the emergency image texts an SOS message to each stored number. A
 * picker launch records its target slot in contactNum; onActivityResult then reads the chosen row
 * and hands it to showSelectedNumber, which writes that slot and refreshes the emergency image.
 * Four checkboxes and a seek bar persist option flags and a video duration in the same file, and
 * each checkbox change starts or stops BackgroundService depending on whether any box is ticked,
 * tracking that under "isServiceRunning". A siren image toggles a static MediaPlayer.
 */
package com.dravofen.clickosutra.contactus;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * The click, checkbox, seek-bar and location callbacks are all implemented here, so views register
 * this one instance and each handler branches on the view id; only the text watchers are separate
 * anonymous objects.
 */
public class EmergencyContactsActivity extends Fragment implements View.OnClickListener, LocationListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    EditText etContact1, etContact2, etContact3, etContact4, etContact5;
    ImageButton btnClear1, btnClear2, btnClear3, btnClear4, btnClear5;
    ImageButton openContactsButton1, openContactsButton2, openContactsButton3, openContactsButton4, openContactsButton5;
    CheckBox checkboxRegister, checkboxCall, checkboxAlarm, checkboxRecordVideo;
    SeekBar videoRecordingDuration;
    /**
     * Static, so it is shared by every instance of the fragment. Null means no alarm is playing
     * and non-null means one is; the siren branch of onClick is the only code shown that flips
     * between the two.
     */
    public static MediaPlayer mp;
    Context context;
    SharedPreferences sharedPref;
    Intent backgroundService;
    /**
     * Last name and number read from the contact picker, overwritten on each successful
     * onActivityResult.
     */
    String name, number;
    /**
     * Slot (1 to 5) that the pending contact pick should fill. It is set just before each
     * startActivityForResult and read later in showSelectedNumber; any other value there changes
     * no field but still commits and shows the toast.
     */
    int contactNum;
    TextView txtContact1Name, txtContact2Name, txtContact3Name, txtContact4Name, txtContact5Name, txtEmergencyContactsTitle, textValueVideoDuration, tvRecordVideo;
    ImageView imgEmergency, imgSiren;
    /**
     * onClick calls this receiver directly when the emergency image is tapped, so setReceiver has
     * to be called before then.
     */
    SentSMSBroadcastReceiver receiver;

    public SentSMSBroadcastReceiver getReceiver() {
        return receiver;
    }

    /**
     * Supplies the receiver that onClick gives the emergency image and this fragment before each
     * SOS send.
     */
    public void setReceiver(SentSMSBroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    AdView mAdView;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to the container.
        View rootView = inflater.inflate(R.layout.activity_emergency_contacts, container, false);
        // Takes the context from the parent container, so this relies on the fragment being placed
        // inside a container view.
        context = container.getContext();
        // Every read and write in this class goes through this one file, named by a string
        // resource and opened private to the app.
        sharedPref = context.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        etContact1 = (EditText) rootView.findViewById(R.id.etEContact1);
        etContact2 = (EditText) rootView.findViewById(R.id.etEContact2);
        etContact3 = (EditText) rootView.findViewById(R.id.etEContact3);
        etContact4 = (EditText) rootView.findViewById(R.id.etEContact4);
        etContact5 = (EditText) rootView.findViewById(R.id.etEContact5);
        checkboxRegister = (CheckBox) rootView.findViewById(R.id.checkboxRegister);
        checkboxRegister.setOnCheckedChangeListener(this);
        checkboxCall = (CheckBox) rootView.findViewById(R.id.checkboxCall);
        checkboxCall.setOnCheckedChangeListener(this);
        checkboxAlarm = (CheckBox) rootView.findViewById(R.id.checkboxAlarm);
        checkboxAlarm.setOnCheckedChangeListener(this);
        checkboxRecordVideo = (CheckBox) rootView.findViewById(R.id.checkboxRecordVideo);
        checkboxRecordVideo.setOnCheckedChangeListener(this);

        // The checkbox listeners are already attached, so when setChecked actually changes a box's
        // state, onCheckedChanged runs: it rewrites the same flag and, if a box ends up ticked
        // while "isServiceRunning" is false, starts the background service. Setting a box to the
        // state it already has fires nothing.
        boolean isSMSChecked = sharedPref.getBoolean("isSMSChecked", false);
        if(isSMSChecked) checkboxRegister.setChecked(true);
        else checkboxRegister.setChecked(false);

        boolean isCallChecked = sharedPref.getBoolean("isCallChecked", false);
        if(isCallChecked) checkboxCall.setChecked(true);
        else checkboxCall.setChecked(false);

        boolean isAlarmChecked = sharedPref.getBoolean("isAlarmChecked", false);
        if(isAlarmChecked) checkboxAlarm.setChecked(true);
        else checkboxAlarm.setChecked(false);

        boolean isVideoChecked = sharedPref.getBoolean("isVideoChecked", false);
        if(isVideoChecked) checkboxRecordVideo.setChecked(true);
        else checkboxRecordVideo.setChecked(false);

        textValueVideoDuration = (TextView) rootView.findViewById(R.id.textValueVideoDuration);
        videoRecordingDuration = (SeekBar) rootView.findViewById(R.id.videoRecordingDuration);
        videoRecordingDuration.setOnSeekBarChangeListener(this);
        // Defaults to 0 when nothing is stored. The listener is already set, so setProgress
        // triggers onProgressChanged, which fills the label, but only when the value differs from
        // the bar's current progress.
        int duration = sharedPref.getInt("videoDuration", 0);
        videoRecordingDuration.setProgress(duration);

        tvRecordVideo = (TextView) rootView.findViewById(R.id.tvRecordVideo);
        // The label shows the folder that ContactUsUtilities reports for videos, with a trailing
        // slash appended.
        tvRecordVideo.setText("Record Video\nPath : \n" + ContactUsUtilities.getVideoFolder() + "/");

        // A tap on a number field opens the contact picker for that slot, the same as its
        // open-contact button; see the fall-through cases in onClick.
        etContact1.setOnClickListener(this);
        etContact2.setOnClickListener(this);
        etContact3.setOnClickListener(this);
        etContact4.setOnClickListener(this);
        etContact5.setOnClickListener(this);

        // Asks the input method to hide the soft keyboard for each of the five number fields.
        InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(etContact1.getWindowToken(), 0);
        im.hideSoftInputFromWindow(etContact2.getWindowToken(), 0);
        im.hideSoftInputFromWindow(etContact3.getWindowToken(), 0);
        im.hideSoftInputFromWindow(etContact4.getWindowToken(), 0);
        im.hideSoftInputFromWindow(etContact5.getWindowToken(), 0);

        txtContact1Name = (TextView) rootView.findViewById(R.id.txtContact1);
        txtContact2Name = (TextView) rootView.findViewById(R.id.txtContact2);
        txtContact3Name = (TextView) rootView.findViewById(R.id.txtContact3);
        txtContact4Name = (TextView) rootView.findViewById(R.id.txtContact4);
        txtContact5Name = (TextView) rootView.findViewById(R.id.txtContact5);

        txtEmergencyContactsTitle = (TextView) rootView.findViewById(R.id.textView11);
        // ORs the underline flag into the existing paint flags so the other flags are kept.
        txtEmergencyContactsTitle.setPaintFlags(txtEmergencyContactsTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        imgEmergency = (ImageView) rootView.findViewById(R.id.imageSMSView);
        imgEmergency.setOnClickListener(this);
        // Has to run after the name labels and imgEmergency are found, because it writes to both;
        // the text watchers are not attached yet, so loading the stored numbers does not go
        // through them.
        checkExistingPreferenceData();

        imgSiren = (ImageView) rootView.findViewById(R.id.imageSirenView);
        imgSiren.setOnClickListener(this);

        openContactsButton1 = (ImageButton)rootView.findViewById(R.id.openContactButton1);
        openContactsButton1.setOnClickListener(this);

        openContactsButton2 = (ImageButton)rootView.findViewById(R.id.openContactButton2);
        openContactsButton2.setOnClickListener(this);

        openContactsButton3 = (ImageButton)rootView.findViewById(R.id.openContactButton3);
        openContactsButton3.setOnClickListener(this);

        openContactsButton4 = (ImageButton)rootView.findViewById(R.id.openContactButton4);
        openContactsButton4.setOnClickListener(this);

        openContactsButton5 = (ImageButton)rootView.findViewById(R.id.openContactButton5);
        openContactsButton5.setOnClickListener(this);

        btnClear1 = (ImageButton) rootView.findViewById(R.id.btnClear1);
        btnClear1.setOnClickListener(this);
        btnClear2 = (ImageButton) rootView.findViewById(R.id.btnClear2);
        btnClear2.setOnClickListener(this);
        btnClear3 = (ImageButton) rootView.findViewById(R.id.btnClear3);
        btnClear3.setOnClickListener(this);
        btnClear4 = (ImageButton) rootView.findViewById(R.id.btnClear4);
        btnClear4.setOnClickListener(this);
        btnClear5 = (ImageButton) rootView.findViewById(R.id.btnClear5);
        btnClear5.setOnClickListener(this);
        // Added only once btnClear1 to btnClear5 exist, since each watcher writes to one of them;
        // from then on every edit of a number field updates its clear icon.
        addTextChangedListenersToAllEditText();

        mAdView = (AdView)rootView.findViewById(R.id.adViewEmergencyActivity);
        // The banner is set up by ContactUsUtilities.prepareBannerAdView.
        ContactUsUtilities.prepareBannerAdView(mAdView);

        return rootView;
    }

    /**
     * Adds one watcher per number field, all built the same way: only afterTextChanged does work,
     * showing the disabled clear icon when the trimmed text is empty and the normal icon
     * otherwise. For example, "" or "  " gives the disabled icon and "98765" gives the normal one.
     */
    private void addTextChangedListenersToAllEditText() {
        etContact1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that is only whitespace shows the disabled clear icon. getExistingContacts does
                // not trim, so such a value still counts as a contact there.
                String name = s.toString();
                if (name.trim().length() == 0)
                    btnClear1.setImageResource(R.drawable.ic_clear_disabled);
                else
                    btnClear1.setImageResource(R.drawable.ic_clear);
            }
        });

        etContact2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String number = s.toString();
                if (number.trim().length() == 0)
                    btnClear2.setImageResource(R.drawable.ic_clear_disabled);
                else
                    btnClear2.setImageResource(R.drawable.ic_clear);
            }
        });

        etContact3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = s.toString();
                if (name.trim().length() == 0)
                    btnClear3.setImageResource(R.drawable.ic_clear_disabled);
                else
                    btnClear3.setImageResource(R.drawable.ic_clear);
            }
        });

        etContact4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = s.toString();
                if (name.trim().length() == 0)
                    btnClear4.setImageResource(R.drawable.ic_clear_disabled);
                else
                    btnClear4.setImageResource(R.drawable.ic_clear);
            }
        });

        etContact5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = s.toString();
                if (name.trim().length() == 0)
                    btnClear5.setImageResource(R.drawable.ic_clear_disabled);
                else
                    btnClear5.setImageResource(R.drawable.ic_clear);
            }
        });
    }

    /**
     * Restores the five slots from preferences. A missing number becomes "" and a missing name
     * becomes "Contact N". It only switches the emergency image to its disabled look when no slot
     * has a number; with at least one number it leaves the image as it is.
     */
    private void checkExistingPreferenceData() {
        etContact1.setText(sharedPref.getString("Contact1", ""));
        etContact2.setText(sharedPref.getString("Contact2", ""));
        etContact3.setText(sharedPref.getString("Contact3", ""));
        etContact4.setText(sharedPref.getString("Contact4", ""));
        etContact5.setText(sharedPref.getString("Contact5", ""));

        txtContact1Name.setText(sharedPref.getString("ContactName1", "Contact 1"));
        txtContact2Name.setText(sharedPref.getString("ContactName2", "Contact 2"));
        txtContact3Name.setText(sharedPref.getString("ContactName3", "Contact 3"));
        txtContact4Name.setText(sharedPref.getString("ContactName4", "Contact 4"));
        txtContact5Name.setText(sharedPref.getString("ContactName5", "Contact 5"));

        ArrayList<String> existingContacts = getExistingContacts(sharedPref);
        if (existingContacts.size() == 0) {
            imgEmergency.setImageResource(R.drawable.ic_disable_emergency_button);
        }
    }

    @Override
    public void onClick(View v) {
        // A new editor is made on every click, but only the clear branches put values and commit.
        SharedPreferences.Editor editor = sharedPref.edit();
        switch (v.getId()) {
            // SOS branch: with no stored numbers it opens the picker for slot 1; otherwise it
            // disables the button and texts each stored number.
            case R.id.imageSMSView:
                try {
                    // The receiver gets the image and fragment so it can re-enable the button
                    // after a send; see the comment on the disable step below.
                    receiver.setImageEmergency(imgEmergency);
                    receiver.setActivity(this);
                    ArrayList<String> existingContacts = getExistingContacts(sharedPref);
                    if (existingContacts.size() == 0) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                        // Falls back to filling slot 1 even if another slot was intended, since no
                        // number is stored in any slot.
                        contactNum = 1;
                        startActivityForResult(intent, 1);
                        Toast.makeText(context, "Select atleast one emergency contact", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Greys the button and removes its click listener so a second tap cannot send
                    // again while messages are going out. The receiver restores it, or the catch
                    // below when a send fails.
                    imgEmergency.setImageResource(R.drawable.ic_disable_emergency_button);
                    imgEmergency.setOnClickListener(null);

                    // fetchGPSData runs once per recipient, so each message is built from its own
                    // location lookup, which may be null when no provider is enabled or nothing is
                    // cached.
                    for (int i = 0; i < existingContacts.size(); i++) {
                        sendSMS(existingContacts.get(i), ContactUsUtilities.getSOSMessage(fetchGPSData()));
                    }
                }catch(Exception excep){
                    Toast.makeText(context, "SMS failed.........", Toast.LENGTH_SHORT).show();
                    imgEmergency.setImageResource(R.drawable.ic_emergency_button);
                    imgEmergency.setOnClickListener(this);
                }
                break;
            case R.id.imageSirenView:
                // First tap creates and starts the alarm; the next tap stops and releases it and
                // sets mp back to null, so the tap after that creates a fresh player.
                if (mp == null) {
                    mp = MediaPlayer.create(context, R.raw.sound_alarm);
                    mp.start();
                } else {
                    mp.stop();
                    mp.release();
                    mp = null;
                }
                break;
            // Each clear branch follows the same steps as this one. It saves the old number first
            // so the toast only shows when something was actually removed. It then resets the
            // label, text and hint, writes "" and the default name, commits, and recomputes the
            // emergency image from the remaining slots. Example: only Contact1 holds "12345";
            // clearing it shows "Removed" and switches to the disabled image.
            case R.id.btnClear1:
                String number = etContact1.getText().toString();
                txtContact1Name.setText("Contact 1");
                etContact1.setText("");
                etContact1.setHint("Select Contact");
                editor.putString("Contact1", "");
                editor.putString("ContactName1", "Contact 1");
                // commit writes synchronously, so the getExistingContacts call below already sees the
                // cleared slot.
                editor.commit();
                if(number.trim().length() != 0) Toast.makeText(context, "Removed", Toast.LENGTH_SHORT).show();
                if (getExistingContacts(sharedPref).size() == 0) {
                    imgEmergency.setImageResource(R.drawable.ic_disable_emergency_button);
                } else {
                    imgEmergency.setImageResource(R.drawable.ic_emergency_button);
                }
                break;
            // The open button and a tap on the field share this case through fall-through. Request
            // code 1 is used for every slot; the slot itself travels in contactNum.
            case R.id.openContactButton1:
            case R.id.etEContact1:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                contactNum = 1;
                startActivityForResult(intent, 1);
                break;
            case R.id.btnClear2:
                String number2 = etContact2.getText().toString();
                txtContact2Name.setText("Contact 2");
                etContact2.setText("");
                etContact2.setHint("Select Contact");
                editor.putString("Contact2", "");
                editor.putString("ContactName2", "Contact 2");
                editor.commit();
                if(number2.trim().length() != 0) Toast.makeText(context, "Removed", Toast.LENGTH_SHORT).show();
                if (getExistingContacts(sharedPref).size() == 0) {
                    imgEmergency.setImageResource(R.drawable.ic_disable_emergency_button);
                } else {
                    imgEmergency.setImageResource(R.drawable.ic_emergency_button);
                }
                break;
            case R.id.openContactButton2:
            case R.id.etEContact2:
                Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
                intent2.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                contactNum = 2;
                startActivityForResult(intent2, 1);
                break;
            case R.id.btnClear3:
                String number3 = etContact3.getText().toString();
                txtContact3Name.setText("Contact 3");
                etContact3.setText("");
                etContact3.setHint("Select Contact");
                editor.putString("Contact3", "");
                editor.putString("ContactName3", "Contact 3");
                editor.commit();
                if(number3.trim().length() != 0) Toast.makeText(context, "Removed", Toast.LENGTH_SHORT).show();
                if (getExistingContacts(sharedPref).size() == 0) {
                    imgEmergency.setImageResource(R.drawable.ic_disable_emergency_button);
                } else {
                    imgEmergency.setImageResource(R.drawable.ic_emergency_button);
                }
                break;
            case R.id.openContactButton3:
            case R.id.etEContact3:
                Intent intent3 = new Intent(Intent.ACTION_GET_CONTENT);
                intent3.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                contactNum = 3;
                startActivityForResult(intent3, 1);
                break;
            case R.id.btnClear4:
                String number4 = etContact4.getText().toString();
                txtContact4Name.setText("Contact 4");
                etContact4.setText("");
                etContact4.setHint("Select Contact");
                editor.putString("Contact4", "");
                editor.putString("ContactName4", "Contact 4");
                editor.commit();
                if(number4.trim().length() != 0) Toast.makeText(context, "Removed", Toast.LENGTH_SHORT).show();
                if (getExistingContacts(sharedPref).size() == 0) {
                    imgEmergency.setImageResource(R.drawable.ic_disable_emergency_button);
                } else {
                    imgEmergency.setImageResource(R.drawable.ic_emergency_button);
                }
                break;
            case R.id.openContactButton4:
            case R.id.etEContact4:
                Intent intent4 = new Intent(Intent.ACTION_GET_CONTENT);
                intent4.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                contactNum = 4;
                startActivityForResult(intent4, 1);
                break;
            case R.id.btnClear5:
                String number5 = etContact5.getText().toString();
                txtContact5Name.setText("Contact 5");
                etContact5.setText("");
                etContact5.setHint("Select Contact");
                editor.putString("Contact5", "");
                editor.putString("ContactName5", "Contact 5");
                editor.commit();
                if(number5.trim().length() != 0) Toast.makeText(context, "Removed", Toast.LENGTH_SHORT).show();
                if (getExistingContacts(sharedPref).size() == 0) {
                    imgEmergency.setImageResource(R.drawable.ic_disable_emergency_button);
                } else {
                    imgEmergency.setImageResource(R.drawable.ic_emergency_button);
                }
                break;
            case R.id.openContactButton5:
            case R.id.etEContact5:
                Intent intent5 = new Intent(Intent.ACTION_GET_CONTENT);
                intent5.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                contactNum = 5;
                startActivityForResult(intent5, 1);
                break;
        }
    }

    /**
     * Prefers the network provider over GPS. A single update is requested with this fragment as
     * listener, but the value returned is only the cached last known location,
     * which can be old or null.
     */
    private Location fetchGPSData() {
        Location l = null;
        // getActivity must return the host here, so this works only while the fragment is
        // attached. A missing location permission makes the provider calls throw, and the SOS
        // branch's catch turns that into the failure toast.
        LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // A null looper delivers the single update on the calling thread's looper to
            // onLocationChanged, which does nothing with it.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
            l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
            l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        // Returns null when neither the network nor the GPS provider is enabled.
        return l;
    }

    /**
     * Sends one plain text message to phoneNumber with sent and delivered PendingIntents that
     * broadcast the "SMS_SENT" and "SMS_DELIVERED" actions.
     */
    private void sendSMS(String phoneNumber, String message) {
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";
        // Request code 0 and a fixed action mean that each call gets back a matching PendingIntent
        // for "SMS_SENT". The sent and delivered intents differ from each other only by action.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
                new Intent(DELIVERED), 0);

        // A fresh receiver is registered on each call, so with three recipients three receivers
        // listen for "SMS_SENT", and each broadcast with that action reaches every one of them.
        BroadcastReceiver broadcastReceiver = new SentSMSBroadcastReceiver(context,imgEmergency,this);
        context.registerReceiver(broadcastReceiver,new IntentFilter(SENT));

        SmsManager sms = SmsManager.getDefault();

        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
    }

    /**
     * Static, so it can be called with any preferences object. It reads Contact1 through Contact5
     * in slot order and keeps the non-empty values, duplicates included. Example: only Contact2 =
     * "111" and Contact5 = "222" gives ["111", "222"], and the SOS branch then sends two messages.
     */
    static ArrayList<String> getExistingContacts(SharedPreferences sharedPref) {
        ArrayList<String> contacts = new ArrayList<>();
        for (int i = 1; i < 6; i++) {
            String contact = sharedPref.getString("Contact" + i, "");
            if (!contact.isEmpty()) {
                contacts.add(contact);
            }
        }
        return contacts;
    }

    /**
     * These callbacks exist only so the fragment can serve as the listener for
     * requestSingleUpdate; all four are empty.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
    }


    /**
     * Handles the picker result without checking requestCode or resultCode: a cancelled pick
     * normally returns null data and is skipped, and any returned URI is queried. Only the first
     * row is used.
     */
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                Cursor c = null;
                try {
                    // The projection order fixes the column indexes read below: 0 is the display
                    // name and 1 is the number.
                    c = context.getContentResolver().query(uri, new String[]{
                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    ContactsContract.CommonDataKinds.Phone.TYPE },
                            null, null, null);
                    if (c != null && c.moveToFirst()) {
                        name = c.getString(0);
                        number = c.getString(1);
                        showSelectedNumber(name,number);
                    }
                } finally {
                    // Closed in finally, so the cursor is released even when showSelectedNumber
                    // throws.
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
    }

    /**
     * Writes the picked number and name into slot contactNum. The value stored is read back from
     * the view rather than taken from the arguments, so preferences and screen hold the same text.
     * It then recomputes the emergency image and confirms with a toast naming the contact.
     */
    public void showSelectedNumber(String name, String number) {
        SharedPreferences.Editor editor = sharedPref.edit();
        switch(contactNum) {
            case 1:
                etContact1.setText(number);
                txtContact1Name.setText(name);
                editor.putString("Contact1", etContact1.getText().toString());
                editor.putString("ContactName1", txtContact1Name.getText().toString());
                break;
            case 2:
                etContact2.setText(number);
                txtContact2Name.setText(name);
                editor.putString("Contact2", etContact2.getText().toString());
                editor.putString("ContactName2", txtContact2Name.getText().toString());
                break;
            case 3:
                etContact3.setText(number);
                txtContact3Name.setText(name);
                editor.putString("Contact3", etContact3.getText().toString());
                editor.putString("ContactName3", txtContact3Name.getText().toString());
                break;
            case 4:
                etContact4.setText(number);
                txtContact4Name.setText(name);
                editor.putString("Contact4", etContact4.getText().toString());
                editor.putString("ContactName4", txtContact4Name.getText().toString());
                break;
            case 5:
                etContact5.setText(number);
                txtContact5Name.setText(name);
                editor.putString("Contact5", etContact5.getText().toString());
                editor.putString("ContactName5", txtContact5Name.getText().toString());
                break;
        }
        // Synchronous commit, so getExistingContacts below reads the new value.
        editor.commit();
        // The slot just filled is normally non-empty, so this usually selects the enabled image;
        // an empty number from the picker leaves the count unchanged.
        ArrayList<String> existingContacts = getExistingContacts(sharedPref);
        if (existingContacts.size() == 0) {
            imgEmergency.setImageResource(R.drawable.ic_disable_emergency_button);
        } else {
            imgEmergency.setImageResource(R.drawable.ic_emergency_button);
        }
        Toast.makeText(context, "Added - " + name + " to emergency contacts", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Saves the changed box under its own key first, then reconciles the background service
        // with the state of all four boxes.
        SharedPreferences.Editor editor = sharedPref.edit();
        switch (buttonView.getId()) {
            case R.id.checkboxRegister:
                if (isChecked) {
                    editor.putBoolean("isSMSChecked", true);
                } else {
                    editor.putBoolean("isSMSChecked", false);
                }
                break;
            case R.id.checkboxCall:
                if (isChecked) {
                    editor.putBoolean("isCallChecked", true);
                } else {
                    editor.putBoolean("isCallChecked", false);
                }
                break;
            case R.id.checkboxAlarm:
                if (isChecked) {
                    editor.putBoolean("isAlarmChecked", true);

                } else {
                    editor.putBoolean("isAlarmChecked", false);
                }
                break;
            case R.id.checkboxRecordVideo:
                if (isChecked) {
                    editor.putBoolean("isVideoChecked", true);
                } else {
                    editor.putBoolean("isVideoChecked", false);
                }
                break;
        }
        editor.commit();
        // Read after the first commit, from the same file that this method updates below.
        boolean isServiceRunning = sharedPref.getBoolean("isServiceRunning",false);

        // Stop the background service when no option is selected, start it when at least one is
        if(!checkboxRegister.isChecked() && !checkboxCall.isChecked() && !checkboxAlarm.isChecked() && !checkboxRecordVideo.isChecked()) {
            if (isServiceRunning) {
                getActivity().stopService(new Intent(getActivity(), BackgroundService.class));
                // This flag goes on the same editor after its first commit, so the second commit
                // below is what saves it. Example: all boxes cleared while running stops the
                // service and stores false; ticking Call then starts it and stores true; ticking
                // Alarm after that changes nothing because the flag is already true.
                editor.putBoolean("isServiceRunning", false);
            }
        } else {
            if ((checkboxRegister.isChecked()||checkboxCall.isChecked()||checkboxAlarm.isChecked()||checkboxRecordVideo.isChecked()) && !isServiceRunning) {
                backgroundService = new Intent(getActivity(), BackgroundService.class);
                getActivity().startService(backgroundService);
                editor.putBoolean("isServiceRunning", true);
            }
        }

        editor.commit();
    }

    /**
     * Also fires for the programmatic setProgress in onCreateView, not only for user drags. Each
     * step updates the label and commits synchronously, so a drag from 0 to 10 can write up to ten
     * times.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        textValueVideoDuration.setText(progress+" seconds");
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("videoDuration",progress);
        editor.commit();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Start and stop of a drag rewrite the current progress, which keeps the label and stored
        // value in step even if no progress change fired.
        textValueVideoDuration.setText(seekBar.getProgress() + " seconds");
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("videoDuration",seekBar.getProgress());
        editor.commit();

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saves the final position when the user lifts the thumb.
        textValueVideoDuration.setText(seekBar.getProgress() + " seconds");
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("videoDuration",seekBar.getProgress());
        editor.commit();
    }
}
