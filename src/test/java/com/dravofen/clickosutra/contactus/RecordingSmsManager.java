package com.dravofen.clickosutra.contactus;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * Keeps the destination of every text message, where Robolectric keeps only the last message.
 * Named in robolectric.properties: SmsManager's default instance outlives a test class's own config.
 */
@Implements(SmsManager.class)
public class RecordingSmsManager extends ShadowSmsManager {
    static ArrayList<String> destinations = new ArrayList<String>();
    /** A send to this number throws, as a refused send does. */
    static String failingDestination;

    @Implementation
    @Override
    protected void sendTextMessage(String destination, String scAddress, String text, PendingIntent sent, PendingIntent delivered) {
        if (destination.equals(failingDestination)) {
            throw new IllegalArgumentException("Invalid destinationAddress");
        }
        destinations.add(destination);
        super.sendTextMessage(destination, scAddress, text, sent, delivered);
    }
}
