/*
 * Inflates the About Us layout and starts loading a banner into its AdView through
 * ContactUsUtilities.prepareBannerAdView, which sends a default ad request.
 */
package com.dravofen.clickosutra.contactus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

/**
 * About Us tab, with a banner ad.
 */
public class aboutUSForAds extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about_us, container, false);

        AdView mAdView = (AdView) rootView.findViewById(R.id.adViewAboutUs);
        ContactUsUtilities.prepareBannerAdView(mAdView);

        return rootView;
    }
}
