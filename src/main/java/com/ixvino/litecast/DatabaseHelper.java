/*
 * Stores the app's podcast subscriptions, the download history per feed and a list of recently
 * downloaded files in one SQLite database with three tables: Podcasts, Downloads and Recents. Each
 * public operation opens the database itself through getWritableDatabase or the private query
 * helper, does its work, and then calls close(), which closes the shared mDB handle and resets it
 * to null. Because of that, a later call always reopens the database, and callers need no setup
 * beyond the constructor. Reads turn cursor rows into Podcast or Download objects, and writes
 * report failures only through the log and never through exceptions. A static backup routine
 * copies the raw database file to external storage.
 */
package com.ixvino.litecast;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Environment;

import com.ixvino.beeutils.BeeLog;
import com.ixvino.litecast.objects.Download;
import com.ixvino.litecast.objects.Podcast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade, which only knows how to migrate
     * from version 4 to version 5.
     */
    private static final int DB_VERSION = 5;
    private static final String DB_NAME = "litecast.db";
    private static final String TAG = "LC-DbHelper";

    //keep history of download entries for 9 months back
    static final long MAX_HISTORY_AGE = 1000L * 60 * 60 * 24 * 30 * 9;

    /**
     * Holds the handle shared by the query helper and the write methods. It is null between
     * operations because close() resets it.
     */
    private SQLiteDatabase mDB;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Creates database tables
     * {@inheritDoc}
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        BeeLog.i1(TAG, "onCreate called");
        // The handle is stored so that later calls on this instance can use it while the helper is
        // still open.
        mDB = db;
        mDB.execSQL("CREATE TABLE Downloads (Source TEXT NOT NULL, Link TEXT NOT NULL, Name TEXT NOT NULL, Date INTEGER NOT NULL)");
        // The UNIQUE constraints on Source and Name make a second podcast with either value
        // already present fail on insert.
        mDB.execSQL("CREATE TABLE Podcasts (Source TEXT NOT NULL UNIQUE, Name TEXT NOT NULL UNIQUE, DisableFetch INTEGER, SkipDays INTEGER)");
        // Name is UNIQUE, so recording the same file path twice makes insert return -1 and log an
        // error.
        mDB.execSQL("CREATE TABLE Recents (Name TEXT NOT NULL UNIQUE)");
    }

    /**
     * Manages upgrades of database between existing versions
     * @param db    Database
     * @param oldVersion    Old db version
     * @param newVersion    New db version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BeeLog.i1(TAG, "onUpgrade called, oldVersion: " + oldVersion + ", newVersion: " + newVersion);
        // This must be set before query() is called below, so that query() reuses the database
        // being upgraded rather than asking the helper for another one during the upgrade.
        mDB = db;
        //upgrade from 4 to 5 --> need to convert Download items to include a link
        if (oldVersion == 4 && newVersion == 5) {
            // The empty default lets existing rows satisfy the NOT NULL constraint until each one
            // is filled in by the loop below.
            mDB.execSQL("ALTER TABLE Downloads ADD COLUMN Link TEXT NOT NULL DEFAULT ''");
            Cursor c;
            //replace all existing store items with new items filled with details
            ArrayList<Download> storeItems = new ArrayList<>();
            try {
                // All rows are read into memory first, and the updates start only after the cursor
                // is closed.
                c = query("Downloads", null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            String source = c.getString(c.getColumnIndexOrThrow("Source"));
                            String name = c.getString(c.getColumnIndexOrThrow("Name"));
                            long date = c.getLong(c.getColumnIndexOrThrow("Date"));
                            storeItems.add(new Download(source, name, date, null, name)); //use name as link for switch
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            } catch (Exception e) {
                BeeLog.e1(TAG, "Exception retrieving downloads from DB:", e);
            }
            //update the Link column for each item
            for (Download item : storeItems) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("Link", item.link);
                    // Source plus Name picks out the original row, so each stored row gets its own
                    // name copied into Link.
                    int result = mDB.update("Downloads", cv, "Source=? AND Name=?", new String[] { item.source, item.name });
                    if (result < 0)
                        BeeLog.e1(TAG, "Error: unable to update download: " + item.name + " in DB!");
                } catch (Exception e) {
                    BeeLog.e1(TAG, "Exception adding podcast: ", e);
                }
            }
        }
    }

    /**
     * Closes database
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // Only a handle that is still open is closed. The reset to null then makes query() fetch a
        // fresh readable database on the next read.
        if (mDB != null && mDB.isOpen())
            mDB.close();
        mDB = null;
        super.close();
    }

    /**
     * Clears out existing podcasts and adds given podcasts as defaults
     * @param defaultPodcasts List of default podcasts to add
     */
    public void populatePodcasts(ArrayList<String> defaultPodcasts) {
        BeeLog.i1(TAG, "Starting populate podcasts");
        // The delete and all inserts below run on this one handle, and the handle is closed when
        // the loop ends.
        mDB = getWritableDatabase();
        //delete existing podcasts
        mDB.delete("Podcasts", null, null);
        //add replacements
        for (String p: defaultPodcasts) {
            String[] parts = p.split("~");
            if (parts.length < 2)
                continue;
            ContentValues values = new ContentValues();
            values.put("Name", parts[0]);
            values.put("Source", parts[1]);
            if (parts.length >= 3)
                values.put("DisableFetch", parts[2]);
            // Without a fourth part the podcast is fetched every day, as a new podcast is.
            values.put("SkipDays", parts.length >= 4 ? parts[3] : "127");
            // The return value is ignored, so a duplicate Name or Source among the defaults is
            // dropped and nothing is logged.
            mDB.insert("Podcasts", null, values);
        }
        //close db
        close();
        BeeLog.i1(TAG, "Finished populate podcasts");
    }

    /**
     * Writes a history row for the fetched item and then records the saved file path in Recents.
     * The two inserts are independent: a failure in the first is only logged, and the second still
     * runs.
     */
    void addNewDownload(Download fetchedPodcastItem, String downloadedFile) {
        try {
            mDB = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("Link", fetchedPodcastItem.link);
            cv.put("Name", fetchedPodcastItem.link);
            cv.put("Source", fetchedPodcastItem.source);
            cv.put("Date", fetchedPodcastItem.date);
            long result = mDB.insert("Downloads", null, cv);
            if (result < 0)
                BeeLog.e1(TAG, "Error: unable to add download: " + fetchedPodcastItem.name + " to DB!");
            //add to recents in separate table
            cv.clear();
            cv.put("Name", downloadedFile);
            result = mDB.insert("Recents", null, cv);
            if (result < 0)
                BeeLog.e1(TAG, "Error: unable to add recent: " + downloadedFile + " to DB!");
        } catch (Exception e) {
            BeeLog.e1(TAG, "Exception adding download or recent: ", e);
        }
        close();
    }

    /**
     * Records only the file path in Recents, without touching the download history.
     */
    public void addNewRecent(String downloadedFile) {
        try {
            mDB = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("Name", downloadedFile);
            long result = mDB.insert("Recents", null, cv);
            if (result < 0)
                BeeLog.e1(TAG, "Error: unable to add recent: " + downloadedFile + " to DB!");
        } catch (Exception e) {
            BeeLog.e1(TAG, "Exception adding recent: ", e);
        }
        close();
    }

    /**
     * Returns true only when the insert produced a row. A duplicate source or name, or any
     * exception, gives false.
     */
    public boolean addNewPodcast(Podcast podcast) {
        boolean result = false;
        try {
            mDB = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("Source", podcast.source);
            cv.put("Name", podcast.name);
            cv.put("DisableFetch", podcast.disableFetch);
            cv.put("SkipDays", podcast.skipDays);
            long insertResult = mDB.insert("Podcasts", null, cv);
            if (insertResult < 0) {
                BeeLog.e1(TAG, "Error: unable to add podcast: " + podcast.name + " to DB!");
            } else
                result = true;
        } catch (Exception e) {
            BeeLog.e1(TAG, "Exception adding podcast: ", e);
        }
        close();
        return result;
    }

    public void setPodcastDisableFetch(Podcast podcast) {
        try {
            mDB = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("DisableFetch", podcast.disableFetch);
            // Rows are matched on Source alone, which is unique in the table, so at most one
            // podcast changes.
            int result = mDB.update("Podcasts", cv, "Source=?", new String[] { podcast.source });
            if (result < 0)
                BeeLog.w3(TAG, "Warning: unable to update podcast: " + podcast.source);
        } catch (Exception e) {
            BeeLog.e1(TAG, "Exception adding podcast: ", e);
        }
        close();
    }

    public void setPodcastSkipDays(Podcast podcast) {
        try {
            mDB = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("SkipDays", podcast.skipDays);
            // As with DisableFetch, the podcast is found by its Source, and a Source with no row
            // changes nothing.
            int result = mDB.update("Podcasts", cv, "Source=?", new String[]{ podcast.source });
            if (result < 0)
                BeeLog.w3(TAG, "Warning: unable to update podcast: " + podcast.source);
            else
                BeeLog.i1(TAG, "Updated skip days value for: " + podcast.name + " to: " + podcast.skipDays);
        } catch (Exception e) {
            BeeLog.e1(TAG, "Exception adding podcast: ", e);
        }
        close();
    }

    /**
     * Delete download history earlier than MAX_HISTORY_AGE
     */
    void cleanDownloads() {
        // Rows whose Date is older than 270 days before now are removed. For example, a row dated
        // 271 days ago is deleted, and one dated 269 days ago is kept.
        long maxHistory = System.currentTimeMillis() - MAX_HISTORY_AGE;
        try {
            mDB = getWritableDatabase();
            // The cutoff is passed as a bound string argument and compared with the INTEGER Date
            // column.
            int result = mDB.delete("Downloads", "Date<?", new String[] { ""+maxHistory });
            if (result <= 0)
                BeeLog.w1(TAG, "Warning: nothing to clean from DB older than: " + new Date(maxHistory));
            else
                BeeLog.i1(TAG, "Cleaned " + result + " entries from downloads table, older than: " + new Date(maxHistory));
        } catch (Exception e) {
            BeeLog.e1(TAG, "Exception trimming database: ", e);
        }
        close();
    }

    public void cleanRecents() {
        try {
            mDB = getWritableDatabase();
            // Empties the whole table, so a table that was already empty is reported in the log as
            // an error.
            int result = mDB.delete("Recents", null, null);
            if (result <= 0)
                BeeLog.e1(TAG, "Error: unable to delete from Recents");
        } catch (Exception e) {
            BeeLog.e1(TAG, "Exception deleting from Recents: ", e);
        }
        close();
    }

    public void removePodcastByName(String podcastName) {
        // A null or empty name returns early, before the database is opened.
        if (podcastName == null || podcastName.isEmpty())
            return;
        try {
            mDB = getWritableDatabase();
            // Name is unique, so at most one row matches.
            int result = mDB.delete("Podcasts", "Name=?", new String[]{ podcastName });
            if (result <= 0)
                BeeLog.w1(TAG, "Warning: cannot remove podcast: " + podcastName + " from DB!");
        } catch (Exception e) {
            BeeLog.e1(TAG, "Exception removing podcast: ", e);
        }
        close();
    }

    /**
     * Returns the history for one feed. Each Download carries the given source, the stored date
     * and the stored link, and its name is left null. If there are no rows or an exception occurs,
     * the list is empty.
     */
    ArrayList<Download> getDownloads(String source) {
        ArrayList<Download> result = new ArrayList<>();
        Cursor c;
        try {
            c = query("Downloads", "Source=?", new String[] { source });
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String link = c.getString(c.getColumnIndexOrThrow("Link"));
                        long date = c.getLong(c.getColumnIndexOrThrow("Date"));
                        result.add(new Download(source, null, date, null, link));
                    } while (c.moveToNext());
                }
                c.close();
            }
        } catch (Exception e) {
            BeeLog.e1(TAG, "Exception retrieving downloads from DB:", e);
        }
        close();
        return result;
    }

    public ArrayList<Podcast> getPodcasts() {
        ArrayList<Podcast> result = new ArrayList<>();
        Cursor c;
        try {
            c = query("Podcasts", null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String source = c.getString(c.getColumnIndexOrThrow("Source"));
                        String name = c.getString(c.getColumnIndexOrThrow("Name"));
                        // A missing column gives 0 instead of an exception, unlike
                        // getColumnIndexOrThrow.
                        int disableFetch = c.getColumnIndex("DisableFetch") > -1 ? c.getInt(c.getColumnIndex("DisableFetch")) : 0;
                        int skipDays = c.getColumnIndex("SkipDays") > -1 ? c.getInt(c.getColumnIndex("SkipDays")) : 0;
                        result.add(new Podcast(source, name, disableFetch, skipDays));
                    } while (c.moveToNext());
                }
                c.close();
            }
        } catch (Exception e) {
            BeeLog.e1(TAG, "Exception retrieving podcasts from DB:", e);
        }
        close();
        return result;
    }

    /**
     * Returns recent downloads whose files still exist on disk. Entries for missing files are
     * skipped but remain in the table.
     */
    public ArrayList<Download> getRecents() {
        Download d;
        ArrayList<Download> result = new ArrayList<>();
        Cursor c;
        try {
            c = query("Recents", null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String fullName = c.getString(c.getColumnIndexOrThrow("Name"));
                        File f = new File(fullName);
                        if (f.exists()) {
                            // Removes the last four characters of the file name, so
                            // "/x/show/ep1.mp3" gives the name "ep1" with source "/x/show". A file
                            // name shorter than four characters throws, and the exception handler
                            // then ends the loop.
                            String shortName = f.getName().substring(0, f.getName().length() - 4);
                            d = new Download(f.getParent(), shortName, 0L, null, null);
                            result.add(d);
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }
        } catch (Exception e) {
            BeeLog.e1(TAG, "Exception retrieving recents from DB:", e);
        }
        close();
        return result;
    }

    /**
     * Queries given database for items and returns a cursor
     * @param table Table to query
     * @param selection Selection test statement (WHERE)
     * @param selectionArgs Actual arguments to embed into the selection
     * @return A cursor with results if any
     */
    private Cursor query(String table, String selection, String[] selectionArgs) {
        Cursor c;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);
        // A handle that is already set is reused, for example the one passed to onUpgrade.
        // Otherwise a readable database is opened, and the caller's close() releases it.
        if (mDB == null)
            mDB = getReadableDatabase();
        c = queryBuilder.query(mDB, null, selection, selectionArgs, null, null, null);
        // A null or closed cursor becomes null, and every caller checks for null before reading
        // rows.
        if (c == null || c.isClosed()) {
            return null;
        } else
            return c;
    }

    /**
     * Dumps the current sqlite database to sd card for backup
     */
    @SuppressWarnings("WeakerAccess")
    @SuppressLint("SdCardPath")
    public static void backupDb() {
        try {
            //export database
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            // Nothing is done when external storage is not writable. The app's own database file
            // is located through the data directory and the package path.
            if (sd.canWrite()) {
                String currentDBPath = "/data/com.ixvino.litecast/databases/" + DB_NAME;
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, DB_NAME);
                // Any earlier dump is deleted first. If that fails, the error is logged and the
                // copy still runs.
                if (backupDB.exists()) {
                    if (!backupDB.delete())
                        BeeLog.e1(TAG, "Error: unable delete existing database dump file!");
                }
                if (currentDB.exists()) {
                    copy(currentDB, backupDB);
                }
            }
        } catch (IOException e) {
            BeeLog.e1(TAG, "Exception during database dump:", e);
        }
    }

    /**
     * Copies source file into a destination, using file channels
     * @param source Source to copy from
     * @param destination   Destination to copy to
     * @throws IOException  Exception
     */
    private static void copy(File source, File destination) throws IOException {
        // Try-with-resources closes both channels, even if the transfer throws.
        try(
                FileChannel src = new FileInputStream(source).getChannel();
                FileChannel dst = new FileOutputStream(destination).getChannel()
        ) {
            // Copies the whole source, from position 0 for src.size() bytes, into the destination
            // file, which FileOutputStream has created or truncated.
            dst.transferFrom(src, 0, src.size());
        }
    }

}
