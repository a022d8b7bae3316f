/*
 * Main activity that hosts seven tab fragments in a ViewPager and keeps the action-bar tabs and
 * the pager pages in step. onCreate registers an SMS-sent broadcast receiver, starts a background
 * service and builds the pager adapter around that receiver. It then launches
 * PerformFirstTimeTask, which updates a usage counter and prepares the local database. When
 * online, the task also pulls newer rows from the server, and afterwards it rebuilds the search
 * tab and hides its progress layout. Every tab callback hides the keyboard, and selection also
 * moves the pager. Leaving some tabs unregisters an interstitial ad or releases the shared player
 * in EmergencyContactsActivity.mp, which onPause and onDestroy also release.
 */
package com.dravofen.clickosutra.contactus;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class TabViewActivity extends FragmentActivity implements
        ActionBar.TabListener {
    private ViewPager viewPager;
    private TabsPagerAdapter mAdapter;
    private ActionBar actionBar;
    // Tab titles
    private String[] tabs = {" Welcome", " Search", " SOS", " Submit", " Favorites", " About Us", " Settings"};
    AdView mAdView;
    ProgressDialog dialog;
    /**
     * Action that registerReceivers filters on for the SMS-sent receiver.
     */
    String SENT = "SMS_SENT";
    String DELIVERED = "SMS_DELIVERED";
    Context context;
    boolean isConnectionAvailable;
    SentSMSBroadcastReceiver broadcastReceiver;
    /**
     * Set once the first-time task has hidden the search tab's progress layout; onResume uses it
     * to hide that layout again.
     */
    boolean isExecuted;

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_view);

        // Must be set before registerReceivers, which passes context to the receiver.
        context = this;

        // Initilization
        viewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getActionBar();

        // Runs before the adapter is built because the adapter takes broadcastReceiver, which
        // would otherwise still be null.
        registerReceivers();

        mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), broadcastReceiver);

        // Started before the adapter is attached to the pager, so the search tab may not exist
        // yet; both UI hooks of the task check for null.
        new PerformFirstTimeTask().execute("");

        ContactUsUtilities.showFirstTimeDialog(this);

        viewPager.setAdapter(mAdapter);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#4a708b")));

        // Adding Tabs
        for (String tab_name : tabs) {

            // Each title gets its own icon, and because the loop walks the array, tabs are added
            // in array order, matching the adapter positions.
            if (tab_name.equals(tabs[0]))
                actionBar.addTab(actionBar.newTab().setText(tab_name)
                        .setIcon(R.drawable.ic_namaskar)
                        .setTabListener(this));

            if (tab_name.equals(tabs[1]))
                actionBar.addTab(actionBar.newTab().setIcon(R.drawable.ic_search)
                        .setText(tab_name)
                        .setTabListener(this));

            if (tab_name.equals(tabs[2]))
                actionBar.addTab(actionBar.newTab().setIcon(R.drawable.ic_tab_emergency)
                        .setText(tab_name)
                        .setTabListener(this));

            if (tab_name.equals(tabs[3]))
                actionBar.addTab(actionBar.newTab().setIcon(R.drawable.ic_tab_submit)
                        .setText(tab_name)
                        .setTabListener(this));

            if (tab_name.equals(tabs[4]))
                actionBar.addTab(actionBar.newTab().setIcon(R.drawable.ic_tab_favorites)
                        .setText(tab_name)
                        .setTabListener(this));

            if (tab_name.equals(tabs[5]))
                actionBar.addTab(actionBar.newTab().setIcon(R.drawable.ic_tab_info)
                        .setText(tab_name)
                        .setTabListener(this));

            if (tab_name.equals(tabs[6]))
                actionBar.addTab(actionBar.newTab().setIcon(R.drawable.ic_tab_settings)
                        .setText(tab_name)
                        .setTabListener(this));
        }

        /**
         * on swiping the viewpager make respective tab selected
         * */
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Keeps the action-bar tab in step with swipes; page index equals tab position because
            // the tabs were added in adapter order.
            @Override
            public void onPageSelected(int position) {
                // on changing the page
                // make respected tab selected
                actionBar.setSelectedNavigationItem(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    private class PerformFirstTimeTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Null while the pager has not yet created the search fragment; in that case no
            // progress layout is shown.
            Main searchTab = mAdapter.getSearchTab();

            if (searchTab != null && searchTab.progressLayout != null) {
                searchTab.progressLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                Main searchTab = mAdapter.getSearchTab();

                //Refreshing the adapter to reflect the updated data
                if (searchTab != null) {

                    // Detaching and re-attaching recreates the search fragment's view after the
                    // database update; commitAllowingStateLoss avoids an exception if the activity
                    // already saved its state.
                    android.support.v4.app.FragmentTransaction fragTransaction = mAdapter.getFm().beginTransaction();
                    fragTransaction.detach(searchTab);
                    fragTransaction.attach(searchTab);
                    fragTransaction.commitAllowingStateLoss();

                    if (searchTab.progressLayout != null) {
                        searchTab.progressLayout.setVisibility(View.GONE);
                        // The flag is set only when the progress layout existed; if the search
                        // view was not built yet, isExecuted stays false.
                        isExecuted = true;
                    }
                }
            } catch (Exception e) {
                // Exceptions here are only logged, so a failed refresh leaves the screen as it
                // was.
                Log.i("POSTEXECUTE", "Issue in post execute");
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // The counter update and the initial database work run on every launch before the
            // network step, online or not.
            ContactUsUtilities.updateUsageCounter(context);
            ContactUsUtilities.performInitialDatabaseOperations(context);

            isConnectionAvailable = ContactUsUtilities.isInternetConnectionAvailable(context);

            if (isConnectionAvailable == true) {
                /**
                 * Check the last row Id from the database
                 * and fetch the newer data from the server
                 */
                DatabaseHelper dh = new DatabaseHelper(context, false);
                // The last stored row id and a fresh client are passed to getServerResponse.
                int lastRowId = dh.getLastRowID();
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = ContactUsUtilities.getServerResponse(context, lastRowId, httpclient);

                ArrayList<CompanyDetails> serverDataList =
                        ContactUsUtilities.fetchAllDataFromServer(context, response);
                // The connection manager is shut down after fetchAllDataFromServer has read the
                // response.
                httpclient.getConnectionManager().shutdown();

                // A null or empty list leaves the database unchanged.
                if (serverDataList != null && serverDataList.size() > 0)
                    ContactUsUtilities.insertIntoDatabase(serverDataList, context);
            }
            return null;
        }
    }

    private void registerReceivers() {
        broadcastReceiver = new SentSMSBroadcastReceiver(context);
        // Registered on this activity; onDestroy unregisters the same instance.
        registerReceiver(broadcastReceiver, new IntentFilter(SENT));

        Intent videoRecordService = new Intent(this, BackgroundService.class);
        // The service is started each time the activity is created and is not stopped in this
        // class.
        startService(videoRecordService);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

        View focus = getCurrentFocus();
        if (focus != null) {
            // Uses the focused view's window token, so the keyboard is only hidden when something
            // has focus.
            hideKeyboard(focus);
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        View focus = getCurrentFocus();
        if (focus != null) {
            hideKeyboard(focus);
        }

        // on tab selected
        // show respected fragment view
        viewPager.setCurrentItem(tab.getPosition());

        // Tab text is compared verbatim, including the leading space.
        String tabSelected = tab.getText().toString();

        switch (tabSelected) {
            case " Search":
                // Of the listed tabs, only Search prepares an interstitial ad; the other cases do
                // nothing.
                ContactUsUtilities.prepareInterstitialAd(this);
                break;
            case " Welcome":
            case " Emergency":
            case " Submit/ Request":
            case " Favorites":
            case " About Us":
            case " Settings":
                break;
        }
    }

    private void hideKeyboard(View v) {
        InputMethodManager keyboard = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        // The token of the passed view identifies the window whose soft keyboard is hidden.
        keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

        View focus = getCurrentFocus();
        if (focus != null) {
            hideKeyboard(focus);
        }

        String tabUnSelected = tab.getText().toString();

        switch (tabUnSelected) {

            case " Welcome":
                ContactUsUtilities.unregisterInterstitial();
                break;
            case " Search":
                ContactUsUtilities.unregisterInterstitial();
                break;
            case " SOS":
                // Leaving the SOS tab stops and releases the static player and sets it to null, so
                // later checks here, in onPause and in onDestroy, skip it.
                if (EmergencyContactsActivity.mp != null) {
                    EmergencyContactsActivity.mp.stop();
                    EmergencyContactsActivity.mp.release();
                    EmergencyContactsActivity.mp = null;
                }
                break;
            case " Submit/ Request":
                break;
            case " Favorites":
                ContactUsUtilities.unregisterInterstitial();
                break;
            case " About Us":
                ContactUsUtilities.unregisterInterstitial();
                break;
            case " Settings":
                ContactUsUtilities.unregisterInterstitial();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releasing on pause ends any playback once the activity leaves the foreground.
        if (EmergencyContactsActivity.mp != null) {
            EmergencyContactsActivity.mp.stop();
            EmergencyContactsActivity.mp.release();
            EmergencyContactsActivity.mp = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After the first-time task has finished, this hides the search tab's progress layout
        // again in case its view was recreated visible.
        if (isExecuted) {

            try {
                Main searchTab = mAdapter.getSearchTab();

                if (searchTab != null && searchTab.progressLayout != null) {
                    searchTab.progressLayout.setVisibility(View.GONE);
                    isExecuted = true;
                }
            } catch (Exception e) {
                Log.i("POSTEXECUTE", "Issue in post execute");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registerReceiver call made in onCreate; context is this activity.
        context.unregisterReceiver(broadcastReceiver);

        if (EmergencyContactsActivity.mp != null) {
            EmergencyContactsActivity.mp.stop();
            EmergencyContactsActivity.mp.release();
            EmergencyContactsActivity.mp = null;
        }

        super.onDestroy();
    }
}
