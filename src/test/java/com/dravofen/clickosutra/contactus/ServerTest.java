package com.dravofen.clickosutra.contactus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Map;

import stubs.server.HelplineServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    HelplineServer server;
    Path dataFile;

    @Before
    public void startServer() throws Exception {
        dataFile = Files.createTempFile("helplines", ".tsv");
        Files.copy(Paths.get("stubs/server/helplines.tsv"), dataFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = new HelplineServer(0, dataFile);
        AppTestSupport.pointAtServer("http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        Files.deleteIfExists(dataFile);
    }

    private static boolean searchListShows(TabViewActivity activity, String name) {
        ExpandableListView list = (ExpandableListView) AppTestSupport.pagerAdapter(activity).getSearchTab().getView().findViewById(R.id.lvHelplines);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            if (list.getExpandableListAdapter().getGroup(i).equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static void networkOff(Context context) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static View openTab(TabViewActivity activity, int index) {
        activity.getActionBar().getTabAt(index).select();
        AppTestSupport.settle();
        return AppTestSupport.pagerAdapter(activity).getItem(index).getView();
    }

    private static void click(final View view) throws InterruptedException {
        AppTestSupport.runTasks(new Runnable() {
            @Override
            public void run() {
                view.performClick();
            }
        });
    }

    @Test
    public void firstStartListsTheBundledAndTheServersHelplines() throws Exception {
        TabViewActivity activity = AppTestSupport.startApp();
        assertEquals(16, new DatabaseHelper(activity, false).getRowCount());
        assertTrue(searchListShows(activity, "India Post"));
    }

    private void addRowToTheServer() throws Exception {
        Files.write(dataFile, "17\tAir India\tNational\tAirline\tReservations\t1860 233 1407\t\n".getBytes(), StandardOpenOption.APPEND);
    }

    @Test
    public void updateHelplinesFetchesARowAddedToTheServerAndShowsTheSearchTab() throws Exception {
        TabViewActivity activity = AppTestSupport.startApp();
        addRowToTheServer();

        click(openTab(activity, 6).findViewById(R.id.btnUpdateHelplines));

        assertEquals("Helplines Updated Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.getViewPager().getCurrentItem());
        assertEquals(17, new DatabaseHelper(activity, false).getLastRowID());
        assertTrue(searchListShows(activity, "Air India"));
    }

    @Test
    public void updateHelplinesWithTheNetworkOffSaysSoAndChangesNothing() throws Exception {
        TabViewActivity activity = AppTestSupport.startApp();
        addRowToTheServer();
        networkOff(activity);

        click(openTab(activity, 6).findViewById(R.id.btnUpdateHelplines));

        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("No internet connection found"));
        assertEquals(16, new DatabaseHelper(activity, false).getRowCount());
    }

    @Test
    public void onlyRowsAfterTheLastIdAreFetched() throws Exception {
        TabViewActivity activity = AppTestSupport.startApp();
        ArrayList<CompanyDetails> rows = ContactUsUtilities.fetchAllDataFromServer(activity,
                ContactUsUtilities.getServerResponse(activity, 15, new DefaultHttpClient()));
        assertEquals(1, rows.size());
        assertEquals("16", rows.get(0).getCompanyID());
        assertEquals("No", rows.get(0).getIsFavorite());
    }

    @Test
    public void aServerThatAnswersNoJsonOrCannotBeReachedLeavesTheHelplinesAsTheyAre() throws Exception {
        AppTestSupport.pointAtServer("http://127.0.0.1:" + server.port() + "/not-the-server");
        TabViewActivity activity = AppTestSupport.startApp();
        assertEquals(13, new DatabaseHelper(activity, false).getRowCount());

        server.stop();
        click(openTab(activity, 6).findViewById(R.id.btnUpdateHelplines));
        assertEquals(13, new DatabaseHelper(activity, false).getRowCount());
    }

    private static View fillSubmitForm(TabViewActivity activity, String companyName) {
        View submitTab = openTab(activity, 3);
        ((EditText) submitTab.findViewById(R.id.etSubmitCompanyName)).setText(companyName);
        ((EditText) submitTab.findViewById(R.id.etSubmitCategoryName)).setText("Helpline");
        ((EditText) submitTab.findViewById(R.id.etSubmitServiceName)).setText("Senior citizens");
        ((EditText) submitTab.findViewById(R.id.etSubmitPhoneNumbers)).setText("14567");
        ((EditText) submitTab.findViewById(R.id.etSubmitEmailAddresses)).setText("help@example.org");
        return submitTab;
    }

    @Test
    public void submitSendsEveryFieldToTheServerAndClearsTheForm() throws Exception {
        TabViewActivity activity = AppTestSupport.startApp();
        View submitTab = fillSubmitForm(activity, "Elder Line");

        click(submitTab.findViewById(R.id.buttonSubmitData));

        assertEquals("Success !!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("", ((EditText) submitTab.findViewById(R.id.etSubmitCompanyName)).getText().toString());
        assertEquals(1, server.requests.size());
        Map<String, String> request = server.requests.get(0);
        assertEquals("Elder Line", request.get("companyName"));
        assertEquals("Helpline", request.get("categoryName"));
        assertEquals("Senior citizens", request.get("serviceName"));
        assertEquals("National", request.get("region"));
        assertEquals("14567", request.get("contactNumbers"));
        assertEquals("help@example.org", request.get("emailAddresses"));
        assertEquals("Submit", request.get("reqType"));
    }

    @Test
    public void submitWithoutACompanyNameAsksForItAndSendsNothing() throws Exception {
        TabViewActivity activity = AppTestSupport.startApp();
        click(fillSubmitForm(activity, " ").findViewById(R.id.buttonSubmitData));

        assertEquals(activity.getString(R.string.MSG_MANDATORY_COMPANY_NAME), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void submitTellsWhenTheServerIsDownOrTheNetworkIsOff() throws Exception {
        TabViewActivity activity = AppTestSupport.startApp();
        View submitTab = fillSubmitForm(activity, "Elder Line");

        server.stop();
        click(submitTab.findViewById(R.id.buttonSubmitData));
        assertEquals("Failure !!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        networkOff(activity);
        click(submitTab.findViewById(R.id.buttonSubmitData));
        assertEquals("No Internet available !!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Elder Line", ((EditText) submitTab.findViewById(R.id.etSubmitCompanyName)).getText().toString());
    }
}
