package com.ixvino.litecast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;

import com.ixvino.beeutils.BeeLog;
import com.ixvino.beeutils.BeeUtil;
import com.ixvino.litecast.activities.RecentsActivity;
import com.ixvino.litecast.objects.Download;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * This service does all the heavy lifting for downloading podcasts
 */
public class DownloadService extends Service {
    // Service configuration constants
    private static final int SERVICE_NOTIFICATION_ID = 1;
    private static final int FINISH_NOTIFICATION_ID = 2;
    private static final String NOTIFICATION_CHANNEL_ID = "lc_channel_01";
    private static final String NOTIFICATION_CHANNEL_NAME = "lc_channel";
    private static final String NOTIFICATION_CHANNEL_DESCRIPTION = "LiteCast channel";
    private static final String NOTIFICATION_CONTENT_TITLE = "LiteCast";
    private static final String NOTIFICATION_ONGOING_CONTENT_TEXT = "Checking and downloading new podcasts";
    private static final String NOTIFICATION_FINISHED_CONTENT_TEXT = "New podcasts have been downloaded!";
    private static final int MAX_DOWNLOADS = 3;
    private static final String TAG = "LC-DownloadService";
    
    // Class vars
    private static final Executor SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor();
    private PowerManager.WakeLock wakeLock;
    private ArrayList<Podcast> podcasts;
    private int currentUrl;
    private boolean shouldNotify;

    /*
     * AsyncTask for fetching an XML document at URL from supplied parameter
     * and then parsing all children of the <item> tag
     */
    private class AsyncRSSGet extends AsyncTask<String, Void, Long> {
        @Override
        protected void onProgressUpdate(Void... values) {}

        protected Long doInBackground(String... params) {
            try {
                StringBuilder builder;
                BeeLog.i1(TAG, "Starting async RSS get, URL: " + params[0]);

                DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());

                // Get previously downloaded episodes of this feed
                ArrayList<Download> downloads = dbHelper.getDownloads(params[0]);

                // Get URL connection, open an input stream to get the ball rolling
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Follow up to 4 redirects
                final int maxRedirects = 3;
                // The loop runs at most maxRedirects + 1 = 4 times, and each pass can follow one
                // 301 or 302. A response still redirecting after the fourth hop goes straight to
                // getInputStream below. HttpURLConnection follows same-protocol redirects by
                // itself, so these branches mostly see redirects that change protocol.
                for (int numRedirects = 0; numRedirects <= maxRedirects; numRedirects++) {
                    // If response is a redirect, retry from the new Url.
                    int response = connection.getResponseCode();
                    if ((response == HttpURLConnection.HTTP_MOVED_PERM) || (response == HttpURLConnection.HTTP_MOVED_TEMP)) {
                        String location = connection.getHeaderField("Location");
                        BeeLog.w1(TAG, "Received " + response + " response, redirecting to: " + location);
                        // Re-do connection using new URL
                        connection = (HttpURLConnection) new URL(location).openConnection();
                    } else {
                        break;
                    }
                }

                try (InputStream inputStream = connection.getInputStream()) {
                    // readLine drops line endings, so "\n" is added back. The stream is always
                    // decoded as UTF-8, whatever the XML declares.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
                    builder = new StringBuilder();

                    // Get xml from stream and stuff it into a String
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                }

                // Build document from string
                Document xmlDocument = Common.buildDocument(builder.toString());
                NodeList nodeList = xmlDocument.getElementsByTagName("item");

                // Get up to MAX_DOWNLOADS nodes
                int nodesMax = Math.min(nodeList.getLength(), MAX_DOWNLOADS);

                // Construct downloads from podcast items
                ArrayList<Download> downloadCandidates = new ArrayList<>();

                // A missing pubDate, enclosure, url or title, or an unparseable date, throws here.
                // Only that item is skipped.
                for (int nodeNum = 0; nodeNum < nodesMax; nodeNum++) {
                    try {
                        // Get the item
                        Element entry = (Element) nodeList.item(nodeNum);

                        // Get the publish date XML element
                        Element publishDate = (Element) entry.getElementsByTagName("pubDate").item(0);

                        // Convert text content to Date object
                        String dateString = publishDate.getTextContent();
                        Date dDate = new Date(Date.parse(dateString));

                        // Handle case where publishing date is over 270 days old
                        if ((System.currentTimeMillis() - dDate.getTime() > DatabaseHelper.MAX_HISTORY_AGE)) {
                            BeeLog.w1(TAG, "Warning: podcast date is too old, overriding to avoid it getting cleaned up from the DB prematurely, thus causing repeated downloads");
                            // Set the pub date to 1 day newer than the 270 day limit to avoid it being cleaned up too soon.
                            dDate = new Date((System.currentTimeMillis() - DatabaseHelper.MAX_HISTORY_AGE) + 86400000L);
                        }

                        // Get URL to the enclosure element
                        Element enclosureElement = (Element) entry.getElementsByTagName("enclosure").item(0);

                        // Extract the actual URL to MP3
                        Node url_node = enclosureElement.getAttributes().getNamedItem("url");
                        String link = url_node.getTextContent();

                        // Filename is the last path segment of the URL
                        String fileName = link.substring(link.lastIndexOf("/")+1);

                        // Generate a title from the provided one, escaped so no invalid
                        // characters show up in the filename
                        Element elementTitle = (Element) entry.getElementsByTagName("title").item(0);
                        String escapedTitle = Common.getTitle(elementTitle.getTextContent());
                        String title = escapedTitle + ".mp3";

                        // Add new download to list of download candidates
                        downloadCandidates.add(new Download(params[0], fileName, dDate.getTime(), title, link));

                    } catch (Exception e) {
                        BeeLog.e1(TAG, "Exception processing RSS item:\n", e);
                    }
                }

                // RSS items are not guaranteed to be in order, so the downloadCandidates list is sorted
                Collections.sort(downloadCandidates, Download.getComparator());

                // downloadCandidates can be shorter than nodesMax when items failed above. Each
                // index has its own try, so one bad index does not stop the others.
                for (int i = 0; i < nodesMax; i++) {
                    // Perform the sequential download of podcasts
                    try {
                        Download candidate = downloadCandidates.get(i);
                        // This skips episodes already in this feed's download history. fetchItem
                        // only adds to that history after a file is fully written.
                        if (!downloads.contains(candidate)) {
                            // params[1] is the podcast name. fetchItem uses it for the ID3 tag.
                            fetchItem(params[1], candidate, dbHelper);
                        }
                        else {
                            BeeLog.i1(TAG,"Not downloading: "+candidate.title);
                        }
                    } catch (Exception e) {
                        BeeLog.e1(TAG, "Exception downloading RSS item:\n", e);
                    }
                }
            } catch (Exception e) {
                // The result code is not checked in onPostExecute, so a failing feed still lets
                // the next one start.
                BeeLog.e1(TAG, "asyncRSSGet exception!", e);
                return 1L;
            }
            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Initiate next RSS pull
            BeeLog.i1(TAG, "Finished AsyncRSSGet, calling startNextTask()");
            // Each task starts the next one only when it finishes. Together with the single-thread
            // executor, this keeps feeds strictly one at a time.
            startNextTask();
        }
    }

    /*
     * Start new AsyncRSSGet task, with parameters:
     *    RSS URL to fetch
     *    Podcast name param
     */
    private void startNextTask() {
        // currentUrl starts at -1, so the first call handles index 0.
        ++currentUrl;
        if (currentUrl < podcasts.size()) {
            Podcast currentPodcast = podcasts.get(currentUrl);
            // Check whether we should skip this source
            if (shouldSkip(currentPodcast.skipDays)) {
                BeeLog.w1(TAG, "Skipping podcast: " + currentPodcast.name + ", due to day of the week policy");
                // Skipped feeds recurse straight into the next index. The depth is at most the
                // number of podcasts.
                startNextTask();
            }
            else {
                BeeLog.i1(TAG, "Initiating next AsyncRSSGet");
                // Start async task
                new AsyncRSSGet().executeOnExecutor(SINGLE_THREAD_EXECUTOR, currentPodcast.source, currentPodcast.name);
            }
        }
        else {
            BeeLog.i1(TAG, "Completed all download tasks");
            // Clean up old downloads
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            // Old history entries are cleared only once every feed has been handled in this run.
            dbHelper.cleanDownloads();

            stopDownloadService();
        }
    }

    /*
     * Shuts down service and sends notification if needed
     */
    private void stopDownloadService() {
        // Clear notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing progress notification is removed on every stop path, including early exits.
        notificationManager.cancel(SERVICE_NOTIFICATION_ID);

        // Check & send finished notification only if new podcasts were downloaded and user wants to be notified
        if ((shouldNotify) && (Common.NotifyNew)) {
            Notification.Builder builder;
            // Create notification channel if running on android 8 or newer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                // Configure the notification channel.
                notificationChannel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
                notificationChannel.enableLights(false);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
                builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            }
            else {
                builder = new Notification.Builder(this);
            }
            // Build the notification
            Notification notification = builder
                    .setContentTitle(NOTIFICATION_CONTENT_TITLE)
                    .setContentText(NOTIFICATION_FINISHED_CONTENT_TEXT)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(true)
                    .setContentIntent(
                            PendingIntent.getActivity(
                                getApplicationContext(),
                                0,
                                new Intent(this,RecentsActivity.class),
                                0
                            )
                    )
                    .build();
            // Send the notification
            notificationManager.notify(FINISH_NOTIFICATION_ID, notification);
        }
        // We're done here
        stopSelf();
    }

    /*
     * Checks the skip_days bitmask for the podcast at current URL to see if download should be performed for today
     * Returns true if skipping, else returns false
     */
    private boolean shouldSkip(int skipDays) {
        // In skipDays, bit 0 is Monday through bit 6 (0x40) Sunday. A set bit means fetch on that
        // day and a clear bit means skip. For example, 0x1F fetches Monday to Friday and skips
        // weekends; 0x7F never skips and 0 always skips.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean skip;

        switch (day) {
            case Calendar.SUNDAY: { skip= ((skipDays & 0x40) == 0); break; }
            case Calendar.MONDAY: { skip= ((skipDays & 0x01) == 0); break; }
            case Calendar.TUESDAY: { skip= ((skipDays & 0x02) == 0); break; }
            case Calendar.WEDNESDAY: { skip= ((skipDays & 0x04) == 0); break; }
            case Calendar.THURSDAY: { skip= ((skipDays & 0x08) == 0); break; }
            case Calendar.FRIDAY: { skip= ((skipDays & 0x10) == 0); break; }
            case Calendar.SATURDAY: { skip= ((skipDays & 0x20) == 0); break; }
            // Calendar always returns one of the seven days, so this fallback means fetch.
            default: skip= false;
        }
        return (skip);
    }

    /*
     * Fetches podcast download
     */
    private void fetchItem(String podcastName, Download download, DatabaseHelper dbHelper) throws Exception {
        BeeLog.i1(TAG,"Starting download of "+download.title);
        // Create target directory
        File sdcard = new File(Environment.getExternalStorageDirectory()+"/"+"Music/Podcasts/");
        // If the directory can't be made, this returns without throwing. Nothing is recorded and
        // shouldNotify is left unchanged.
        if ((!sdcard.exists()) && (!sdcard.mkdirs())) {
            BeeLog.e1(TAG, "Error: cannot create podcast directory: "+ sdcard.getAbsolutePath());
            return;
        }

        // Create a new file object and point a FileOutputStream at it
        File output = new File(sdcard, download.title);

        // Get URL connection, open an input stream to get the ball rolling
        URL podcastURL = new URL(download.link);
        HttpURLConnection connection = (HttpURLConnection) podcastURL.openConnection();
        // Follow up to 4 redirects
        final int maxRedirects = 3;
        // Same redirect rule as the feed fetch: at most four 301/302 hops are followed, then the
        // last connection is read as is.
        for (int numRedirects = 0; numRedirects <= maxRedirects; numRedirects++) {
            // If response is a redirect, retry from the new Url.
            int response = connection.getResponseCode();
            if ((response == HttpURLConnection.HTTP_MOVED_PERM) ||  (response == HttpURLConnection.HTTP_MOVED_TEMP)) {
                String location = connection.getHeaderField("Location");
                BeeLog.w1(TAG,"Received "+response+" response, redirecting to: "+location);
                // Re-do connection using new URL
                connection = (HttpURLConnection) new URL(location).openConnection();
            } else {
                break;
            }
        }
        try (InputStream stream = connection.getInputStream();
             FileOutputStream fos = new FileOutputStream(output)) {
            // Download to output file
            byte[] buffer = new byte[100];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
        }

        // Add download to list of downloaded URLs
        BeeLog.i1(TAG,String.format("Saving item: %s to download history: %s", download.name, output.getPath()));
        // The history is written only after the whole file is saved. If the transfer throws, the
        // episode stays unrecorded and is tried again on the next run.
        dbHelper.addNewDownload(download, output.getPath());

        // Add ID3 tags to MP3 file
        Common.updateID3Tag(output, podcastName, download.title);

        // Scan the file once we're done downloading
        BeeLog.i1(TAG,"Scanning file uri: "+Uri.fromFile(output));
        // The media scanner broadcast makes the new file visible to media apps.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(output));
        sendBroadcast(intent);

        // This is the only place shouldNotify turns true, so the finished notification needs at
        // least one completed download.
        shouldNotify = true;
    }

    // Mandatory null return for binding
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LiteCast::MyWakelockTag");
        // Held for as long as the feed checks and downloads take; onDestroy releases it.
        wakeLock.acquire();

        // Create notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            notificationChannel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(NOTIFICATION_CONTENT_TITLE)
                    .setContentText(NOTIFICATION_ONGOING_CONTENT_TEXT)
                    .setTicker(NOTIFICATION_ONGOING_CONTENT_TEXT)
                    .setProgress(100,0,true)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setAutoCancel(true)
                    .build();
            notificationManager.notify(SERVICE_NOTIFICATION_ID, notification);

            // On Android 8 and later the service is put in the foreground with the ongoing
            // notification. onStartCommand repeats this on every start request.
            startForeground(SERVICE_NOTIFICATION_ID, notification);
        }
    }

    public int onStartCommand(Intent intent, int flags, int startid) {
        // Create notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            notificationChannel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(NOTIFICATION_CONTENT_TITLE)
                    .setContentText(NOTIFICATION_ONGOING_CONTENT_TEXT)
                    .setTicker(NOTIFICATION_ONGOING_CONTENT_TEXT)
                    .setProgress(100,0,true)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setAutoCancel(true)
                    .build();
            notificationManager.notify(SERVICE_NOTIFICATION_ID, notification);

            startForeground(SERVICE_NOTIFICATION_ID, notification);
        }

        // The logging level comes from a system property and defaults to 0.
        int debuglevel = BeeUtil.getIntSysProp(this,Common.LOG_PROP,0);
    	BeeLog.setPrefs(null, debuglevel);

        // Get all the preferences
        Common.getSettings(this);

        // This is reset on each start, so notification depends only on downloads from this run.
        shouldNotify = false;

        // During the quiet period nothing is fetched. shouldNotify is false, so no finished
        // notification is sent.
        if (Common.isQuietPeriod()) {
            BeeLog.i1(TAG,"Not downloading during quiet period");
            stopDownloadService();
            return (START_NOT_STICKY);
        }
        else {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // Don't update anything if we are not configured to use mobile data, and we are not connected to WiFi
            if ((!Common.UseMobileData) && ((ni == null) || (!ni.isConnected()) || (ni.getType() != ConnectivityManager.TYPE_WIFI) || (!ni.getState().equals(NetworkInfo.State.CONNECTED)))) {
                BeeLog.i1(TAG,"Not connected to WiFi");
                stopDownloadService();
                return (START_NOT_STICKY);
            }

            // Get the podcast list after establishing we have a network connection
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            podcasts = dbHelper.getPodcasts();

            // Check if we are actually subscribed to any podcasts
            if (podcasts.isEmpty()) {
                BeeLog.i1(TAG,"No podcasts have been added yet");
                stopDownloadService();
                return (START_NOT_STICKY);
            }

            // Remove podcasts which have disableFetch enabled
            Iterator<Podcast> iter = podcasts.iterator();
            while (iter.hasNext()) {
            	Podcast podcast = iter.next();
                if (podcast.disableFetch == 1) {
                    iter.remove();
                }
            }
            // This must be -1 before startNextTask, which increments it before using it.
            currentUrl = -1;
            // Start the async RSS pull
            startNextTask();
        }
        // Do not restart this service if killed by android.
        return(START_NOT_STICKY);
    }
    
    public void onDestroy() {
    	BeeLog.i1(TAG,"Stopping Download Service");
        wakeLock.release();
    }
}
