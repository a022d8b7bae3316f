/*
 * Builds the search tab by inflating its layout and filling the region and category spinners with
 * the Show All label followed by a resource array. It hands the spinners, the search box and the
 * error text view to one MyAdapter. Every query change and submit in the search box goes to that
 * adapter's filterData.
 */
package com.dravofen.clickosutra.contactus;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Search tab: the helplines grouped by name, narrowed by the region and category spinners and
 * the search box.
 */
public class Main extends Fragment {

    /**
     * The only view kept in a field; the other views exist only inside onCreateView.
     */
    View progressLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        Context context = container.getContext();

        progressLayout = rootView.findViewById(R.id.progressLayout);
        TextView tvErrorMessage = (TextView) rootView.findViewById(R.id.tvErrorMessage);
        Spinner regionSpinner = (Spinner) rootView.findViewById(R.id.spinnerRegion);
        regionSpinner.setAdapter(createSpinnerAdapter(context, R.array.regions));
        Spinner categorySpinner = (Spinner) rootView.findViewById(R.id.spinnerCategory);
        categorySpinner.setAdapter(createSpinnerAdapter(context, R.array.categories));
        SearchView searchView = (SearchView) rootView.findViewById(R.id.searchView);
        ExpandableListView expandableListView = (ExpandableListView) rootView.findViewById(R.id.lvHelplines);

        // Declared final so the anonymous query listener below can use it.
        final MyAdapter myAdapter = new MyAdapter(context, tvErrorMessage, regionSpinner, categorySpinner, searchView);
        myAdapter.setExpandableListView(expandableListView);
        expandableListView.setAdapter(myAdapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                myAdapter.filterData(query);
                // Returning false leaves the SearchView's own submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke re-filters, and clearing the box passes an empty string.
                myAdapter.filterData(newText);
                return false;
            }
        });

        return rootView;
    }

    /**
     * The spinner's items: TEXT_SHOW_ALL_FOR_QUERY, then the array's.
     */
    private ArrayAdapter<String> createSpinnerAdapter(Context context, int arrayId) {
        ArrayList<String> items = new ArrayList<String>();
        // The label goes first, so the spinner's default selection at position 0 is Show All. An
        // array of two regions gives three items.
        items.add(ContactUsUtilities.TEXT_SHOW_ALL_FOR_QUERY);
        items.addAll(Arrays.asList(getResources().getStringArray(arrayId)));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }
}
