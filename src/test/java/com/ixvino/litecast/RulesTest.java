/*
 * Checks the rules the download jobs and screens depend on: the weekday and enable filters of a
 * background run, the mobile-data setting, duplicate and old history, quiet hours across midnight,
 * the last interval turning off the alarm, backup restore, and the input checks of the add and
 * search screens. Each test builds its state through DatabaseHelper, Common or a Robolectric
 * activity. It then judges the result by the downloaded files, the stored rows, the scheduled
 * alarms or the latest toast.
 */
package com.ixvino.litecast;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixvino.beeutils.BeeGraphics;
import com.ixvino.beeutils.BeeJson;
import com.ixvino.litecast.activities.MainActivity;
import com.ixvino.litecast.activities.SearchActivity;
import com.ixvino.litecast.objects.Download;
import com.ixvino.litecast.objects.Podcast;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends AppTestBase {

    @Test
    public void backgroundRunSkipsDisabledPodcastsAndUncheckedDays() {
        // Calendar numbers Sunday 1 to Saturday 7, so (day + 5) % 7 puts Monday at bit 0 and
        // Sunday at bit 6; on a Wednesday (4) this gives (4 + 5) % 7 = 2, so today = 4.
        int today = 1 << ((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7);
        DatabaseHelper db = new DatabaseHelper(app());
        // The third argument is the fetch-disable flag and the fourth a day mask; only this feed
        // both is enabled and has today's bit set, so only its two episodes are expected.
        db.addNewPodcast(new Podcast(base() + "/feeds/garden.xml", "Garden Hour", 0, today));
        db.addNewPodcast(new Podcast(base() + "/feeds/tech.xml", "Tech Talk Weekly", 1, 0x7F));
        // The server resolves only the path, so "?again" serves the same file under a distinct
        // source; its mask holds every day except today, so it must be skipped.
        db.addNewPodcast(new Podcast(base() + "/feeds/tech.xml?again", "Tech Again", 0, 0x7F & ~today));

        runDownloadService();
        assertEquals(Arrays.asList("Roses.mp3", "Tomatoes.mp3"), downloadedFiles());
    }

    @Test
    public void backgroundRunUsesMobileDataOnlyWhenAllowed() {
        new DatabaseHelper(app()).addNewPodcast(new Podcast(base() + "/feeds/garden.xml", "Garden Hour"));
        runDownloadService(ConnectivityManager.TYPE_MOBILE);
        // On a mobile connection the run downloads nothing while the data setting is off.
        assertEquals(Arrays.asList(), downloadedFiles());

        Common.updateDataSetting(app(), true);
        runDownloadService(ConnectivityManager.TYPE_MOBILE);
        // Reset before the assertion so that a failing assertion does not leave mobile data
        // allowed.
        Common.updateDataSetting(app(), false);
        assertEquals(Arrays.asList("Roses.mp3", "Tomatoes.mp3"), downloadedFiles());
    }

    @Test
    public void secondBackgroundRunDownloadsNothingNewAndOldHistoryIsTrimmed() {
        String feed = base() + "/feeds/garden.xml";
        DatabaseHelper db = new DatabaseHelper(app());
        db.addNewPodcast(new Podcast(feed, "Garden Hour"));
        // One day past MAX_HISTORY_AGE, so the entry is too old whatever that limit is.
        long old = System.currentTimeMillis() - DatabaseHelper.MAX_HISTORY_AGE - 86400000L;
        db.addNewDownload(new Download("http://old/feed", "ep.mp3", old, "Ep.mp3", "http://old/ep.mp3"), "/old/Ep.mp3");

        runDownloadService();
        assertEquals(2, downloadedFiles().size());
        // Deleting the files means any episode fetched again by the second run would show up in
        // downloadedFiles.
        for (File f : podcastDir().listFiles())
            assertTrue(f.delete());
        runDownloadService();

        assertEquals(Arrays.asList(), downloadedFiles());
        // The history still holds exactly the two rows from the first run, with no duplicates,
        // while the old feed's entry has been removed.
        assertEquals(2, db.getDownloads(feed).size());
        assertTrue(db.getDownloads("http://old/feed").isEmpty());
    }

    @Test
    public void quietHoursSpanningMidnightHoldOnBothSides() {
        TimeZone saved = TimeZone.getDefault();
        Common.QuietEnabled = true;
        Common.QuietStartHour = 22;
        Common.QuietStartMinute = 0;
        Common.QuietEndHour = 6;
        Common.QuietEndMinute = 0;
        try {
            // Local time is set through the zone: 23:xx, 02:xx and 12:xx today
            for (int hour : new int[] { 23, 2, 12 }) {
                // Picks the whole-hour offset that turns the current UTC hour into the wanted
                // local hour, kept within -12..+11 by floorMod; at 15 UTC for hour 2, floorMod(2 -
                // 15 + 12, 24) - 12 = 11, giving "GMT+11:00".
                int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 12, 24) - 12;
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
                // 23:xx and 02:xx lie inside the 22:00 to 06:00 window on either side of midnight,
                // while 12:xx does not.
                assertEquals("at " + hour, hour != 12, Common.isQuietPeriod());
            }
        } finally {
            TimeZone.setDefault(saved);
            Common.QuietEnabled = false;
        }
    }

    @Test
    public void lastIntervalDisablesRecurringDownloads() {
        Common.getSettings(app());
        Common.setSchedule(app(), false);
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // A non-recurring schedule must first leave at least one alarm, so the later empty check
        // proves a cancellation.
        assertFalse(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

        Common.updateIntervalSetting(app(), 10);
        // Per the test's name, 10 is the last interval; choosing it shows this toast and removes
        // every scheduled alarm.
        assertEquals("Disabling recurring downloads", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void restoreTakesLinesOfTwoAndFourFields() throws Exception {
        try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "podcasts.bak"))) {
            // Fields are split on '~'; the one-field "broken" line must be ignored, which the
            // count of 2 confirms.
            writer.write("Two~http://two/feed\nFour~http://four/feed~1~5\nbroken\n");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menuRestore);
        confirm();

        List<Podcast> podcasts = new DatabaseHelper(app()).getPodcasts();
        assertEquals(2, podcasts.size());
        assertEquals("http://two/feed", podcasts.get(0).source);
        assertEquals(0, podcasts.get(0).disableFetch);
        // A two-field line takes the defaults: fetching enabled and all seven day bits set.
        assertEquals(0x7F, podcasts.get(0).skipDays);
        assertEquals(1, podcasts.get(1).disableFetch);
        assertEquals(5, podcasts.get(1).skipDays);
    }

    @Test
    public void addDialogRefusesBlankUrlErrorPagesAndDuplicates() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A blank URL keeps the dialog open rather than closing it.
        assertTrue(submitUrl(main, "   ").isShowing());
        assertEquals("Please enter a valid URL", ShadowToast.getTextOfLatestToast());

        // In turn: an HTML page, a feed the server answers with 404, a valid feed, and that same
        // feed again; only the third may be stored.
        for (String url : new String[] { "/error.html", "/feeds/missing.xml", "/feeds/garden.xml", "/feeds/garden.xml" })
            submitUrl(main, base() + url);
        // The duplicate was submitted last, so its refusal is the latest toast.
        assertEquals("Unable to add podcast", ShadowToast.getTextOfLatestToast());
        List<Podcast> podcasts = new DatabaseHelper(app()).getPodcasts();
        assertEquals(1, podcasts.size());
        assertEquals("Garden Hour", podcasts.get(0).name);
    }

    @Test
    public void searchNeedsAProviderAndKeywords() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText edit = search.findViewById(R.id.editKeywords);
        edit.setText("tech");
        edit.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Keywords alone are refused while no provider is selected.
        assertEquals("Please select a search provider", ShadowToast.getTextOfLatestToast());

        ((Spinner) search.findViewById(R.id.ddlSearch)).setSelection(1);
        // Runs the pending main-looper work so the new selection is applied before the next
        // search.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Whitespace-only keywords count as no search term.
        edit.setText(" ");
        edit.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("Please enter at least one search term", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beeJsonAnswersNullForMissingOrNullAndThrowsOnWrongType() throws Exception {
        String json = "{\"none\":null,\"word\":\"abc\"}";
        assertNull(BeeJson.getString(json, "none"));
        assertNull(BeeJson.getInteger(json, "missing"));
        try {
            BeeJson.getInteger(json, "word");
            fail("a string read as an integer");
        } catch (JSONException expected) {
        }
        // Decoding a file that does not exist gives null rather than throwing.
        assertNull(BeeGraphics.decodeFile(new File(app().getCacheDir(), "missing.png").getPath()));
    }
}
