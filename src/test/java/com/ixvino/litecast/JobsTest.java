/*
 * Drives each job of the app from start to end under Robolectric, using AppTestBase's helpers.
 * Each test builds activities and clicks through them, reads dialogs, toasts and started intents
 * through shadows, and uses waitFor to wait on background fetches against the local feed server
 * that base() starts. Results are checked in the views, in the database through DatabaseHelper, in
 * files on external storage, and in the alarm, notification and power-manager shadows.
 */
package com.ixvino.litecast;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvino.beeutils.BeeGraphics;
import com.ixvino.beeutils.BeeJson;
import com.ixvino.beeutils.BeeUtil;
import com.ixvino.litecast.activities.ItemActivity;
import com.ixvino.litecast.activities.MainActivity;
import com.ixvino.litecast.activities.RecentsActivity;
import com.ixvino.litecast.activities.SearchActivity;
import com.ixvino.litecast.activities.SettingsActivity;
import com.ixvino.litecast.objects.Download;
import com.ixvino.litecast.objects.Podcast;
import com.ixvino.litecast.receivers.TimerReceiver;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test for each job of the app, through its activities as a user runs them. */
public class JobsTest extends AppTestBase {

    /**
     * Each row is built through the adapter's getView, so the strings come from the adapter's own
     * binding, not from what the ListView has laid out; on the main screen the last entry is the
     * add row.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(rowText(list, i, android.R.id.text1));
        return rows;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Each notification as "title: text -> activity it opens". */
    private static String notificationText() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder texts = new StringBuilder();
        // A notification without a contentIntent prints null as its target; otherwise the target
        // is the short class name, such as .activities.RecentsActivity.
        for (Notification n : shadowOf(nm).getAllNotifications())
            texts.append(shadowOf(n).getContentTitle()).append(": ").append(shadowOf(n).getContentText()).append(" -> ")
                    .append(n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName()).append("\n");
        return texts.toString();
    }

    /**
     * The hidden progress bar marks the end of the feed fetch, so the list is complete when this
     * returns.
     */
    private static ListView openEpisodes(String feed) {
        Intent intent = new Intent(app(), ItemActivity.class).putExtra("url", feed);
        ItemActivity item = Robolectric.buildActivity(ItemActivity.class, intent).setup().get();
        waitFor(() -> item.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return item.findViewById(R.id.listFeed);
    }

    /** The README's start command runs this: it prints what the main screen lists. */
    @Test
    public void start() {
        // Starts the server and sets both search properties, even though this test searches
        // nothing.
        base();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> rows = rows(main.findViewById(R.id.listPodcasts));
        for (String row : rows)
            System.out.println("Main screen: " + row);

        // With an empty database, only the add row is listed.
        assertEquals(Arrays.asList("Add New Podcast"), rows);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm set at start repeats every hour: 60 × 60000 = 3,600,000 ms, and it fires
        // TimerReceiver.
        assertEquals(60 * 60000, alarm.getIntervalMs());
        assertEquals(TimerReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void addPodcastByFeedUrl() {
        String feed = base().substring("http://".length()) + "/feeds/tech.xml";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fetch runs off the UI thread: the list must not change before its result reaches the UI thread
        ListView list = main.findViewById(R.id.listPodcasts);
        // Each task's background work runs inline here, and the assertion right after it must
        // still see one row, since the new podcast only appears once the result is handled on the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(fetch -> {
            fetch.run();
            assertEquals(1, list.getAdapter().getCount());
        });
        submitUrl(main, feed);

        assertEquals("Podcast added", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Tech Talk Weekly", "Add New Podcast"), rows(list));
        Podcast stored = new DatabaseHelper(main).getPodcasts().get(0);
        assertEquals("http://" + feed, stored.source);
        // A podcast added from a URL gets every day, 0x7F.
        assertEquals(0x7F, stored.skipDays);
    }

    @Test
    public void addFromLink() {
        String feed = base() + "/feeds/garden.xml";
        // Opening the main screen with a VIEW intent fills the add dialog with the intent's URL,
        // scheme included.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(feed))).setup();
        assertEquals(feed, ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editUrl)).getText().toString());
    }

    @Test
    public void podcastActions() {
        DatabaseHelper db = new DatabaseHelper(app());
        db.addNewPodcast(new Podcast("http://a/feed", "Show A"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listPodcasts);
        // Calls the listener directly on row 0, the only podcast, passing a null view and an id of
        // 0.
        Runnable longClick = () -> list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);

        longClick.run();
        // The first item toggles fetching; it reads Disable while the podcast is enabled.
        assertEquals("Disable", shadowOf(latestAlert()).getItems()[0]);
        chooseAndConfirm(0);
        assertEquals(1, db.getPodcasts().get(0).disableFetch);
        // A freshly built row is greyed out because disableFetch is now 1.
        assertFalse(list.getAdapter().getView(0, null, list).isEnabled());
        longClick.run();
        assertEquals("Enable", shadowOf(latestAlert()).getItems()[0]);

        // Item 2 opens the day picker, a multi-choice list that starts at Monday with every day
        // ticked.
        shadowOf(latestAlert()).clickOnItem(2);
        AlertDialog days = latestAlert();
        assertEquals("Monday", days.getListView().getAdapter().getItem(0).toString());
        shadowOf(days).clickOnItem(0);
        // Unticking Monday (bit 0) and Sunday (bit 6) takes 0x7F to 0x3E: 0b1111111 minus
        // 0b1000001 is 0b0111110.
        shadowOf(days).clickOnItem(6);
        days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's handler runs only when the main looper idles, so the database is
        // read after that.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0x3E, db.getPodcasts().get(0).skipDays);

        longClick.run();
        // Item 1 deletes the podcast once it is confirmed, and the list goes back to the add row
        // alone.
        chooseAndConfirm(1);
        assertTrue(db.getPodcasts().isEmpty());
        assertEquals(Arrays.asList("Add New Podcast"), rows(list));
    }

    @Test
    public void backupAndRestore() throws Exception {
        DatabaseHelper db = new DatabaseHelper(app());
        // skipDays 0x15 is 21 in decimal, with bits 0, 2 and 4 set, and that is how it appears in
        // the backup line.
        db.addNewPodcast(new Podcast("http://a/feed", "Show A", 1, 0x15));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File bak = new File(Environment.getExternalStorageDirectory(), "podcasts.bak");

        shadowOf(main).clickMenuItem(R.id.menuRestore);
        // Before any backup exists, restore names the missing file and its folder.
        assertEquals("Error cannot find: podcasts.bak\nin: " + bak.getParent(), ShadowToast.getTextOfLatestToast());

        shadowOf(main).clickMenuItem(R.id.menuBackup);
        // Each podcast becomes one line with its name, source, disableFetch and skipDays in
        // decimal, joined by ~.
        assertEquals("Show A~http://a/feed~1~21\n", new String(Files.readAllBytes(bak.toPath())));

        db.removePodcastByName("Show A");
        db.addNewPodcast(new Podcast("http://b/feed", "Show B"));
        // Show B is only in the database, not in the backup, so the rows after confirming show
        // that restore replaces the list instead of merging into it.
        shadowOf(main).clickMenuItem(R.id.menuRestore);
        confirm();
        assertEquals("Restored podcasts", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Show A", "Add New Podcast"), rows(main.findViewById(R.id.listPodcasts)));
    }

    @Test
    public void dumpDatabase() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new DatabaseHelper(main).addNewPodcast(new Podcast("http://a/feed", "Show A"));
        // On a device the app's data lies at <data directory>/data/<package>
        File link = new File(Environment.getDataDirectory(), "data/com.ixvino.litecast");
        // The link makes the data-directory path that the dump builds lead to the app's real data
        // folder.
        link.getParentFile().mkdirs();
        // createSymbolicLink fails if the path already exists, so any earlier link is removed
        // first.
        Files.deleteIfExists(link.toPath());
        Files.createSymbolicLink(link.toPath(), main.getDataDir().toPath());

        shadowOf(main).clickMenuItem(R.id.menuDumpDb);
        // The dumped file must match the database file byte for byte.
        assertArrayEquals(Files.readAllBytes(main.getDatabasePath("litecast.db").toPath()),
                Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "litecast.db").toPath()));
    }

    @Test
    public void episodes() {
        ListView list = openEpisodes(base() + "/feeds/tech.xml");
        ItemActivity item = (ItemActivity) list.getContext();
        assertEquals("Tech Talk Weekly", ((TextView) item.findViewById(R.id.textTitle)).getText().toString());
        assertEquals(Arrays.asList("Unavailable", "Episode 3 Networks", "Episode 2 Compilers", "Episode 1 Hello"), rows(list));

        // Row 0 opens the item menu; its first choice opens the entry's link in a browser.
        shadowOf(list).performItemClick(0);
        assertEquals("Go to website", shadowOf(latestAlert()).getItems()[0]);
        shadowOf(latestAlert()).clickOnItem(0);
        Intent web = shadowOf(item).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(base() + "/sites/tech/live", web.getDataString());

        // An item without description or pubDate is listed, last
        assertEquals(Arrays.asList("Roses", "Tomatoes", "Unavailable"), rows(openEpisodes(base() + "/feeds/garden.xml")));
    }

    @Test
    public void downloadEpisode() throws Exception {
        ListView list = openEpisodes(base() + "/feeds/tech.xml");
        // Row 1 is Episode 3 Networks. Choosing the first item and confirming starts a background
        // download, and waitFor polls until the completion notification appears.
        shadowOf(list).performItemClick(1);
        chooseAndConfirm(0);
        waitFor(() -> notificationText().contains("LiteCast: download complete: Episode 3 Networks -> .activities.RecentsActivity"));

        File file = new File(podcastDir(), "Episode 3 Networks.mp3");
        // The saved file is tagged with the feed's title as artist and the file name as title, and
        // it is added to the recents table.
        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals("Tech Talk Weekly", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Episode 3 Networks.mp3", tag.getFirst(FieldKey.TITLE));
        assertEquals("Episode 3 Networks", new DatabaseHelper(app()).getRecents().get(0).name);
    }

    @Test
    public void shareEpisode() {
        ListView list = openEpisodes(base() + "/feeds/tech.xml");
        // Row 2 is Episode 2 Compilers. Item 1 of its menu shares the enclosure URL through a
        // chooser, which wraps the SEND intent in EXTRA_INTENT.
        shadowOf(list).performItemClick(2);
        shadowOf(latestAlert()).clickOnItem(1);
        Intent chooser = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(base() + "/media/tech2.mp3", send.getStringExtra(Intent.EXTRA_TEXT));

        // A long click shows the description as HTML in a WebView, the first child of the dialog's
        // content view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        WebView description = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("<p>All about compilers</p>", shadowOf(description).getLastLoadData().data);
    }

    private static SearchActivity search(int provider, String keywords) {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((Spinner) search.findViewById(R.id.ddlSearch)).setSelection(provider);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        EditText edit = search.findViewById(R.id.editKeywords);
        edit.setText(keywords);
        // The editor action starts the search, and waitFor then polls until the progress bar is
        // hidden.
        edit.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> search.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return search;
    }

    @Test
    public void searchWithEitherProvider() {
        // base() must run before SearchActivity is built, so that both search URLs point at the
        // local server.
        base();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.menuSearch);
        Intent searchIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), searchIntent.getComponent().getClassName());

        SearchActivity search = search(1, "tech talk");
        ListView results = search.findViewById(R.id.listResults);
        assertEquals(Arrays.asList("Tech Talk Weekly"), rows(results));
        shadowOf(results).performItemClick(0);
        assertEquals("Add podcast?", shadowOf(latestAlert()).getTitle());
        confirm();
        // Confirming adds the podcast and finishes the search activity with RESULT_FIRST_USER.
        waitFor(search::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(search).getResultCode());
        assertEquals("Podcast added", ShadowToast.getTextOfLatestToast());

        ((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).cancel(alarms().getNextScheduledAlarm().operation);
        // The alarm was cancelled just before, so finding an hourly one now shows that receiving
        // this result makes MainActivity schedule it again.
        shadowOf(main).receiveResult(searchIntent, Activity.RESULT_FIRST_USER, null);
        assertEquals(60 * 60000, alarms().getNextScheduledAlarm().getIntervalMs());
        // Pausing and resuming makes the main screen reload its list from the database.
        controller.pause().resume();
        assertEquals(Arrays.asList("Tech Talk Weekly", "Add New Podcast"), rows(main.findViewById(R.id.listPodcasts)));

        search = search(2, "garden");
        results = search.findViewById(R.id.listResults);
        assertEquals(Arrays.asList("Garden Hour"), rows(results));
        shadowOf(results).performItemClick(0);
        assertEquals("Go to site?", shadowOf(latestAlert()).getTitle());
        // Intents started earlier are cleared, so the next one read is the site intent that
        // confirming starts.
        shadowOf(search).clearNextStartedActivities();
        confirm();
        Intent site = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(base() + "/sites/garden", site.getDataString());

        // A search with no results shows the nothing-found text.
        search = search(2, "nothing like this");
        assertEquals(View.VISIBLE, search.findViewById(R.id.textNothing).getVisibility());
    }

    @Test
    public void settings() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // The interval spinner offers 11 choices, and position 0 is 5 minutes.
        assertEquals(11, ((Spinner) settings.findViewById(R.id.spinInterval)).getCount());
        ((Spinner) settings.findViewById(R.id.spinInterval)).setSelection(0);
        // idle delivers the selection callback, which shows the toast and schedules the alarm at 5
        // × 60000 = 300,000 ms.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Scheduling recurring downloads at 5 minute intervals", ShadowToast.getTextOfLatestToast());
        assertEquals(5 * 60000, alarms().getNextScheduledAlarm().getIntervalMs());
        ((CheckBox) settings.findViewById(R.id.checkUseMobile)).performClick();
        ((CheckBox) settings.findViewById(R.id.checkNotify)).performClick();

        // The quiet button opens two pickers in turn, the start time and then the end time. Both
        // show as two-digit 24-hour times, so 6:05 reads 06:05.
        settings.findViewById(R.id.btnQuiet).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(22, 15);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 5);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("22:15 to 06:05", ((TextView) settings.findViewById(R.id.txtQuietValue)).getText().toString());

        // A restart reads back what was saved
        Common.CheckIntervalPref = 6;
        // The static fields are changed first, so the values shown after resume have to come from
        // saved preferences, not from what is still in memory.
        Common.QuietEnabled = false;
        controller.pause().resume();
        assertEquals(0, ((Spinner) settings.findViewById(R.id.spinInterval)).getSelectedItemPosition());
        assertTrue(((CheckBox) settings.findViewById(R.id.checkUseMobile)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.checkNotify)).isChecked());
        assertEquals("22:15 to 06:05", ((TextView) settings.findViewById(R.id.txtQuietValue)).getText().toString());

        // While quiet hours are set, the button turns them off instead of opening a picker.
        settings.findViewById(R.id.btnQuiet).performClick();
        assertEquals("Disabled", ((TextView) settings.findViewById(R.id.txtQuietValue)).getText().toString());
        assertFalse(Common.QuietEnabled);
    }

    @Test
    public void recents() throws Exception {
        // Kept.mp3 is created on storage but Gone.mp3 is not, so only Kept is listed.
        podcastDir().mkdirs();
        File kept = new File(podcastDir(), "Kept.mp3");
        new FileOutputStream(kept).close();
        DatabaseHelper db = new DatabaseHelper(app());
        db.addNewRecent(kept.getPath());
        db.addNewRecent(new File(podcastDir(), "Gone.mp3").getPath());

        ActivityController<RecentsActivity> controller = Robolectric.buildActivity(RecentsActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.listRecents);
        // Rows show the file name without its extension in text1 and its folder in text2.
        assertEquals(Arrays.asList("Kept"), rows(list));
        assertEquals(podcastDir().getPath(), rowText(list, 0, android.R.id.text2));
        shadowOf(list).performItemClick(0);
        Intent play = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals(Uri.fromFile(kept), play.getData());

        // Destroying the activity empties the recents table.
        controller.pause().stop().destroy();
        assertTrue(db.getRecents().isEmpty());
    }

    @Test
    public void backgroundDownload() throws Exception {
        String feed = base() + "/feeds/tech.xml";
        new DatabaseHelper(app()).addNewPodcast(new Podcast(feed, "Tech Talk Weekly"));
        // Calls the receiver directly, as the alarm would, and it starts DownloadService.
        new TimerReceiver().onReceive(app(), new Intent());
        assertEquals(DownloadService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // runDownloadService reports a Wi-Fi connection and waits until the service stops itself,
        // by which point the feed's three episodes with files are on storage.
        DownloadService service = runDownloadService();
        assertEquals(Arrays.asList("Episode 1 Hello.mp3", "Episode 2 Compilers.mp3", "Episode 3 Networks.mp3"), downloadedFiles());
        assertEquals("Tech Talk Weekly", AudioFileIO.read(new File(podcastDir(), "Episode 1 Hello.mp3")).getTag().getFirst(FieldKey.ARTIST));
        // One download row is stored for each fetched episode, all under the feed's URL.
        assertEquals(3, new DatabaseHelper(app()).getDownloads(feed).size());
        assertTrue(notificationText().contains("LiteCast: New podcasts have been downloaded! -> .activities.RecentsActivity"));

        // Checks and downloads can take minutes: the wake lock is held until the service ends
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.onDestroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void databaseUpgrade() {
        File path = app().getDatabasePath("litecast.db");
        path.getParentFile().mkdirs();
        // Builds a version-4 database by hand, in which Downloads has Source, Name and Date and no
        // link column.
        android.database.sqlite.SQLiteDatabase v4 = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null);
        v4.execSQL("CREATE TABLE Downloads (Source TEXT NOT NULL, Name TEXT NOT NULL, Date INTEGER NOT NULL)");
        v4.execSQL("CREATE TABLE Podcasts (Source TEXT NOT NULL UNIQUE, Name TEXT NOT NULL UNIQUE, DisableFetch INTEGER, SkipDays INTEGER)");
        v4.execSQL("CREATE TABLE Recents (Name TEXT NOT NULL UNIQUE)");
        v4.execSQL("INSERT INTO Downloads VALUES ('http://a/feed', 'http://a/ep1.mp3', 42)");
        v4.execSQL("INSERT INTO Podcasts VALUES ('http://a/feed', 'Show A', 0, 127)");
        // The helper compares this stored version with its own when it opens the file.
        v4.setVersion(4);
        v4.close();

        // Opening the helper upgrades the file: the old Name value comes back as the download's
        // link, Date comes back as its date, and the podcast is kept.
        DatabaseHelper db = new DatabaseHelper(app());
        List<Download> downloads = db.getDownloads("http://a/feed");
        assertEquals(1, downloads.size());
        assertEquals("http://a/ep1.mp3", downloads.get(0).link);
        assertEquals(42, downloads.get(0).date);
        assertEquals("Show A", db.getPodcasts().get(0).name);
    }

    @Test
    public void beeUtils() throws Exception {
        // One JSON object holds a value of each type that BeeJson's getters read, including a long
        // beyond int range and a null.
        String json = "{\"name\":\"x\",\"on\":true,\"n\":7,\"big\":12345678901,\"d\":1.5,\"none\":null,\"o\":{\"k\":1}}";
        assertEquals("x", BeeJson.getString(json, "name"));
        assertEquals(Boolean.TRUE, BeeJson.getBoolean(json, "on"));
        assertEquals(Integer.valueOf(7), BeeJson.getInteger(json, "n"));
        // 12345678901 is larger than Integer.MAX_VALUE, 2147483647, so it is read with getLong.
        assertEquals(Long.valueOf(12345678901L), BeeJson.getLong(json, "big"));
        assertEquals(1.5, BeeJson.getDouble(json, "d"), 0);
        assertEquals("{\"k\":1}", BeeJson.getObject(json, "o").toString());
        // The expected string fixes the order a=1, c=2, b=3, which is neither the source order b,
        // a, c nor sorted by key.
        assertEquals("[a=1, c=2, b=3]", BeeJson.getUnnamedStringArray("{\"b\":\"3\",\"a\":\"1\",\"c\":\"2\"}").toString());

        File image = new File(app().getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A 1000 × 800 image decodes at 125 × 100, one eighth of each side.
        Bitmap decoded = BeeGraphics.decodeFile(image.getPath());
        assertEquals(125, decoded.getWidth());
        assertEquals(100, decoded.getHeight());

        ShadowSystemProperties.override(Common.LOG_PROP, "3");
        // The overridden property is read back as the Integer 3, not as the text "3".
        assertEquals(Integer.valueOf(3), BeeUtil.getIntSysProp(app(), Common.LOG_PROP, 0));
        ShadowSystemProperties.override("debug.flag", "true");
        assertEquals(Boolean.TRUE, BeeUtil.getBooleanSysProp(app(), "debug.flag", false));
    }
}
