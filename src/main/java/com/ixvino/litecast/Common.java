/*
 * Keeps the app's download and quiet-hours settings in static fields backed by a private
 * SharedPreferences file, and turns the interval setting into a repeating alarm aimed at
 * TimerReceiver. getSettings fills every field from storage, each update method writes its fields
 * both in memory and to storage, and only the interval update also reschedules. CheckIntervalCalc
 * stays 0 until getSettings or updateIntervalSetting runs, so one of them must precede setSchedule
 * for the stored interval to be used. The class also parses XML strings, tidies titles, fills
 * empty ID3 artist and title fields, and tests whether the current time falls in the quiet period.
 */
package com.ixvino.litecast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.Html;

import com.ixvino.beeutils.BeeLog;
import com.ixvino.beeutils.BeeToast;
import com.ixvino.litecast.receivers.TimerReceiver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.w3c.dom.Document;

public class Common
{
    private static final String TAG        = "LC-Common";
    public  static final String LOG_PROP   = "debug.logging.ixvino.litecast";

    private static final String PREFS_FILE = "com.ixvino.litecast.appSettings";

    /**
     * Alarm period in milliseconds, derived from CheckIntervalPref by calcIntervalInMs, where -1
     * means recurring downloads are turned off.
     */
    private static long    CheckIntervalCalc;
    /**
     * An index from 0 to 9 into the calcIntervalInMs table, not a count of minutes; the default of
     * 6 means 60 minutes.
     */
    public  static int     CheckIntervalPref;
    public  static boolean UseMobileData;
    public  static boolean NotifyNew;
    /**
     * The quiet window is held as the hour and minute of a daily start and end, which
     * isQuietPeriod applies to today's date.
     */
    public static boolean QuietEnabled;
    public static int     QuietStartHour;
    public static int     QuietStartMinute;
    public static int     QuietEndHour;
    public static int     QuietEndMinute;

    /**
     * Parses an XML string into a DOM Document from its UTF-8 bytes. Any failure, including a null
     * argument or malformed XML, is caught and yields null.
     */
    public static Document buildDocument(String p_strXml)
    {
        Document refRet = null;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities where the parser supports switching them off
            try
            {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException ignored)
            {
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(p_strXml.getBytes(StandardCharsets.UTF_8));
            DocumentBuilder builder = factory.newDocumentBuilder();
            refRet = builder.parse(stream);
        }
        catch (Exception e)
        {
            BeeLog.e1(TAG, "buildDocument exception:", e);
        }
        return refRet;
    }

    public static void getSettings(Context p_Context)
    {
        SharedPreferences prefs = p_Context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        // Defaults apply only when a key was never saved. The quiet defaults, 12:30 to 06:30, form
        // a window that crosses midnight, though quiet mode itself is off by default.
        CheckIntervalPref = prefs.getInt("interval", 6);
        UseMobileData = prefs.getBoolean("use_mobile", false);
        NotifyNew = prefs.getBoolean("notify_new", true);
        QuietEnabled = prefs.getBoolean("quiet_enabled", false);
        QuietStartHour = prefs.getInt("quiet_start_hour", 12);
        QuietStartMinute = prefs.getInt("quiet_start_minute", 30);
        QuietEndHour = prefs.getInt("quiet_end_hour", 6);
        QuietEndMinute = prefs.getInt("quiet_end_minute", 30);

        // setSchedule reads only CheckIntervalCalc, never the index, so the milliseconds must be
        // recomputed whenever the index is loaded.
        CheckIntervalCalc = calcIntervalInMs(CheckIntervalPref);
    }

    public static void updateIntervalSetting(Context p_Context, int p_iValue)
    {
        CheckIntervalPref  = p_iValue;
        // apply() writes to disk in the background, but the static field already holds the new
        // value for callers in this process.
        p_Context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putInt("interval", CheckIntervalPref).apply();
        // This must happen before setSchedule, which reads the value, and the toast shown there
        // reports the new interval.
        CheckIntervalCalc = calcIntervalInMs(CheckIntervalPref);

        setSchedule(p_Context, true);

        BeeLog.i1(TAG, "Updated \"download frequency\" setting to: " + p_iValue);
    }

    /**
     * Changes only the stored flag; nothing is rescheduled.
     */
    public static void updateDataSetting(Context p_Context, boolean p_bValue)
    {
        UseMobileData = p_bValue;
        p_Context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putBoolean("use_mobile", UseMobileData).apply();

        BeeLog.i1(TAG, "Updated \"use mobile data\" setting to: " + p_bValue);
    }

    public static void updateNotifySetting(Context p_Context, boolean p_bValue)
    {
        NotifyNew = p_bValue;
        p_Context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putBoolean("notify_new", NotifyNew).apply();

        BeeLog.i1(TAG, "Updated \"notify new\" setting to: " + p_bValue);
    }

    /**
     * Stores the values as given with no range check, and all five keys go through one editor so a
     * single apply saves them together.
     */
    public static void updateQuietSetting(Context p_Context, boolean p_bEnabled, int p_iStartHour, int p_iStartMinute, int p_iEndHour, int p_iEndMinute)
    {
        QuietEnabled     = p_bEnabled;
        QuietStartHour   = p_iStartHour;
        QuietStartMinute = p_iStartMinute;
        QuietEndHour     = p_iEndHour;
        QuietEndMinute   = p_iEndMinute;

        SharedPreferences.Editor editor = p_Context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
                       editor.putBoolean("quiet_enabled", QuietEnabled);
                       editor.putInt("quiet_start_hour", QuietStartHour);
                       editor.putInt("quiet_start_minute", QuietStartMinute);
                       editor.putInt("quiet_end_hour", QuietEndHour);
                       editor.putInt("quiet_end_minute", QuietEndMinute).apply();
    }

    public static void setSchedule(Context p_Context, boolean p_bShowToast)
    {
        Intent          receiverIntent = new Intent(p_Context, TimerReceiver.class);
        // Built from the same intent and request code on every call, so cancel matches the alarm
        // set by an earlier call, and a new setInexactRepeating replaces that alarm instead of
        // adding a second one.
        PendingIntent   receiverPendingIntent = PendingIntent.getBroadcast(p_Context, 0, receiverIntent, 0);
        AlarmManager    alarmManager = (AlarmManager) p_Context.getSystemService(Context.ALARM_SERVICE);

        // A negative value means the index had no entry in calcIntervalInMs.
        if (CheckIntervalCalc < 0)
        {
            if (p_bShowToast)
            {
                BeeToast.showCenteredToastLong(p_Context, "Disabling recurring downloads");
            }

            alarmManager.cancel(receiverPendingIntent);
        }
        else
        {
            if (p_bShowToast)
            {
                // Minutes come from integer division, so 5,400,000 ms / 60000 shows 90.
                BeeToast.showCenteredToastLong(p_Context, "Scheduling recurring downloads at " + (CheckIntervalCalc / 60000) + " minute intervals");
            }

            BeeLog.i1(TAG, "Scheduling recurring downloads, next inexact timer event in 1 second...");

            // The first delivery comes about one second from now on the boot-relative clock and
            // wakes the device, then repeats roughly every CheckIntervalCalc ms. Because the alarm
            // is inexact, the system may shift deliveries.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 1000,
                    CheckIntervalCalc,
                    receiverPendingIntent);
        }
    }

    /**
     * Replaces '/' with '_' and drops ':' in the raw text, then decodes the result as HTML, so
     * "A/B: Tom &amp; Jerry" becomes "A_B Tom & Jerry". A null input gives null.
     */
    public static String getTitle(String p_strTitle)
    {
        if (p_strTitle == null)
        {
            return null;
        }

        return Html.fromHtml(p_strTitle
                .replace('/', '_')
                .replace(":", ""))
                .toString();
    }

    /**
     * Fills artist and title only where the tag lacks the field or its first value is empty, so
     * non-empty existing values are kept. A tag is created if the file has none, and commit writes
     * the changes back to the file. Any exception is caught and not rethrown.
     */
    public static void updateID3Tag(File p_fileID3Tag, String p_strArtist, String p_strTitle)
    {
        try
        {
            BeeLog.i1(TAG, "Updating ID3 tag");

            TagOptionSingleton.getInstance().setAndroid(true);

            AudioFile f = AudioFileIO.read(p_fileID3Tag);
            Tag tag = f.getTagOrCreateAndSetDefault();

            if (!tag.hasField(FieldKey.ARTIST))
            {
                tag.addField(FieldKey.ARTIST, p_strArtist);
            }
            else
            {
                String strExistingArtist = tag.getFirst(FieldKey.ARTIST);
                if (strExistingArtist == null || strExistingArtist.isEmpty())
                {
                    tag.setField(FieldKey.ARTIST, p_strArtist);
                }
            }

            if (!tag.hasField(FieldKey.TITLE))
            {
                tag.addField(FieldKey.TITLE, p_strTitle);
            }
            else
            {
                String strExistingTitle = tag.getFirst(FieldKey.TITLE);
                if (strExistingTitle == null || strExistingTitle.isEmpty())
                {
                    tag.setField(FieldKey.TITLE, p_strTitle);
                }
            }

            f.commit();
        }
        catch (Exception e)
        {
            BeeLog.e1(TAG, "Exception during ID3 tag update:", e);
        }
    }

    /**
     * Builds today's start and end times from the stored hour and minute, keeping the current
     * seconds, and compares the current time with strict before/after checks. As a result, the
     * exact boundary instants count as outside the quiet period.
     */
    static boolean isQuietPeriod()
    {
        if (!QuietEnabled)
        {
            return false;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, QuietStartHour);
        calendar.set(Calendar.MINUTE, QuietStartMinute);
        Date dtQuietStart = calendar.getTime();

        BeeLog.i1(TAG, "Quiet period start: " + dtQuietStart);

        calendar.set(Calendar.HOUR_OF_DAY, QuietEndHour);
        calendar.set(Calendar.MINUTE, QuietEndMinute);
        Date dtQuietEnd = calendar.getTime();

        BeeLog.i1(TAG, "Quiet period end: " + dtQuietEnd);

        Date d = Calendar.getInstance().getTime();

        BeeLog.i1(TAG, "Current time: " + d);

        // Quiet period spans midnight: for example, 22:30 to 06:30 holds after today's 22:30 and
        // before today's 06:30.
        if (dtQuietStart.after(dtQuietEnd))
        {
            return d.after(dtQuietStart) || d.before(dtQuietEnd);
        }

        // For a same-day window such as 01:00 to 05:00, 03:00 is quiet and 06:00 is not. When
        // start and end are equal, execution reaches this test and always returns false.
        if (d.after(dtQuietStart) && d.before(dtQuietEnd))
        {
            return true;
        }

        return false;
    }

    /**
     * Maps the stored index to minutes times 60000, so index 7 gives 90 minutes, or 5,400,000 ms.
     * Any index outside 0 to 9 gives -1, which setSchedule treats as off.
     */
    private static long calcIntervalInMs(int p_iInterval)
    {
        switch (p_iInterval)
        {
            case 0:
                return 5 * 60000;
            case 1:
                return 10 * 60000;
            case 2:
                return 15 * 60000;
            case 3:
                return 20 * 60000;
            case 4:
                return 30 * 60000;
            case 5:
                return 45 * 60000;
            case 6:
                return 60 * 60000;
            case 7:
                return 90 * 60000;
            case 8:
                return 120 * 60000;
            case 9:
                return 180 * 60000;
        }

        return -1;
    }
}
