/*
 * Shows a toast describing the result of an SMS send, chosen by the broadcast's result code, and
 * then makes the emergency image usable again. After each result, it sets the activity back as the
 * image's click listener and restores its icon. The image and activity come from the constructor
 * or the setters.
 */
package com.dravofen.clickosutra.contactus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.ImageView;
import android.widget.Toast;

public class SentSMSBroadcastReceiver extends BroadcastReceiver {
    ImageView imageEmergency;
    EmergencyContactsActivity activity;
    Context context;

    public ImageView getImageEmergency() {
        return imageEmergency;
    }

    public void setImageEmergency(ImageView imageEmergency) {
        this.imageEmergency = imageEmergency;
    }

    public EmergencyContactsActivity getActivity() {
        return activity;
    }

    public void setActivity(EmergencyContactsActivity activity) {
        this.activity = activity;
    }

    /**
     * This constructor supplies the image and activity that onReceive needs after every broadcast.
     */
    public SentSMSBroadcastReceiver(Context context, ImageView imgEmergency, EmergencyContactsActivity emergencyContactsActivity) {
        imageEmergency = imgEmergency;
        activity = emergencyContactsActivity;
        this.context = context;
    }

    /**
     * This constructor leaves the image and activity unset, so they must be given through the
     * setters before a broadcast arrives.
     */
    public SentSMSBroadcastReceiver(Context applicationContext) {
        this.context = applicationContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The result code comes from the sender of the sent-status broadcast. Codes not listed
        // here show no toast.
        switch (getResultCode())
        {
            case Activity.RESULT_OK:

                Toast.makeText(context, "SMS sent", Toast.LENGTH_SHORT).show();

                break;

            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:

                Toast.makeText(context, "SMS Failed. Please ensure the SMS service center number is correct", Toast.LENGTH_SHORT).show();

                break;

            case SmsManager.RESULT_ERROR_RADIO_OFF:

                Toast.makeText(context, "SMS Failed. No Service", Toast.LENGTH_SHORT).show();

                break;

            case SmsManager.RESULT_ERROR_NULL_PDU:

                Toast.makeText(context, "SMS Failed.", Toast.LENGTH_SHORT).show();

                break;

            case SmsManager.RESULT_ERROR_NO_SERVICE:
                Toast.makeText(context, "No service", Toast.LENGTH_SHORT).show();
                break;
        }
        // Runs for every result code, success or failure, so the button is always re-armed.
        imageEmergency.setOnClickListener(activity);
        imageEmergency.setImageResource(R.drawable.ic_emergency_button);
    }
}
