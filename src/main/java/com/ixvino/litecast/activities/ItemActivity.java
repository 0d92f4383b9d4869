/*
 * Shows the episodes of one podcast feed and lets the user download, share or read each one.
 * onResume takes the feed address from the starting intent's "url" extra and runs AsyncRSSGet,
 * which fetches and parses the RSS XML off the UI thread into a sorted list of Podcast objects and
 * a feed title. Its onPostExecute binds that list to the screen through mAdapter and attaches the
 * click and long-click handlers. Choosing Download starts AsyncPodcastGet, which saves the
 * enclosure as an MP3 under Music/Podcasts, records it as recent, tags and media-scans it, then
 * posts a notification that opens RecentsActivity.
 */
package com.ixvino.litecast.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvino.beeutils.BeeLog;
import com.ixvino.beeutils.BeeToast;
import com.ixvino.beeutils.BeeUtil;
import com.ixvino.litecast.Common;
import com.ixvino.litecast.DatabaseHelper;
import com.ixvino.litecast.R;
import com.ixvino.litecast.adapters.PodcastAdapter;
import com.ixvino.litecast.objects.Podcast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ItemActivity extends Activity {
    private static final String TAG = "LC-ItemActivity";
    /**
     * Set only in AsyncRSSGet.onPostExecute; every click handler looks up the tapped Podcast here
     * by list position, so the handlers and the adapter must come from the same load.
     */
    private PodcastAdapter mAdapter;

    @Override
    protected void onResume() {
        super.onResume();

        // Reads the integer system property named by Common.LOG_PROP, defaulting to 0, and hands
        // it to BeeLog as its logging setting before anything else logs.
        BeeLog.setPrefs(null, BeeUtil.getIntSysProp(this, Common.LOG_PROP, 0));

        Intent startingIntent = getIntent();
        String url = startingIntent.getStringExtra("url");

        // Without a feed address there is nothing to load, so the activity closes instead of
        // showing an empty screen.
        if (url == null || url.isEmpty()) {
            finish();
            return;
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs on every resume, so the layout is rebuilt, the title cleared and the spinner shown
        // again each time the activity returns to the foreground; AsyncRSSGet.onPostExecute later
        // fills the title and hides the spinner.
        setContentView(R.layout.view_item);
        ((TextView) findViewById(R.id.textTitle)).setText("");
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        // Each resume starts a fresh fetch and parse of the feed, replacing the list once it
        // finishes.
        new AsyncRSSGet().execute(url);
    }

    // Handle back button presses
    @Override
    public void onBackPressed() {
        finish();
        // Pairs finish with a slide-right exit animation, the same one the action bar's up button
        // uses below.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) { // Handle back button presses
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Downloads one episode to external storage. Takes three strings in this order: enclosure URL,
     * episode name and feed title. Yields the episode name on success or null on any failure.
     */
    private class AsyncPodcastGet extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String fileAddress = params[0];
            // The episode name becomes the file name as given, with ".mp3" appended, so the name
            // decides where the file lands.
            String fileName = params[1] + ".mp3";
            String channelName = params[2];

            BeeLog.i1(TAG, "Starting download of " + fileName);

            // Target folder is Music/Podcasts under the external storage root, created on first
            // use; if it cannot be created the download stops before any network access.
            File rootDirectory = new File(Environment.getExternalStorageDirectory() + "/Music/Podcasts/");
            if (!rootDirectory.exists()) {
                if (!rootDirectory.mkdirs()) {
                    BeeLog.e1(TAG, "Error: cannot create podcast directory: " + rootDirectory.getAbsolutePath());
                    return null;
                }
            }
            File localFile = new File(rootDirectory, fileName);

            try {
                // The canonical path must sit strictly inside the podcast folder. For example, a
                // name of "../x" resolves to ".../Music/x.mp3", which lacks the
                // ".../Music/Podcasts/" prefix and is refused. Appending the separator keeps a
                // sibling folder such as "Podcasts2" from passing the prefix test.
                if (!localFile.getCanonicalPath().startsWith(rootDirectory.getCanonicalPath() + File.separator)) {
                    BeeLog.e1(TAG, "Error: podcast file name points outside podcast directory: " + fileName);
                    return null;
                }

                URL url = new URL(fileAddress);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                int responseCode;
                String location;
                // Follows only 301 and 302 responses, by hand, for at most four hops. Each hop
                // opens a new connection to the Location header. After the fourth redirect the
                // fifth connection is read without its status being checked.
                for (int i = 0; i < 4; i++) {
                    responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                        location = connection.getHeaderField("Location");
                        BeeLog.w1(TAG, "Received " + responseCode + " response, redirecting to: " + location);
                        connection = (HttpURLConnection) new URL(location).openConnection();
                    } else break;
                }

                try (InputStream input = connection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(localFile)) {
                    // Copies the response body to the file in 100-byte chunks until read returns
                    // -1. Both streams close when the try block ends, even if the copy throws.
                    byte[] buffer = new byte[100];
                    int bytesRead;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }

                // Steps after the copy run only once the file is fully written: it is stored as a
                // recent entry, given ID3 tags from the feed title and file name, and then
                // broadcast to the media scanner so it appears in music libraries.
                DatabaseHelper dbHelper = new DatabaseHelper(ItemActivity.this);
                dbHelper.addNewRecent(localFile.getPath());

                Common.updateID3Tag(localFile, channelName, fileName);

                BeeLog.i1(TAG, "Scanning file uri: " + Uri.fromFile(localFile));
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(localFile));
                sendBroadcast(intent);

                // Returns the name without the ".mp3" suffix, which onPostExecute shows as the
                // notification text.
                return params[1];
            } catch (Exception e) {
                BeeLog.e1(TAG, "Exception downloading podcast:\n", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String name) {
            // A null result means the download failed somewhere and was already logged, so no
            // notification is posted.
            if (name != null) {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder notificationBuilder;

                // From Android O a notification must name a channel, so a low-importance channel
                // without lights or badge is registered first. Registering the same id on later
                // downloads reuses that channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final String CHANNEL_ID = "lc_channel_01";
                    final String CHANNEL_NAME = "lc_channel";
                    final String CHANNEL_DESCRIPTION = "LiteCast channel";
                    int importance = NotificationManager.IMPORTANCE_LOW; // No noise
                    NotificationChannel mChannel = new NotificationChannel(
                            CHANNEL_ID, CHANNEL_NAME, importance);
                    mChannel.setDescription(CHANNEL_DESCRIPTION);
                    mChannel.enableLights(false);
                    mChannel.setShowBadge(false);
                    notificationManager.createNotificationChannel(mChannel);

                    notificationBuilder = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
                } else {
                    notificationBuilder = new Notification.Builder(getApplicationContext());
                }

                // Tapping the notification opens RecentsActivity, where doInBackground recorded
                // the file, and auto-cancel removes the notification on that tap.
                Notification notification = notificationBuilder
                        .setContentTitle("LiteCast: download complete")
                        .setContentText(name)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(
                                getApplicationContext(), 0,
                                new Intent(ItemActivity.this, RecentsActivity.class), 0))
                        .build();

                // Always uses id 1, so a later completed download replaces the notification of an
                // earlier one rather than adding another.
                notificationManager.notify(1, notification);
            }
        }
    }

    /**
     * Fetches and parses one RSS feed. Returns 0 for success or 1 for failure, keeping its results
     * in fields that onPostExecute reads on the UI thread after the background work ends.
     */
    private class AsyncRSSGet extends AsyncTask<String, Void, Long> {
        private final ArrayList<Podcast> mPodcasts = new ArrayList<>();
        /**
         * Stays empty if parsing fails before the title is read, so the title view is then
         * cleared.
         */
        private String mTitle = "";

        @Override
        protected Long doInBackground(String... params) {
            try {
                BeeLog.i1(TAG, "Starting async RSS get, URL: " + params[0]);
                Document document;

                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                int responseCode;
                String location;
                // Same redirect handling as AsyncPodcastGet: up to four 301 or 302 hops, then the
                // last connection is read.
                for (int i = 0; i < 4; i++) {
                    responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                        location = connection.getHeaderField("Location");
                        BeeLog.w1(TAG, "Received " + responseCode + " response, redirecting to: " + location);
                        connection = (HttpURLConnection) new URL(location).openConnection();
                    } else break;
                }

                StringBuilder stringBuilder = new StringBuilder();
                try (InputStream stream = connection.getInputStream()) {
                    // Decodes the body as UTF-8 whatever charset the server declares. readLine
                    // drops each line terminator and "\n" is appended instead, so "\r\n" line
                    // endings become "\n" before parsing.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 8);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                }

                document = Common.buildDocument(stringBuilder.toString());

                // Takes the first title element anywhere in the document as the feed title. If
                // there is none, item(0) is null, the call throws and the task reports failure.
                mTitle = document.getElementsByTagName("title").item(0).getTextContent();

                Node node;
                String itemName;
                String itemURL;
                NodeList channelNodeList = document.getElementsByTagName("item");
                // Keeps at most the first 50 items in document order. For example, a feed with 120
                // items yields items 0 to 49, which are then sorted.
                int max = Math.min(channelNodeList.getLength(), 50);
                for (int i = 0; i < max; i++) {
                    Element channelElement = (Element) channelNodeList.item(i);
                    node = channelElement.getElementsByTagName("enclosure").item(0);
                    // Items with an enclosure are playable: the name comes from the item title,
                    // passed through Common.getTitle, and the source is the enclosure's url
                    // attribute. Items without one get the name "Unavailable" and the item's link
                    // as source, which the click handler uses to offer only the website.
                    if (node != null) {
                        itemURL = node.getAttributes().getNamedItem("url").getTextContent();
                        itemName = channelElement.getElementsByTagName("title").item(0).getTextContent();
                        itemName = Common.getTitle(itemName);
                    } else {
                        itemName = "Unavailable";
                        itemURL = channelElement.getElementsByTagName("link").item(0).getTextContent();
                    }

                    // description and pubDate are optional in RSS, and a missing one is left
                    // empty. A missing title or link in the branch above throws, which aborts the
                    // whole parse and leaves only the items added so far.
                    Node descriptionNode = channelElement.getElementsByTagName("description").item(0);
                    String description = descriptionNode == null ? "" : descriptionNode.getTextContent();
                    Node dateNode = channelElement.getElementsByTagName("pubDate").item(0);
                    String date = dateNode == null ? "" : dateNode.getTextContent();
                    mPodcasts.add(new Podcast(itemURL, itemName, description, date));
                }

                // Sorting happens only after every item has been added, so the list order depends
                // on Podcast.getComparator, not on the order in the feed.
                Collections.sort(mPodcasts, Podcast.getComparator());
                // 0 means success and 1 means failure. onPostExecute shows whatever mPodcasts and
                // mTitle hold, possibly empty, and on failure says so.
                return 0L;
            } catch (Exception e) {
                BeeLog.e1(TAG, "asyncRSSGet exception!", e);
                return 1L;
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            BeeLog.i1(TAG, "Finished AsyncRSSGet");
            // On failure the toast is shown, but the list is still built from whatever was parsed
            // before the exception.
            if (result != 0L)
                BeeToast.showCenteredToastLong(ItemActivity.this, "Error reading podcast feed");

            mAdapter = new PodcastAdapter(ItemActivity.this, R.layout.simple_list_item_2, mPodcasts);
            ListView fileListView = findViewById(R.id.listFeed);
            fileListView.setAdapter(mAdapter);
            fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Podcast podcast = mAdapter.getItem(position);
                    // The name string doubles as the marker for items without an enclosure, so any
                    // entry named "Unavailable" takes this branch and its source is opened as a
                    // web page.
                    if (podcast.name.equals("Unavailable")) {
                        // The dialog has one entry, so the selected index is ignored.
                        CharSequence[] dialogItems = new CharSequence[]{"Go to website"};
                        new AlertDialog.Builder(ItemActivity.this)
                                .setTitle("Action:")
                                .setItems(dialogItems, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Podcast podcast = mAdapter.getItem(position);
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(podcast.source));
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    } else {
                        // Index 0 is Download and index 1 is Share, which the else branch below
                        // handles.
                        CharSequence[] dialogItems = new CharSequence[]{"Download", "Share"};
                        new AlertDialog.Builder(ItemActivity.this)
                                .setTitle("Actions:")
                                .setItems(dialogItems, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (i == 0) {
                                            // Downloading waits for a second confirmation. Cancel
                                            // passes a null listener and just closes the dialog.
                                            new AlertDialog.Builder(ItemActivity.this)
                                                    .setMessage("Download this podcast?")
                                                    .setNegativeButton("Cancel", null)
                                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            Podcast podcast = mAdapter.getItem(position);
                                                            BeeToast.showCenteredToastLong(getBaseContext(), "\"" + podcast.name + "\" will be downloaded");
                                                            // Arguments follow the order
                                                            // AsyncPodcastGet.doInBackground reads: source,
                                                            // name, then the feed title used for tagging.
                                                            new AsyncPodcastGet().execute(
                                                                    podcast.source,
                                                                    podcast.name,
                                                                    mTitle);
                                                        }
                                                    }).show();
                                        } else {
                                            Podcast podcast = mAdapter.getItem(position);
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_SEND);
                                            intent.setType("text/plain");
                                            // Shares the episode's source URL as plain text, with
                                            // the episode name as subject.
                                            intent.putExtra(Intent.EXTRA_TEXT, podcast.source);
                                            intent.putExtra(Intent.EXTRA_SUBJECT, podcast.name);
                                            startActivity(Intent.createChooser(intent, "Share via..."));
                                        }
                                    }
                                })
                                .show();
                    }
                }
            });
            fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Podcast podcast = mAdapter.getItem(position);
                    WebView webView = new WebView(ItemActivity.this);
                    // Renders the item's description as HTML in a borderless dialog; an item
                    // without a description shows an empty page.
                    webView.loadData(podcast.description, "text/html; charset=utf-8", "utf-8");
                    Dialog dialog = new Dialog(ItemActivity.this, android.R.style.Theme_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(webView);
                    dialog.show();
                    // Returning true consumes the long press, so the normal click dialog does not
                    // also open.
                    return true;
                }
            });
            ((TextView) findViewById(R.id.textTitle)).setText(mTitle);
            // Hiding the spinner here, after the list and title are set, ends the loading state
            // that onResume began.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }
}
