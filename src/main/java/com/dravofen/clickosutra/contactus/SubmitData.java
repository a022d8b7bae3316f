/*
 * Submit tab fragment that lets the user propose a helpline that is not in the database and posts
 * it to a server. A click checks that the company name is not blank and then runs a
 * PerformSubmitTask. That task shows a progress dialog and builds POST parameters from the form
 * fields and the first device account of type com.google. It then stores the outcome as an integer
 * code in the success field. onPostExecute maps the code to one of three alert dialogs, clears the
 * text fields only on success, and then dismisses the progress dialog. A banner ad is prepared
 * when the view is built.
 */
package com.dravofen.clickosutra.contactus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Submit Information Fragment. This has the functionality to take user submitted information to address the scenario where a service is not listed
 * in the database. The data is submitted to the server.
 */
public class SubmitData extends Fragment implements View.OnClickListener {

    /**
     * All five text fields are sent in the request, but only companyName is checked before
     * submitting.
     */
    EditText companyName, category, service, phoneNumbers, emailAddresses;
    Spinner regionSpinner;
    Button submitButton, requestButton;
    Context context;
    /**
     * Public, static and not final, so other classes can read or replace the endpoint before a
     * submit.
     */
    public static String SUBMIT_SERVER_URL = "https://helplines.example/helpinghandsdata/submit_request.php";
    AdView mAdView;

    /**
     * mandatory no argument constructor
     */
    public SubmitData() {

    }

    /**
     * Called while fragment creation
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_submit_data, container, false);

        // The context comes from the container, so this expects a non-null parent view.
        context = container.getContext();

        initializeVariables(rootView);

        return rootView;
    }

    /**
     * Initialize all variables before hand
     */
    private void initializeVariables(View rootView) {

        companyName = (EditText) rootView.findViewById(R.id.etSubmitCompanyName);
        category = (EditText) rootView.findViewById(R.id.etSubmitCategoryName);
        service = (EditText) rootView.findViewById(R.id.etSubmitServiceName);
        phoneNumbers = (EditText) rootView.findViewById(R.id.etSubmitPhoneNumbers);
        emailAddresses = (EditText) rootView.findViewById(R.id.etSubmitEmailAddresses);
        regionSpinner = (Spinner) rootView.findViewById(R.id.spinnerSubmitRegion);
        submitButton = (Button) rootView.findViewById(R.id.buttonSubmitData);
        // Only submitButton is registered with this listener, which is why onClick does not check
        // the view id.
        submitButton.setOnClickListener(this);

        mAdView = (AdView) rootView.findViewById(R.id.adViewSubmitActivity);
        // The banner is set up through the shared utility as soon as the view exists.
        ContactUsUtilities.prepareBannerAdView(mAdView);
    }

    /**
     * Performs all the submit data functionality
     */
    @Override
    public void onClick(View v) {

        // Because of trim, a name made only of spaces is rejected like an empty one; the other
        // fields may be left empty.
        if (companyName.getText().toString().trim().length() == 0) {

            Toast.makeText(context, getResources().getString(R.string.MSG_MANDATORY_COMPANY_NAME)
                    , Toast.LENGTH_SHORT)
                    .show();
        } else {
            PerformSubmitTask performSubmitTask = new PerformSubmitTask();
            // A new task per submit, since an AsyncTask instance can be executed only once; the
            // empty argument is unused.
            performSubmitTask.execute("");
        }
    }

    /**
     * asynctask called for communicating with the server for request submission
     */
    private class PerformSubmitTask extends AsyncTask<String, Void, String> {

        // Progress Dialog
        ProgressDialog dialog;

        // Creating JSON Parser object
        JSONParser jsonParser = new JSONParser();

        /**
         * Reply of the request; it stays null when the device is offline.
         */
        JSONObject json;

        /**
         * Outcome code read by onPostExecute: 1 is the server's success value, 2 means no
         * connection, and 0 is set when reading the reply throws. Any other integer the server
         * returns shows no dialog.
         */
        int success;

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before any work, and dismissed at the end of onPostExecute
            // whatever the outcome.
            dialog = ProgressDialog.show(context, "Submitting Request", "Please wait...");
        }

        /**
         * Submitting the request to the server
         */
        @Override
        protected String doInBackground(String... sParams) {

            AccountManager manager = AccountManager.get(context);
            // The name of the first account of this type is sent as emailID; with no such account,
            // the empty string is sent.
            Account[] accounts = manager.getAccountsByType("com.google");

            String emailID = "";

            if (accounts != null && accounts.length > 0)
            {
                Account account = accounts[0];
                emailID = account.name;
            }

            String cName = companyName.getText().toString();
            String categoryName = category.getText().toString();
            String serviceName = service.getText().toString();
            // The spinner must have a selected item, because its value is converted with toString.
            String region = regionSpinner.getSelectedItem().toString();
            String contactNumbers = phoneNumbers.getText().toString();
            String cEmailAddresses = emailAddresses.getText().toString();
            // Every post from this form carries the request type Submit.
            String reqType = "Submit";

            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("companyName", cName));
            params.add(new BasicNameValuePair("categoryName", categoryName));
            params.add(new BasicNameValuePair("serviceName", serviceName));
            params.add(new BasicNameValuePair("region", region));
            params.add(new BasicNameValuePair("contactNumbers", contactNumbers));
            params.add(new BasicNameValuePair("emailAddresses", cEmailAddresses));
            params.add(new BasicNameValuePair("emailID", emailID));
            params.add(new BasicNameValuePair("reqType", reqType));

            // Connectivity is checked after the parameters are built; when offline no request is
            // made and the code becomes 2.
            boolean isInternetAvailable = ContactUsUtilities.isInternetConnectionAvailable(context);

            if (isInternetAvailable == true) {

                json = jsonParser.makeHttpRequest(
                        SUBMIT_SERVER_URL, "POST", params);

                try {
                    // If makeHttpRequest returned null, json.toString throws here and the catch
                    // sets code 0. A reply without an integer success field also ends with code 0.
                    Log.d("Create Response", json.toString());

                    success = json.getInt("success");

                } catch (Exception e) {
                    e.printStackTrace();
                    success = 0;
                }
            } else {
                success = 2;
            }

            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // Only code 1 clears the form, so after a failed or offline attempt the user's
                // input is kept for a retry.
                if (success == 1) {

                    // The dialogs are built on getActivity(), so the fragment must still be
                    // attached when the task ends; any exception in this block is caught and
                    // printed.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

                    // Setting Dialog Title
                    alertDialog.setTitle("Success !!!");

                    // Setting Dialog Message
                    alertDialog.setMessage("Your request has been " + "registered successfully. \n\n" +
                            "On approval of the request, the Helpline would be made available.");

                    // Setting OK Button
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });

                    // Setting alert dialog icon
                    alertDialog.setIcon(R.drawable.helpinghandsoriginal);

                    // Showing Alert Message
                    alertDialog.show();

                    // The text fields are cleared after the dialog is shown; the region spinner
                    // keeps its selection.
                    companyName.setText("");
                    category.setText("");
                    service.setText("");
                    phoneNumbers.setText("");
                    emailAddresses.setText("");

                } else if (success == 0) {
                    /**
                     * Showing Server Down or else message to user
                     */
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

                    // Setting Dialog Title
                    alertDialog.setTitle("Failure !!!");

                    // Setting Dialog Message
                    alertDialog.setMessage("Could not establish connection with the server. " +
                            " \n\nPlease check your internet connection or try again later. ");

                    // Setting OK Button
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });

                    // Setting alert dialog icon
                    alertDialog.setIcon(R.drawable.helpinghandsoriginal);

                    // Showing Alert Message
                    alertDialog.show();
                } else if (success == 2) {
                    /**
                     * Showing No Internet message to user
                     */
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

                    // Setting Dialog Title
                    alertDialog.setTitle("No Internet available !!!");

                    // Setting Dialog Message
                    alertDialog.setMessage("Please check your network connection.");

                    // Setting OK Button
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });

                    // Setting alert dialog icon
                    alertDialog.setIcon(R.drawable.helpinghandsoriginal);

                    // Showing Alert Message
                    alertDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // dismiss the dialog once done
            if (dialog != null) {
                // Runs after the result dialog is shown, and also when building that dialog threw,
                // so the spinner does not stay on screen.
                dialog.dismiss();
            }
        }
    }
}
