/*
 * Settings tab fragment whose single button refreshes the helpline database on the device from the
 * server. Each click runs a new PerformUpdateDatabaseTask. Its onPreExecute checks connectivity
 * and shows either the spinner or an alert. Its doInBackground reads the last stored row id,
 * fetches server data through ContactUsUtilities and inserts any rows it gets. Its onPostExecute
 * dismisses the spinner and, if a response arrived, rebuilds the search tab and switches the pager
 * to it. The task passes its outcome through the fields isConnectionAvailable, response and
 * isTaskExecuted, and its return value is always null.
 */
package com.dravofen.clickosutra.contactus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Settings fragment for the application. Users can update the helplines stored on the device through this fragment
 */
public class SettingsActivity extends Fragment implements View.OnClickListener {

    ImageView btnUpdateHelplines;
    View rootView;
    Context context;
    /**
     * Created once per view in onCreateView and reused by every update task; it is not cancelable,
     * so the user cannot dismiss it while the download runs.
     */
    private ProgressDialog _progressDialog;
    /**
     * Written by both onPreExecute and doInBackground, so onPostExecute sees the value from the
     * background check.
     */
    boolean isConnectionAvailable;
    HttpResponse response;
    boolean isServerAvailable;
    /**
     * Set only when a background run passed the connectivity check, to whether a response came
     * back; nothing resets it to false.
     */
    boolean isTaskExecuted;

    /**
     * Mandatory empty constructor called by the framework
     */
    public SettingsActivity() {

    }

    /**
     * Method called for setting up all the UI components
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        // The context is taken from the container, so this expects a non-null parent view.
        context = container.getContext();

        btnUpdateHelplines = (ImageView) rootView.findViewById(R.id.btnUpdateHelplines);
        btnUpdateHelplines.setOnClickListener(this);

        _progressDialog = new ProgressDialog(context);

        /**
         * Progress Dialog Message shown while Loading
         */
        _progressDialog.setMessage("Please be patient while we download Helplines. This may take a while. ");
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.setCancelable(false);
        _progressDialog.setIndeterminate(true);

        return rootView;
    }

    /**
     * Called when the Update Helplines button is clicked
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnUpdateHelplines:

                PerformUpdateDatabaseTask performUpdateDatabaseTask = new PerformUpdateDatabaseTask();
                // A new task is needed per click because an AsyncTask instance can run only once;
                // the empty argument is ignored.
                performUpdateDatabaseTask.execute("");
                break;
        }
    }

    /**
     * This task performs the task of updating helpline information to the device.
     */
    private class PerformUpdateDatabaseTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Checked on the UI thread for immediate feedback; doInBackground still runs and
            // checks again, doing nothing when offline.
            isConnectionAvailable = ContactUsUtilities.isInternetConnectionAvailable(context);

            if (isConnectionAvailable == true) {
                _progressDialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Alert");
                builder.setMessage("No internet connection found. Helplines cannot be updated");
                builder.setCancelable(false);

                builder.setNeutralButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            /**
             * Dismissing Progress Dialog after Loading
             */
            if (_progressDialog != null) {
                _progressDialog.dismiss();
            }

            // Both flags are required because isTaskExecuted can stay true from an earlier run,
            // while isConnectionAvailable reflects this run's background check.
            if (isTaskExecuted == true && isConnectionAvailable) {
                /*
                Refreshing the adapter to reflect the updated data
                */
                TabViewActivity tabViewActivity = (TabViewActivity) getActivity();
                ViewPager viewPager = tabViewActivity.getViewPager();
                TabsPagerAdapter mAdapter = (TabsPagerAdapter) viewPager.getAdapter();
                Main searchTab = mAdapter.getSearchTab();

                if (searchTab != null) {
                    FragmentTransaction fragTransaction = mAdapter.getFm().beginTransaction();
                    // Detaching and re-attaching the search fragment recreates its view so it is
                    // rebuilt after the insert; commitAllowingStateLoss avoids an exception if
                    // state was already saved.
                    fragTransaction.detach(searchTab);
                    fragTransaction.attach(searchTab);
                    fragTransaction.commitAllowingStateLoss();
                }
                Toast.makeText(context,
                        "Helplines Updated Successfully", Toast.LENGTH_SHORT).show();

                // Index 1 is the search page in TabsPagerAdapter.
                viewPager.setCurrentItem(1);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            isConnectionAvailable = ContactUsUtilities.isInternetConnectionAvailable(context);

            if (isConnectionAvailable == true) {
                /**
                 * Check the last row Id from the database
                 * and fetch the newer data from the server
                 */
                DatabaseHelper dh = new DatabaseHelper(context, false);
                // The last stored row id and a fresh client are handed to getServerResponse.
                int lastRowId = dh.getLastRowID();
                HttpClient httpclient = new DefaultHttpClient();
                response = ContactUsUtilities.getServerResponse(context, lastRowId, httpclient);

                if (isConnectionAvailable == true) {
                    ArrayList<CompanyDetails> serverDataList =
                            ContactUsUtilities.fetchAllDataFromServer(context, response);
                    // The connection manager is shut down only after fetchAllDataFromServer has
                    // read the response.
                    httpclient.getConnectionManager().shutdown();

                    // A null or empty list leaves the database untouched.
                    if (serverDataList != null && serverDataList.size() > 0)
                        ContactUsUtilities.insertIntoDatabase(serverDataList, context);

                    // A null response leaves this false, so onPostExecute neither refreshes the
                    // search tab nor shows the success toast.
                    isTaskExecuted = response != null;
                }
            }
            return null;
        }
    }
}
