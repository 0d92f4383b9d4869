/*
 * Runs one HTTP GET on AsyncTask's background thread and hands the same NetObj to its activity's
 * handleNetworkResult on the UI thread. doInBackground follows 301 and 302 answers, reads the body
 * as UTF-8 into the object and logs any exception instead of throwing. So onPostExecute runs
 * whether or not the fetch worked, and a null result marks a failure.
 */
package com.ixvino.litecast.network;

import android.os.AsyncTask;

import com.ixvino.beeutils.BeeLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * GETs a NetObj's URL, stores the body in it and hands it back to its activity on the UI thread.
 * On failure the result stays null.
 */
public class AsyncNetworkGet extends AsyncTask<NetObj, Void, NetObj> {

    @Override
    protected NetObj doInBackground(NetObj... params) {
        // Only the first NetObj passed to execute is fetched; any further ones are not read.
        NetObj netObj = params[0];
        try {
            HttpURLConnection conn = (HttpURLConnection) (new URL(netObj.getUrl())).openConnection();
            // Follows up to 4 redirections, as the app's other fetches do
            for (int redirects = 0; redirects < 4; redirects++) {
                // getResponseCode sends the request; any code other than 301 or 302, such as 200
                // or 404, ends the loop. After four redirects in a row the fifth connection is
                // read below without its code being checked.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String location = conn.getHeaderField("Location");
                    BeeLog.w1(netObj.getTag(), "Received " + responseCode
                            + " response, redirecting to: " + location);
                    conn = (HttpURLConnection) (new URL(location)).openConnection();
                } else {
                    break;
                }
            }

            // For a code of 400 or above getInputStream throws, which lands in the catch and
            // leaves the result null.
            InputStream inStream = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream,
                    StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line ends, so each line gets a newline back: "a\r\nb" becomes
                // "a\nb\n", and an empty body stays "".
                sb.append(line).append("\n");
            }
            inStream.close();
            // Set only once the whole body is read, so a failure partway through leaves the result
            // null, not partial.
            netObj.setResult(sb.toString());
        } catch (Exception e) {
            BeeLog.e1(netObj.getTag(), "Network get exception!", e);
        }
        return netObj;
    }

    @Override
    protected void onPostExecute(NetObj result) {
        // Runs on the UI thread, so the activity can update its views directly from here.
        result.getActivity().handleNetworkResult(result);
    }
}
