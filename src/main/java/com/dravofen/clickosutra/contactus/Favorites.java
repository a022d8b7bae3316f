/*
 * Inflates the favourites layout and fills its expandable list with a MyAdapter built from the
 * context alone. The adapter is given the list view before it is set as the list's adapter.
 */
package com.dravofen.clickosutra.contactus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

/**
 * Favorites tab: the helplines marked with the star.
 */
public class Favorites extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);

        ExpandableListView expandableListView = (ExpandableListView) rootView.findViewById(R.id.lvFavorites);
        MyAdapter myAdapter = new MyAdapter(container.getContext());
        myAdapter.setExpandableListView(expandableListView);
        expandableListView.setAdapter(myAdapter);

        return rootView;
    }
}
