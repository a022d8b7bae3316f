/*
 * Holds the static helpers behind the app's start-up, search, SOS and ads. Start-up bumps a usage
 * counter and shows a how-to dialog once, both through the shared preference file. It then seeds
 * an empty helpline table: the bundled rows become CompanyDetails and go through
 * insertIntoDatabase. The result of getServerResponse feeds fetchAllDataFromServer, which turns
 * the JSON into rows. The SOS text and video folder serve BackgroundService. The single
 * interstitial ad is kept in a static field that prepareInterstitialAd replaces and
 * unregisterInterstitial clears.
 */
package com.dravofen.clickosutra.contactus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Static helpers shared by the tabs, the start-up task and the background service.
 */
public class ContactUsUtilities {

    /**
     * Used both as the first spinner entry and as the region argument the database reads accept.
     */
    public static final String TEXT_SHOW_ALL_FOR_QUERY = "Show All";
    /**
     * Not final, because AppTestSupport.pointAtServer reassigns it.
     */
    public static String FETCH_SERVER_URL = "http://helplines.example/helpinghandsdata/get_helplines.php";
    public static final String VIDEO_FOLDER_NAME = "Helping Hands";
    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    private static InterstitialAd interstitialAd;

    /**
     * The same file key BackgroundService reads its SOS options from.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Counts the app's starts in the preferences.
     */
    public static void updateUsageCounter(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        // The count starts from 0, so the first start stores 1; commit writes synchronously.
        sharedPref.edit().putInt("usageCounter", sharedPref.getInt("usageCounter", 0) + 1).commit();
    }

    /**
     * Shows how to use the app, on the first start only.
     */
    public static void showFirstTimeDialog(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        if (sharedPref.getBoolean("isFirstTimeDialogShown", false)) {
            return;
        }
        // The flag is saved before the dialog shows, so the dialog appears once even if it is
        // never dismissed with Ok.
        sharedPref.edit().putBoolean("isFirstTimeDialogShown", true).commit();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("How to use");
        builder.setMessage("Search: find a helpline by region, category, name or number, then call, email, share or mark it as a favourite.\n\n"
                + "SOS: pick your emergency contacts; the SOS button texts them your location.\n\n"
                + "Submit: tell us of a missing helpline.");
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Imports the bundled helplines when the helpline table is empty: the raw file is copied into
     * the databases folder as "dbcontactus_bkup" and read through BackupDatabaseHelper.
     */
    public static void performInitialDatabaseOperations(Context context) {
        // Any existing row skips the whole import, so repeat calls add nothing.
        if (new DatabaseHelper(context, false).getRowCount() != 0) {
            return;
        }
        try {
            File backupFile = context.getDatabasePath("dbcontactus_bkup");
            // The databases folder may not exist yet on a fresh install.
            backupFile.getParentFile().mkdirs();
            InputStream myInput = context.getResources().openRawResource(R.raw.dbcontactus_bkup);
            OutputStream myOutput = new FileOutputStream(backupFile);
            myOutput.write(DatabaseHelper.getBytes(myInput));
            myOutput.close();
            myInput.close();
        } catch (Exception e) {
            Log.e("ContactUsUtilities", "Copying the bundled helplines failed", e);
            // On failure the table stays empty, so the next call tries the copy again.
            return;
        }

        BackupDatabaseHelper backupHelper = new BackupDatabaseHelper(context);
        backupHelper.open();
        Cursor c = backupHelper.readAllData();
        ArrayList<CompanyDetails> bundledList = new ArrayList<CompanyDetails>();
        // Columns 0 to 7 map to the constructor's order: id, name, region, category, service,
        // phone, email, favourite flag. Each row gets one-element number and email lists.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            ArrayList<String> listOfNumbers = new ArrayList<String>();
            listOfNumbers.add(c.getString(5));
            ArrayList<String> listOfEmails = new ArrayList<String>();
            listOfEmails.add(c.getString(6));
            bundledList.add(new CompanyDetails(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), listOfNumbers, listOfEmails, c.getString(7)));
        }
        c.close();
        backupHelper.close();

        // Insertion runs only after the backup cursor and helper are closed.
        insertIntoDatabase(bundledList, context);
    }

    public static void insertIntoDatabase(ArrayList<CompanyDetails> companyDetailsList, Context context) {
        // One writable helper serves the whole list. An empty list just opens and closes it.
        DatabaseHelper myHelper = new DatabaseHelper(context, false);
        myHelper.openWritableDatabase();
        for (CompanyDetails companyDetails : companyDetailsList) {
            myHelper.insertIntoDatabase(companyDetails);
        }
        myHelper.close();
    }

    public static boolean isInternetConnectionAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Asks the server for the helplines after lastRowId. Returns null when the server can't be reached.
     */
    public static HttpResponse getServerResponse(Context context, int lastRowId, HttpClient httpclient) {
        try {
            // For example, lastRowId 42 requests the fetch URL with "?lastRowId=42" appended.
            return httpclient.execute(new HttpGet(FETCH_SERVER_URL + "?lastRowId=" + lastRowId));
        } catch (Exception e) {
            Log.e("ContactUsUtilities", "Fetching helplines failed: " + e);
            return null;
        }
    }

    /**
     * Reads the server's answer into helplines that are not favourites; an empty list on null or bad data.
     */
    public static ArrayList<CompanyDetails> fetchAllDataFromServer(Context context, HttpResponse response) {
        ArrayList<CompanyDetails> serverDataList = new ArrayList<CompanyDetails>();
        if (response == null) {
            return serverDataList;
        }
        try {
            // The body must be an object holding a "helplines" array whose keys match
            // DatabaseHelper's column names.
            JSONArray helplines = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")).getJSONArray("helplines");
            for (int i = 0; i < helplines.length(); i++) {
                JSONObject row = helplines.getJSONObject(i);
                ArrayList<String> listOfNumbers = new ArrayList<String>();
                // The phone number is required, and a missing one throws. The email is optional,
                // and optString gives "" when it is absent.
                listOfNumbers.add(row.getString(DatabaseHelper.KEY_COMPANY_PHONENUMBER));
                ArrayList<String> listOfEmails = new ArrayList<String>();
                listOfEmails.add(row.optString(DatabaseHelper.KEY_COMPANY_EMAIL));
                serverDataList.add(new CompanyDetails(row.getString(DatabaseHelper.KEY_ROWID),
                        row.getString(DatabaseHelper.KEY_COMPANY_NAME), row.getString(DatabaseHelper.KEY_COMPANY_REGION),
                        row.getString(DatabaseHelper.KEY_COMPANY_CATEGORY), row.getString(DatabaseHelper.KEY_COMPANY_SERVICE_NAME),
                        listOfNumbers, listOfEmails, context.getString(R.string.ISFAVORITE_NO)));
            }
        } catch (Exception e) {
            Log.e("ContactUsUtilities", "Reading the server's helplines failed: " + e);
            // A fresh empty list is returned, so rows parsed before the error are dropped rather
            // than returned half-done.
            return new ArrayList<CompanyDetails>();
        }
        return serverDataList;
    }

    /**
     * The SOS text: with the maps link when a location is known.
     */
    public static String getSOSMessage(Location l) {
        if (l == null) {
            return "I am in trouble, I need help.";
        }
        return "I am in trouble at http://maps.google.com/?q=" + l.getLatitude() + "," + l.getLongitude() + " \n I need HELP";
    }

    public static File getVideoFolder() {
        // BackgroundService creates this folder with mkdirs before recording into it.
        return new File(Environment.getExternalStorageDirectory(), VIDEO_FOLDER_NAME);
    }

    public static void prepareBannerAdView(AdView mAdView) {
        mAdView.loadAd(new AdRequest.Builder().build());
    }

    public static void prepareInterstitialAd(Activity activity) {
        // Each call replaces the previous ad, and the listener shows it as soon as it loads.
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The field may already be cleared by unregisterInterstitial when the load
                // finishes.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public static void unregisterInterstitial() {
        if (interstitialAd != null) {
            // Removing the listener first means a load that finishes late shows nothing.
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }
    }
}
