package com.dravofen.clickosutra.contactus;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.List;

/**
 * Sends a request to the app's server and reads its answer as JSON.
 */
public class JSONParser {

    /**
     * "POST" sends the params as a form, "GET" as a query. Returns null when the server can't be
     * reached or answers no JSON.
     */
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
        try {
            HttpUriRequest request;
            // Any method other than exactly "POST", lower-case "post" included, goes out as GET.
            if (method.equals("POST")) {
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                request = httpPost;
            } else {
                // Params are URL-encoded into the query, for example a=1 and b="x y" →
                // url?a=1&b=x+y. With no params the URL ends in "?".
                request = new HttpGet(url + "?" + URLEncodedUtils.format(params, "UTF-8"));
            }
            HttpResponse httpResponse = new DefaultHttpClient().execute(request);
            // A body that is not a JSON object, such as an error page or an array, throws, and the
            // method returns null.
            return new JSONObject(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
        } catch (Exception e) {
            Log.e("JSON Parser", "Error requesting " + url + ": " + e);
            return null;
        }
    }
}
