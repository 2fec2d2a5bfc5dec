/*
 * Runs one API call: doInBackground posts the prepared body to the method's HTTPS endpoint and
 * parses the reply as JSON. onPostExecute then runs on the main thread and passes the reply to the
 * owning ApiRequest's listener. The listener learns of failures only through API error objects. A
 * failed connection or a non-200 status instead shows a toast, and only when the owner's context
 * is an Activity.
 */
package com.vk.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.vk.vkgrabber.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"StaticFieldLeak"})
final class ApiTask extends AsyncTask<Void, Void, JSONObject> {
    private ApiRequest owner;
    private String method;
    private String postBody;

    ApiTask(ApiRequest request, String method, String postBody) {
        this.owner = request;
        this.method = method;
        this.postBody = postBody;
    }

    // A failure before the status check leaves connectionOk false and yields the noConnection
    // marker, as does any status other than 200; this includes a status of 400 or above, which
    // makes getInputStream throw. A 200 reply that is not JSON leaves response null.
    private JSONObject doRequest() {
        HttpsURLConnection connection;
        JSONObject response = null;
        InputStream inputStream = null;
        Boolean connectionOk = Boolean.valueOf(false);
        try {
            connection = (HttpsURLConnection) new URL("https://api.vk.com/method/" + this.method).openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(20000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setDoOutput(true);
            // Writing the body already opens the connection, so the later connect() has no further
            // effect.
            connection.getOutputStream().write(this.postBody.getBytes("UTF-8"));
            connection.connect();
            inputStream = connection.getInputStream();
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body; an empty body gives "", which JSONObject rejects.
            Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
            String result = scanner.hasNext() ? scanner.next() : "";
            // Read after the body, so a status of 400 or above has already thrown from
            // getInputStream.
            connectionOk = Boolean.valueOf(connection.getResponseCode() == 200);
            connection.disconnect();
            response = new JSONObject(result);
        } catch (IOException e) {
            ErrorLogger.logError(ErrorLogger.tagVka, e.toString(), "");
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagVka, e.toString(), "");
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                // Without a 200 response the result is replaced by a noConnection marker.
                if (!connectionOk.booleanValue()) {
                    // org.json accepts the unquoted key.
                    response = new JSONObject("{noConnection:0}");
                }
            } catch (Exception e) {
                ErrorLogger.logError(ErrorLogger.tagVka, e.toString(), "");
            }
        }
        return response;
    }

    @Override
    protected final JSONObject doInBackground(Void... params) {
        return doRequest();
    }

    @Override
    protected final void onPostExecute(JSONObject response) {
        // Null here means a 200 reply that failed to parse, and nothing is reported.
        if (response != null) {
            if (!response.has("noConnection")) {
                if (this.owner.listener != null) {
                    // A "response" key means success. For an "error" object, its code and message
                    // are logged and go to onError. Any other reply is ignored.
                    if (response.has("response")) {
                        this.owner.listener.onSuccess(response);
                    } else if (response.has("error")) {
                        try {
                            // An error object missing either field throws JSONException, which is
                            // caught, and then onError is not called.
                            int code = response.getJSONObject("error").getInt("error_code");
                            String msg = response.getJSONObject("error").getString("error_msg");
                            ErrorLogger.logError(ErrorLogger.tagVka, code + ": " + msg, "");
                            response.getJSONObject("error").getString("request_params");
                            this.owner.listener.onError(code, msg);
                        } catch (JSONException e) {
                        }
                    }
                }
            } else if (this.owner.context instanceof Activity) {
                Toast.makeText(this.owner.context, R.string.noConnection, Toast.LENGTH_LONG).show();
            }
        }
    }
}
