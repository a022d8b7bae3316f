/*
 * Backs an expandable list of service records, where each group shows one record's name, service
 * and category icon and its single child holds the record's favourite, call, email and share
 * buttons. Records come from DatabaseHelper, either as favourites only or as rows for the current
 * region and category spinner choices. filterData reloads those rows and narrows them by the
 * search text, and onItemSelected calls it again whenever a spinner changes. Button taps all come
 * to onClick, which reads the data it needs from each view's content description or tags rather
 * than from list positions. Favourite changes go to both the in-memory record and the database.
 */
package com.dravofen.clickosutra.contactus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MyAdapter extends BaseExpandableListAdapter implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private Context context;
    /**
     * Rows behind the groups, indexed by group position; filterData swaps in a new list, so
     * nothing should hold on to the old one.
     */
    ArrayList<CompanyDetails> allDatabaseData;
    private TextView tvErrorMessage;
    private Spinner regionSpinner;
    private Spinner categorySpinner;
    private SearchView searchView;
    /**
     * Scratch list that filterData clears and refills on every call; its entries are then copied
     * into a fresh allDatabaseData.
     */
    ArrayList<CompanyDetails> searchMatches = new ArrayList<>();
    private ExpandableListView expandableListView;
    private TextView emailTextView;

    public ExpandableListView getExpandableListView() {
        return expandableListView;
    }

    public void setExpandableListView(ExpandableListView expandableListView) {
        this.expandableListView = expandableListView;
    }

    /**
     * Loads favourites only and leaves the spinners, search view, error text and list view unset,
     * so filterData and onItemSelected cannot be used with an adapter built this way.
     */
    public MyAdapter(Context context) {
        this.context = context;
        DatabaseHelper myHelper = new DatabaseHelper(context, false);
        allDatabaseData = myHelper.getFavoritesData();
    }

    /**
     * Both spinners must already have a selected item, because their text is read here to pick the
     * initial rows. The adapter then registers itself so that later spinner changes re-run the
     * search.
     */
    public MyAdapter(Context context, TextView tvErrorMessage, Spinner regionSpinner, Spinner categorySpinner, SearchView searchView) {
        this.context = context;
        this.tvErrorMessage = tvErrorMessage;
        this.regionSpinner = regionSpinner;
        this.categorySpinner = categorySpinner;
        this.searchView = searchView;
        DatabaseHelper myHelper = new DatabaseHelper(context, false);
        String selectedRegionTerm = regionSpinner.getSelectedItem().toString();
        String selectedCategoryTerm = categorySpinner.getSelectedItem().toString();
        allDatabaseData = myHelper.readAllData(selectedRegionTerm, selectedCategoryTerm);
        regionSpinner.setOnItemSelectedListener(this);
        categorySpinner.setOnItemSelectedListener(this);
    }


    @Override
    public int getGroupCount() {
        return allDatabaseData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group has exactly one child, and that child is the whole record.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns only the name; getGroupView casts this to String and adds the service name.
        return allDatabaseData.get(groupPosition).getName();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return allDatabaseData.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, and the backing list is replaced on every filter, so they
        // cannot stay stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        // For example, a record named "City Care" with service "Ambulance" gets the header "City
        // Care - Ambulance".
        headerTitle = headerTitle + " - " + allDatabaseData.get(groupPosition).getServiceName();

        // A recycled row is reused; both the icon and the title are reset below, so no stale
        // values remain.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.parentview, parent, false);
        }
        String category = allDatabaseData.get(groupPosition).getCompanyCategory();
        setAppropriateImage(category, convertView);
        TextView tvHeading = (TextView) convertView
                .findViewById(R.id.tvGroupName);
        tvHeading.setText(headerTitle);

        return convertView;
    }


    /**
     * The category is trimmed and then matched exactly, case included, so " Food " matches but
     * "food" falls to the default helpline icon. Calling trim means a null category throws.
     */
    private void setAppropriateImage(String category, View convertView) {
        ImageView groupIcon = (ImageView) convertView.findViewById(R.id.imageViewGroupIcon);
        switch (category.trim()) {
            case "Government Helpline":
                groupIcon.setImageResource(R.drawable.ic_governmenthelpline);
                break;
            case "Medical Helpline":
                groupIcon.setImageResource(R.drawable.ic_bloodbank);
                break;
            case "Postal Services":
                groupIcon.setImageResource(R.drawable.ic_postalservices);
                break;
            case "Food":
                groupIcon.setImageResource(R.drawable.ic_food);
                break;
            case "Helpline":
                groupIcon.setImageResource(R.drawable.ic_helpline);
                break;
            case "Digital TV":
                groupIcon.setImageResource(R.drawable.tv);
                break;
            case "Telecom":
                groupIcon.setImageResource(R.drawable.ic_mobile);
                break;
            case "Internet":
                groupIcon.setImageResource(R.drawable.ic_internet);
                break;
            case "Banking":
                groupIcon.setImageResource(R.drawable.ic_banking);
                break;
            case "Cabs":
                groupIcon.setImageResource(R.drawable.ic_cabstravel);
                break;
            case "Airline":
                groupIcon.setImageResource(R.drawable.ic_airplane);
                break;
            case "Railway":
                groupIcon.setImageResource(R.drawable.ic_railway);
                break;
            case "Travel":
                groupIcon.setImageResource(R.drawable.ic_travel);
                break;
            case "Tourism":
                groupIcon.setImageResource(R.drawable.ic_tourism);
                break;
            case "NGO":
                groupIcon.setImageResource(R.drawable.ic_ngo);
                break;
            case "LPG":
                groupIcon.setImageResource(R.drawable.ic_lpg);
                break;
            case "Electricity":
                groupIcon.setImageResource(R.drawable.ic_electricity);
                break;
            // The night-help categories reuse the food and medical icons.
            case "Night Help - Food":
                groupIcon.setImageResource(R.drawable.ic_food);
                break;
            case "Night Help - Medical":
                groupIcon.setImageResource(R.drawable.ic_bloodbank);
                break;
            case "Animal":
                groupIcon.setImageResource(R.drawable.ic_animal);
                break;
            default:
                groupIcon.setImageResource(R.drawable.ic_helpline);

        }
    }


    /**
     * A fresh child layout is inflated on every call and convertView is ignored, so each child
     * gets new listeners and tags.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        CompanyDetails child = (CompanyDetails) getChild(groupPosition, childPosition);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.childview, parent, false);

        TextView textView = (TextView) view.findViewById(R.id.tvServiceName);

        ImageView imageViewLayoutFavorite = (ImageView) view.findViewById(R.id.imageFavorite);
        ImageView imageViewLayoutNotFavorite = (ImageView) view.findViewById(R.id.imageNotFavorite);

        String isFavorite = child.getIsFavorite();

        // Each star holds the other star and the record in its tags. This lets onClick swap their
        // visibility and update the right record without knowing the row position.
        imageViewLayoutFavorite.setTag(R.id.IMAGE_VIEW, imageViewLayoutNotFavorite);
        imageViewLayoutFavorite.setTag(R.id.COMPANY_DETAILS, child);
        imageViewLayoutNotFavorite.setTag(R.id.IMAGE_VIEW, imageViewLayoutFavorite);
        imageViewLayoutNotFavorite.setTag(R.id.COMPANY_DETAILS, child);
        try {
            // If isFavorite is null, the exception is caught here. Neither star then gets a click
            // listener, so they cannot be toggled.
            if (isFavorite.equalsIgnoreCase("Yes")) {
                imageViewLayoutFavorite.setVisibility(View.VISIBLE);
                imageViewLayoutNotFavorite.setVisibility(View.GONE);
            } else {
                imageViewLayoutFavorite.setVisibility(View.GONE);
                imageViewLayoutNotFavorite.setVisibility(View.VISIBLE);
            }
            // Both stars get the listener, but only the visible one can be tapped.
            imageViewLayoutFavorite.setOnClickListener(this);
            imageViewLayoutNotFavorite.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Button callButton = (Button) view.findViewById(R.id.imageCallButton);
        callButton.setOnClickListener(this);
        // The first phone entry may hold several comma-separated numbers; onClick splits it to
        // decide between a direct call and a popup.
        callButton.setContentDescription(allDatabaseData.get(groupPosition).getPhoneNumber().get(0));
        Button sendEmailButton = (Button) view.findViewById(R.id.imageEmailButton);
        // The email button stays visible and clickable only when the first email entry is neither
        // null nor empty; otherwise it is hidden and disabled.
        String emailAdd = allDatabaseData.get(groupPosition).getEmail().get(0);
        if (emailAdd != null) {
            if (!emailAdd.isEmpty()) {
                sendEmailButton.setOnClickListener(this);
                sendEmailButton.setContentDescription(allDatabaseData.get(groupPosition).getEmail().get(0));
            } else {
                sendEmailButton.setVisibility(View.GONE);
                sendEmailButton.setEnabled(false);
            }
        } else {
            sendEmailButton.setVisibility(View.GONE);
            sendEmailButton.setEnabled(false);
        }
        textView.setText("");
        Button shareButton = (Button) view.findViewById(R.id.imageShareButton);
        // The share case in onClick reads the company name back from this content description.
        shareButton.setContentDescription(child.getName());
        shareButton.setOnClickListener(this);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onClick(View view) {

        // This call intent is only used by the call case. ACTION_CALL dials directly, which the
        // platform allows only when the app holds the call-phone permission.
        Intent sendToIntent = new Intent(Intent.ACTION_CALL);
        switch (view.getId()) {
            // Tapping the filled star hides it, shows the empty star taken from its tag, and
            // writes the "no" string to both the record and the database.
            case R.id.imageFavorite:
                ImageView imageViewUnMark = (ImageView) view;
                imageViewUnMark.setVisibility(View.GONE);
                ImageView nextImageView = (ImageView) imageViewUnMark.getTag(R.id.IMAGE_VIEW);
                nextImageView.setVisibility(View.VISIBLE);
                // The record is read from the sibling star, which carries the same record object
                // as the tapped one.
                CompanyDetails curCompanyDetails = (CompanyDetails) nextImageView.getTag(R.id.COMPANY_DETAILS);
                curCompanyDetails.setIsFavorite(context.getResources().getString(R.string.ISFAVORITE_NO));
                DatabaseHelper myHelper = new DatabaseHelper(context, false);
                myHelper.updateFavoriteStatus(curCompanyDetails, context.getResources().getString(R.string.ISFAVORITE_NO));
                Toast.makeText(context, context.getResources().getString(R.string.REMOVED_FROM_FAVORITES), Toast.LENGTH_SHORT).show();
                break;
            case R.id.imageShareButton:
                Button shareButton = (Button) view;
                String curCompanyName = shareButton.getContentDescription().toString();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "Get details of '" + curCompanyName + "' and many more Helplines from the Helping Hands app http://goo.gl/Gs3DqA DOWNLOAD NOW";
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Help for you");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                break;
            // This is the reverse of the favourite case: it shows the filled star and stores the
            // "yes" string.
            case R.id.imageNotFavorite:
                ImageView imageViewMark = (ImageView) view;
                imageViewMark.setVisibility(View.GONE);
                nextImageView = (ImageView) imageViewMark.getTag(R.id.IMAGE_VIEW);
                nextImageView.setVisibility(View.VISIBLE);
                curCompanyDetails = (CompanyDetails) nextImageView.getTag(R.id.COMPANY_DETAILS);
                curCompanyDetails.setIsFavorite(context.getResources().getString(R.string.ISFAVORITE_YES));
                myHelper = new DatabaseHelper(context, false);
                myHelper.updateFavoriteStatus(curCompanyDetails, context.getResources().getString(R.string.ISFAVORITE_YES));
                Toast.makeText(context, context.getResources().getString(R.string.ADDED_TO_FAVORITES), Toast.LENGTH_SHORT).show();
                break;
            case R.id.imageEmailButton:
                Button sendMail = (Button) view;
                String listOfEmailAddresses = sendMail.getContentDescription().toString();
                String[] emailAddressList = listOfEmailAddresses.split(",");
                final Intent emailIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");

                final PackageManager pm = context.getPackageManager();
                final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
                ResolveInfo bestResolvedInfo = null;
                // Among the apps that can handle the intent, the last one whose package ends in
                // ".gm" or whose activity name contains "gmail" is chosen. If none match, the
                // intent stays implicit.
                for (final ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.endsWith(".gm") ||
                            info.activityInfo.name.toLowerCase().contains("gmail")) {
                        bestResolvedInfo = info;
                    }
                }
                if (bestResolvedInfo != null) {
                    emailIntent.setClassName(bestResolvedInfo.activityInfo.packageName,
                            bestResolvedInfo.activityInfo.name);
                }
                if (emailAddressList.length > 1) {
                    createEmailPopupMenu(emailAddressList, sendMail, emailIntent);
                } else {
                    // With a single address, the whole split array becomes the recipient list, and
                    // that address is not trimmed.
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddressList);
                    try {
                        context.startActivity(emailIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.imageCallButton:
                Button makeCall = (Button) view;
                String listOfNumbers = makeCall.getContentDescription().toString();
                // An entry such as "100, 200" opens a popup with the trimmed numbers. A single
                // number is dialled as "tel:" plus the untrimmed string.
                String[] numberList = listOfNumbers.split(",");
                if (numberList.length > 1) {
                    createPopupMenu(numberList, makeCall, sendToIntent);
                } else {
                    sendToIntent.setData(Uri.parse("tel:" + listOfNumbers));
                    try {
                        context.startActivity(sendToIntent);
                        Log.i("Finished making a call...", "");
                    } catch (android.content.ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each item's id and order are its index in the list, and its title is the trimmed number.
     * Tapping an item sets the shared call intent's data to "tel:" plus that title and starts it.
     */
    private void createPopupMenu(String[] numberList, Button makeCall, final Intent sendToIntent) {
        PopupMenu popup = new PopupMenu(context, makeCall);
        tryAddingIcons(popup);
        for (int i = 0; i < numberList.length; i++) {
            popup.getMenu().add(0, i, i, numberList[i].trim());
            popup.getMenu().getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            popup.getMenu().getItem(i).setIcon(R.drawable.call);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sendToIntent.setData(Uri.parse("tel:" + item.getTitle()));
                try {
                    context.startActivity(sendToIntent);
                    Log.i("Finished making a call...", "");
                } catch (android.content.ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Uses reflection to find PopupMenu's private field named mPopup and call
     * setForceShowIcon(true) on the object it holds, so item icons show. If the field or method is
     * missing, the exception is caught and the menu simply shows without icons.
     */
    private void tryAddingIcons(PopupMenu popup) {
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This works like createPopupMenu, except that the tapped address is placed as a one-element
     * EXTRA_EMAIL array. That replaces any recipient set earlier on the shared intent.
     */
    private void createEmailPopupMenu(String[] emailList, Button sendMail, final Intent emailIntent) {
        PopupMenu popup = new PopupMenu(context, sendMail);
        tryAddingIcons(popup);
        for (int i = 0; i < emailList.length; i++) {
            popup.getMenu().add(0, i, i, emailList[i].trim());
            popup.getMenu().getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            popup.getMenu().getItem(i).setIcon(R.drawable.gmail);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String[] mailList = {item.getTitle().toString()};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, mailList);
                try {
                    context.startActivity(emailIntent);
                    Log.i("Finished sending email...", "");
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * The rows are reloaded from the database for the current spinner selections, then reduced to
     * those whose key contains every space-separated term, or contains the whole query. For
     * example, a key "City Care-Pune-Ambulance-020555" matches "pune amb" because both terms
     * occur. Dashes and spaces are removed from the first phone entry, so "020 555" also matches.
     */
    public void filterData(String query) {
        query = query.toLowerCase();
        Log.v("MyAdapter", String.valueOf(allDatabaseData.size()));
        // Clearing this first keeps matches from an earlier query out of the new results.
        searchMatches.clear();
        //refreshing the list...
        allDatabaseData.clear();
        DatabaseHelper myHelper = new DatabaseHelper(context, false);
        String selectedRegionTerm = regionSpinner.getSelectedItem().toString();
        String selectedCategoryTerm = categorySpinner.getSelectedItem().toString();
        allDatabaseData = myHelper.readAllData(selectedRegionTerm, selectedCategoryTerm);
        // The visibility states are reset before searching, so a previous "No results" state does
        // not remain when the new query matches.
        expandableListView.setVisibility(View.VISIBLE);
        tvErrorMessage.setVisibility(View.GONE);
        // An empty query keeps the full reloaded list.
        if (!query.isEmpty()) {
            String[] searchItems = query.split(" ");
            int j = 0;
            for (int i = 0; i < allDatabaseData.size(); i++) {
                String searchKey = allDatabaseData.get(i).getName() + "-" + allDatabaseData.get(i).getRegion() + "-" + allDatabaseData.get(i).getServiceName() + "-" + allDatabaseData.get(i).getPhoneNumber().get(0).replace("-", "").replace(" ", "");
                int counter = 0;
                for (int c = 0; c < searchItems.length; c++) {
                    if (searchKey.toLowerCase().contains(searchItems[c].trim())) {
                        counter++;
                    }
                }
                // A row counts when every term is found; otherwise it still counts if the whole
                // lowercased query, spaces included, appears in the key.
                if (counter == searchItems.length) {
                    searchMatches.add(allDatabaseData.get(i));
                    j++;
                } else if (searchKey.toLowerCase().contains(query)) {
                    searchMatches.add(allDatabaseData.get(i));
                    j++;
                }
            }
            // j counts the matched rows. When it is zero, the list is hidden behind the message,
            // but allDatabaseData still holds the full reload.
            if (j > 0) {
                // The matches are copied into a new list, because searchMatches is cleared on the
                // next call.
                allDatabaseData = new ArrayList<>();
                for (int k = 0; k < searchMatches.size(); k++) {
                    allDatabaseData.add(searchMatches.get(k));
                }
            } else {
                tvErrorMessage.setVisibility(View.VISIBLE);
                tvErrorMessage.setText("No results found...");
                expandableListView.setVisibility(View.GONE);

            }
        }
        // The list is refreshed in every case, including an empty query and no matches.
        this.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        String query = searchView.getQuery().toString();
        if (!query.isEmpty() || query != null) {
            filterData(query);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
