/*
 * Robolectric tests of the helpline directory built from the bundled data: import, sorting,
 * region, category and text filters, and the row buttons for call, email, share and favourite.
 * Before each test both server URLs point at port 1 on the local host, and the assertions count on
 * the 13 bundled rows. The helpers reach the search tab's MyAdapter through the pager adapter,
 * list its group names, and build the first child row of a named group. They also type into the
 * search box and pick spinner items.
 */
package com.dravofen.clickosutra.contactus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    TabViewActivity activity;

    @Before
    public void startWithNoServer() throws Exception {
        // Set before startApp, so the launched app already uses these URLs.
        AppTestSupport.pointAtServer("http://127.0.0.1:1");
        activity = AppTestSupport.startApp();
    }

    private View searchTab() {
        return AppTestSupport.pagerAdapter(activity).getSearchTab().getView();
    }

    private MyAdapter searchList() {
        return (MyAdapter) ((ExpandableListView) searchTab().findViewById(R.id.lvHelplines)).getExpandableListAdapter();
    }

    private ArrayList<String> names(MyAdapter adapter) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            names.add((String) adapter.getGroup(i));
        }
        return names;
    }

    /**
     * Builds a fresh child view, with no convertView, for the first row of the named group.
     */
    private View row(MyAdapter adapter, String name) {
        int group = names(adapter).indexOf(name);
        return adapter.getChildView(group, 0, true, null, adapter.getExpandableListView());
    }

    /**
     * setQuery without submit fires onQueryTextChange, which Main forwards to filterData.
     */
    private void search(String query) {
        ((SearchView) searchTab().findViewById(R.id.searchView)).setQuery(query, false);
    }

    private void select(int spinnerId, String item) {
        Spinner spinner = (Spinner) searchTab().findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
            }
        }
        // Selection callbacks are posted, so the looper must run before the list reflects the
        // choice.
        AppTestSupport.settle();
    }

    @Test
    public void firstStartImportsTheBundledHelplinesSortedByNameAndShowsTheHowTo() {
        ArrayList<String> names = names(searchList());
        // Groups appear in name order, and a header reads the name, then " - ", then the service.
        assertEquals(13, names.size());
        ArrayList<String> sorted = new ArrayList<String>(names);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, names);
        View header = searchList().getGroupView(names.indexOf("Police"), false, null, searchList().getExpandableListView());
        assertEquals("Police - Emergency", ((TextView) header.findViewById(R.id.tvGroupName)).getText().toString());
        assertEquals("How to use", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void secondStartImportsNothingAgainAndShowsNoHowTo() throws Exception {
        // The dialog record is cleared, so a second start that shows nothing leaves it null. The
        // first-start flag is still set in preferences.
        ShadowDialog.reset();
        AppTestSupport.startApp();
        assertEquals(13, new DatabaseHelper(activity, false).getRowCount());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void importRunsOnlyOnAnEmptyTable() {
        DatabaseHelper helper = new DatabaseHelper(activity, false);
        // Emptying the table lets the import run again; the second call then finds rows and adds
        // none.
        helper.deleteTable();
        ContactUsUtilities.performInitialDatabaseOperations(activity);
        assertEquals(13, helper.getRowCount());
        ContactUsUtilities.performInitialDatabaseOperations(activity);
        assertEquals(13, helper.getRowCount());
    }

    @Test
    public void regionShowsItsRowsAndTheNationalOnesAndCategoryNarrows() {
        select(R.id.spinnerRegion, "Delhi");
        ArrayList<String> names = names(searchList());
        assertTrue(names.contains("BSES Rajdhani"));
        assertTrue(names.contains("Police"));
        assertFalse(names.contains("BESCOM"));
        // A region shows its own rows plus those shown for every region, and it drops rows of
        // other regions: 11 groups in all.
        assertEquals(11, names.size());

        select(R.id.spinnerCategory, "Electricity");
        assertEquals("[BSES Rajdhani]", names(searchList()).toString());
    }

    @Test
    public void categoryMatchesAsAPrefix() {
        ArrayList<CompanyDetails> rows = new DatabaseHelper(activity, false).readAllData(ContactUsUtilities.TEXT_SHOW_ALL_FOR_QUERY, "Gov");
        // The category "Gov" matches every category beginning with it, giving 4 rows.
        assertEquals(4, rows.size());
    }

    @Test
    public void searchMatchesEveryWordOrANumberAndSaysWhenNothingMatches() {
        search("police delhi");
        // Every word of the query must match, and a digit query matches a phone number.
        assertEquals("[Delhi Traffic Police]", names(searchList()).toString());

        search("1800 1234");
        assertEquals("[State Bank of India]", names(searchList()).toString());

        search("nothingsuch");
        TextView error = (TextView) searchTab().findViewById(R.id.tvErrorMessage);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("No results found...", error.getText().toString());
        // With no match the error text shows and the list is hidden.
        assertEquals(View.GONE, searchTab().findViewById(R.id.lvHelplines).getVisibility());
    }

    @Test
    public void callDialsOneNumberOrOffersAPopupOfSeveral() {
        row(searchList(), "Police").findViewById(R.id.imageCallButton).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // One number dials directly; two numbers open a two-item popup, and item 1 dials the
        // second.
        assertEquals("tel:100", call.getDataString());

        row(searchList(), "Ambulance").findViewById(R.id.imageCallButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, popup.getMenu().size());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        assertEquals("tel:108", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void emailSendsToTheAddressOffersAPopupOfSeveralAndHidesWithNone() {
        row(searchList(), "Childline").findViewById(R.id.imageEmailButton).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("dial1098@childlineindia.org.in", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        row(searchList(), "State Bank of India").findViewById(R.id.imageEmailButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        assertEquals("contactcentre@sbi.co.in", shadowOf(activity).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // A row with no email address hides its email button.
        assertEquals(View.GONE, row(searchList(), "Police").findViewById(R.id.imageEmailButton).getVisibility());

        // checkActivities(true) makes starting an intent that no activity handles fail, so nothing
        // is recorded as started.
        shadowOf(activity.getApplication()).checkActivities(true);
        row(searchList(), "Childline").findViewById(R.id.imageEmailButton).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareOpensAChooserWithTheShareText() {
        row(searchList(), "IRCTC").findViewById(R.id.imageShareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing wraps the share intent in a chooser whose text quotes the helpline name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("'IRCTC'"));
    }

    @Test
    public void starMarksAFavouriteAndTheFilledStarUnmarksIt() {
        row(searchList(), "Indane").findViewById(R.id.imageNotFavorite).performClick();
        assertEquals(activity.getString(R.string.ADDED_TO_FAVORITES), ShadowToast.getTextOfLatestToast());

        // Index 4 is the favourites tab.
        activity.getActionBar().getTabAt(4).select();
        AppTestSupport.settle();
        View favoritesTab = AppTestSupport.pagerAdapter(activity).favorites.getView();
        MyAdapter favorites = (MyAdapter) ((ExpandableListView) favoritesTab.findViewById(R.id.lvFavorites)).getExpandableListAdapter();
        assertEquals("[Indane]", names(favorites).toString());

        View favoriteRow = row(favorites, "Indane");
        assertEquals(View.VISIBLE, favoriteRow.findViewById(R.id.imageFavorite).getVisibility());
        favoriteRow.findViewById(R.id.imageFavorite).performClick();
        assertEquals(activity.getString(R.string.REMOVED_FROM_FAVORITES), ShadowToast.getTextOfLatestToast());
        // A new adapter that reads the favourites from scratch finds none once the filled star is
        // tapped.
        assertTrue(new MyAdapter(activity).getGroupCount() == 0);
    }

    @Test
    public void welcomeAndAboutUsShowTheirText() {
        View welcome = AppTestSupport.pagerAdapter(activity).welcomeTabFragment.getView();
        assertNotNull(welcome);
        // The welcome fragment's view already exists at start; index 5 is About Us, which needs
        // selecting and settling first.
        activity.getActionBar().getTabAt(5).select();
        AppTestSupport.settle();
        assertNotNull(AppTestSupport.pagerAdapter(activity).aboutUSForAds.getView().findViewById(R.id.adViewAboutUs));
    }
}
