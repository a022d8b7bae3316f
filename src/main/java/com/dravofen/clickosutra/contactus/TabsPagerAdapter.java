/*
 * Pager adapter that supplies the seven tab fragments by position. It creates each fragment lazily
 * and caches it in a field, so later calls return the same instance. Position 1 is the search
 * fragment, which other classes reach through getSearchTab and getFm in order to rebuild it. The
 * SMS receiver given to the constructor is passed only to the emergency fragment.
 */
package com.dravofen.clickosutra.contactus;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    Main searchTab;
    FragmentManager fm;
    WelcomeTabFragment welcomeTabFragment;
    EmergencyContactsActivity emergencyContactsActivity;
    SubmitData submitData;
    Favorites favorites;
    SentSMSBroadcastReceiver receiver;
    SettingsActivity settingsActivity;
    aboutUSForAds aboutUSForAds;

    public Main getSearchTab() {
        return searchTab;
    }

    public FragmentManager getFm() {
        return fm;
    }

    public TabsPagerAdapter(FragmentManager fm, SentSMSBroadcastReceiver broadcastReceiver) {
        super(fm);
        this.fm = fm;
        this.receiver = broadcastReceiver;
    }

    @Override
    public Fragment getItem(int index) {

        switch (index) {
            case 0:
                // Welcome Activity fragment activity
                if (welcomeTabFragment == null)
                    welcomeTabFragment = new WelcomeTabFragment();
                return welcomeTabFragment;
            case 1:
                // Helplines fragment activity
                if (searchTab == null) {
                    searchTab = new Main();
                } else {
                    // On later requests for position 1, the cached search fragment is detached and
                    // re-attached so its view is rebuilt before it is returned.
                    FragmentTransaction fragTransaction = fm.beginTransaction();
                    fragTransaction.detach(searchTab);
                    fragTransaction.attach(searchTab);
                    fragTransaction.commit();
                }
                return searchTab;
            case 2:
                // Emergency fragment activity
                if (emergencyContactsActivity == null) {
                    emergencyContactsActivity = new EmergencyContactsActivity();
                    // The receiver is set only when the fragment is first created.
                    emergencyContactsActivity.setReceiver(receiver);
                }
                return emergencyContactsActivity;
            case 3:
                //Submit Data fragment activity
                if (submitData == null) {
                    submitData = new SubmitData();
                }
                return submitData;
            case 4:
                //Favorites Fragment activity
                if (favorites == null) {
                    favorites = new Favorites();
                }
                return favorites;
            case 5:
                //About US activity
                if (aboutUSForAds == null)
                    aboutUSForAds = new aboutUSForAds();
                return aboutUSForAds;
            case 6:
                //Settings activity
                if (settingsActivity == null)
                    settingsActivity = new SettingsActivity();
                return settingsActivity;
        }

        // Positions outside 0 to 6 return null; getCount keeps the pager inside that range.
        return null;
    }

    @Override
    public int getCount() {
        // Must equal the number of tabs added in TabViewActivity and the number of cases in
        // getItem.
        return 7;
    }

}
