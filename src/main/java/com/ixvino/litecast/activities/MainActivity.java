/*
 * Main screen listing subscribed podcasts from the database, with a trailing "Add New Podcast" row
 * that opens a dialog for a feed URL. A submitted URL goes to an AsyncTask that downloads the feed
 * on a background thread, takes the document's first title element as the name and stores the
 * podcast. Then, on the UI thread, the task inserts the podcast into the shared list just before
 * the add row. Long-pressing a podcast enables or disables fetching, removes it, or edits its
 * skip-day bitmask. The options menu backs up or restores podcasts through a text file in external
 * storage, opens search or settings, or dumps the database.
 */
package com.ixvino.litecast.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixvino.beeutils.BeeLog;
import com.ixvino.beeutils.BeeToast;
import com.ixvino.beeutils.BeeUtil;
import com.ixvino.litecast.Common;
import com.ixvino.litecast.DatabaseHelper;
import com.ixvino.litecast.R;
import com.ixvino.litecast.adapters.PodcastAdapter;
import com.ixvino.litecast.objects.Podcast;

import org.w3c.dom.Document;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends Activity {
    private static final String TAG = "LC-MainActivity";

    /**
     * Podcasts shown in the list, ending in a sentinel row with a null source; the click handlers
     * treat the last index as that row. Rebuilt from the database by populateListView and edited
     * in place by the dialogs and the fetch task.
     */
    private ArrayList<Podcast> mPodcasts;
    /**
     * Replaced each time populateListView runs; every in-place edit to mPodcasts is followed by
     * notifyDataSetChanged on this adapter so the list redraws.
     */
    private PodcastAdapter mAdapter;

    /**
     * Opened in onCreate and closed in onDestroy; shared by the menu, the dialogs and the
     * background fetch.
     */
    private DatabaseHelper mDbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_main);

        // Read the system property to check if we are in debug mode or not.
        BeeLog.setPrefs(null, BeeUtil.getIntSysProp(this, Common.LOG_PROP, 0));
        Common.getSettings(this);
        Common.setSchedule(this, false);

        mDbHelper = new DatabaseHelper(this);

        // Write access to external storage is requested at start for the podcasts.bak backup file;
        // the answer is not awaited, and request code 0 is not checked anywhere in this class.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    0);
        }
    }

    @Override
    public void onDestroy() {
        mDbHelper.close();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so podcasts added by the search activity or changed
        // elsewhere appear on return.
        populateListView();

        // An incoming URI pre-fills the add dialog once; the data is then cleared so that a later
        // resume doesn't open it again.
        Intent intent = getIntent();
        if(intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                showAddFeedDialog(uri.toString());
                intent.setData(null);
            }
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        BeeLog.i1(TAG, "Inside onActivityResult, reqCode = " + reqCode
                + ", resCode = " + resCode);
        // Request code 1 is the search activity, and RESULT_FIRST_USER means it added a podcast.
        // The schedule is only refreshed in that case.
        switch (reqCode) {
            case 1: // Search activity
                switch (resCode) {
                    case RESULT_FIRST_USER: // Podcast added
                        Common.setSchedule(this, false);
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuBackup:
                // Writes one line per podcast to podcasts.bak at the external storage root,
                // replacing any earlier backup; e.g. an enabled podcast named News that skips no
                // days gives "News~<source>~0~0".
                ArrayList<Podcast> podcasts = mDbHelper.getPodcasts();
                File bakFile = new File(Environment.getExternalStorageDirectory(),
                        "podcasts.bak");
                try (FileWriter writer = new FileWriter(bakFile)) {
                    //name~source~disableFetch~skipDays
                    for(Podcast podcast : podcasts) {
                        writer.write(podcast.name
                                + "~" + podcast.source
                                + "~" + podcast.disableFetch
                                + "~" + podcast.skipDays
                                + "\n");
                    }
                    writer.close();
                    BeeToast.showCenteredToastLong(this,
                            "Saved: " + bakFile.getName() + "\n"
                                    + "to: " + bakFile.getParent());
                } catch (IOException ioe) {
                    BeeToast.showCenteredToastLong(this,
                            "Error backing up podcasts, contact application developer!");
                }
                return true;

            case R.id.menuRestore:
                final File bakFileRes = new File(Environment.getExternalStorageDirectory(),
                        "podcasts.bak");
                // The confirmation dialog is shown only when the backup file exists; otherwise the
                // toast names the file and the directory that were searched.
                if(bakFileRes.exists()) {
                    new AlertDialog.Builder(this)
                            .setTitle("Restore From Backup")
                            .setMessage("This will override your existing podcast settings! "
                                    + "Do you wish to proceed? ")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int i) {
                                    try {
                                        // Lines are collected as-is and handed to populatePodcasts
                                        // unparsed; the list is rebuilt afterwards so the screen
                                        // shows what the database now holds. Any exception ends in
                                        // the error toast.
                                        ArrayList<String> podcasts = new ArrayList<>();
                                        FileReader fr = new FileReader(bakFileRes);
                                        BufferedReader reader = new BufferedReader(fr);
                                        String curLine;
                                        while((curLine = reader.readLine()) != null) {
                                            podcasts.add(curLine);
                                        }
                                        fr.close();

                                        mDbHelper.populatePodcasts(podcasts);
                                        populateListView();

                                        BeeToast.showCenteredToastLong(getApplicationContext(),
                                                "Restored podcasts");
                                    } catch (Exception e) {
                                        BeeLog.e1(TAG, "Exception restoring podcasts:\n", e);
                                        BeeToast.showCenteredToastLong(getApplicationContext(),
                                                "Error restoring backup");
                                    }
                                }
                            })
                            .create()
                            .show();
                } else {
                        BeeToast.showCenteredToastLong(this,
                                "Error cannot find: " + bakFileRes.getName() + "\n"
                                        + "in: " + bakFileRes.getParent());
                }
                return true;

            case R.id.menuSearch:
                // Request code 1 is what onActivityResult matches to refresh the schedule when
                // search reports RESULT_FIRST_USER.
                startActivityForResult(new Intent(this, SearchActivity.class),
                        1);
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_out_left);
                return true;

            case R.id.menuSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_out_left);
                return true;

            case R.id.menuDumpDb:
                // Unlike the other items this breaks instead of returning true, so control falls
                // through to the superclass handler, which decides the returned value.
                DatabaseHelper.backupDb();
                BeeToast.showCenteredToastLong(this, "Dumped database for debugging");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the podcasts, appends the sentinel row, and installs a new adapter and both click
     * listeners; called from onResume and after a restore.
     */
    private void populateListView() {
        mPodcasts = mDbHelper.getPodcasts();
        // Appended last so that index size - 1 is the add row.
        mPodcasts.add(new Podcast(null, "Add New Podcast"));

        ListView listView = findViewById(R.id.listPodcasts);
        listView.setAdapter(mAdapter = new PodcastAdapter(this,
                R.layout.simple_list_item_1,
                mPodcasts));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView,
                                    View view,
                                    final int position,
                                    long l) {
                // The last row opens an empty add dialog; any other row opens ItemActivity with
                // that podcast's source URL.
                if (position == (mPodcasts.size() - 1)) {
                    showAddFeedDialog("");
                } else {
                    Intent intent = new Intent(getBaseContext(), ItemActivity.class);
                    // The URL comes from a fresh database read rather than from mPodcasts, so this
                    // relies on getPodcasts returning podcasts in the same order as the list.
                    intent.putExtra("url", mDbHelper.getPodcasts().get(position).source);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right,
                            R.anim.slide_out_left);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView,
                                           View view,
                                           final int position,
                                           long l) {
                // Long presses on the sentinel row show nothing but are still consumed by
                // returning true.
                if (position != (mPodcasts.size() - 1)) {
                    // The first action's label follows the current state: disableFetch 1 shows
                    // Enable, any other value shows Disable.
                    String disableTxt = "Disable";
                    if (mPodcasts.get(position).disableFetch == 1) {
                        disableTxt = "Enable";
                    }
                    final CharSequence items[] = new CharSequence[]
                            {disableTxt, "Remove", "Set Days"};
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Podcast actions:")
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    switch (i) {
                                        case 0: // Disable or enable podcast
                                            new AlertDialog.Builder(MainActivity.this)
                                                    .setMessage(items[i] + " podcast?")
                                                    .setNegativeButton("Cancel", null)
                                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            // The label decides the new value: "Disable" starts
                                                            // with D and stores 1, "Enable" stores 0; e.g. a
                                                            // podcast with disableFetch 0 shows Disable and
                                                            // becomes 1. The list item is changed before the
                                                            // database write so the adapter sees it on notify.
                                                            mPodcasts.get(position).disableFetch = items[0].charAt(0) == 'D' ? 1 : 0;
                                                            mDbHelper.setPodcastDisableFetch(mPodcasts.get(position));
                                                            mAdapter.notifyDataSetChanged();
                                                            dialogInterface.dismiss();
                                                        }
                                                    }).show();
                                            break;
                                        case 1: // Remove podcast
                                            new AlertDialog.Builder(MainActivity.this)
                                                    .setMessage("Remove podcast?")
                                                    .setNegativeButton("Cancel", null)
                                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            // remove(position) drops the row from the list and
                                                            // returns the podcast whose name is then used to
                                                            // delete it from the database.
                                                            mDbHelper.removePodcastByName(mPodcasts.remove(position).name);
                                                            mAdapter.notifyDataSetChanged();
                                                            dialogInterface.dismiss();
                                                        }
                                                    }).show();
                                            break;
                                        case 2: // Set days
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                            // skipDays is a bitmask in which bit n matches entry n
                                            // of days_list; e.g. 5 (binary 101) pre-checks the
                                            // first and third entries.
                                            int cSkipDays = mPodcasts.get(position).skipDays;
                                            BeeLog.i1(TAG, "Initial skipDays value: " + cSkipDays);
                                            // One bit per day of the week
                                            builder.setMultiChoiceItems(R.array.days_list,
                                                    new boolean[] {
                                                            (cSkipDays & 0x01) > 0,
                                                            (cSkipDays & 0x02) > 0,
                                                            (cSkipDays & 0x04) > 0,
                                                            (cSkipDays & 0x08) > 0,
                                                            (cSkipDays & 0x10) > 0,
                                                            (cSkipDays & 0x20) > 0,
                                                            (cSkipDays & 0x40) > 0
                                                    },
                                                    new DialogInterface.OnMultiChoiceClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                                                            Podcast p = mPodcasts.get(position);
                                                            // Each tap flips that day's bit on the in-memory
                                                            // podcast; e.g. tapping entry 1 when the value is 5
                                                            // gives 7. Nothing is written until the dialog is
                                                            // dismissed.
                                                            p.skipDays ^= (1 << which);
                                                        }
                                                    })
                                                    .setCancelable(true)
                                                    .setTitle(R.string.txt_select_days)
                                                    .setPositiveButton(R.string.btn_close, null)
                                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialogInterface) {
                                                            // Saved once on any dismissal, whether by the close
                                                            // button, back, or a tap outside, since the dialog
                                                            // is cancelable.
                                                            mDbHelper.setPodcastSkipDays(mPodcasts.get(position));
                                                        }
                                                    })
                                                    .show();
                                            break;
                                    }
                                }
                            })
                            .show();
                }
                return true;
            }
        });

    }

    /**
     * Shows a custom dialog whose URL field is pre-filled with presetUrl: an empty string for the
     * add row, or the incoming intent's URI passed in by onResume.
     */
    private void showAddFeedDialog(String presetUrl) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_podcast);

        EditText editUrl = dialog.findViewById(R.id.editUrl);
        editUrl.setText(presetUrl, TextView.BufferType.EDITABLE);

        (dialog.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        (dialog.findViewById(R.id.btnSubmit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editUrl = dialog.findViewById(R.id.editUrl);
                String url = editUrl.getText().toString().trim();
                if (!url.equals("")) {
                    if (!url.startsWith("http")) {
                        url = "http://" + url;
                    }
                    // The dialog closes at once; success or failure is reported later by the
                    // task's toast.
                    new AsyncRSSGet().execute(url);
                    dialog.dismiss();
                } else {
                    editUrl.requestFocus();
                    BeeToast.showCenteredToastLong(getApplicationContext(),
                            getString(R.string.err_invalid_url));
                }

            }
        });
        dialog.show();
    }

    /**
     * Fetches a feed URL off the UI thread and returns 0 on success or 1 on any failure; the list
     * is only touched in onPostExecute.
     */
    private class AsyncRSSGet extends AsyncTask<String, Void, Long> {
        // Stored in the background step, added to the list on the UI thread
        private Podcast mNewPodcast;

        @Override
        protected Long doInBackground(String... args) {
            try {
                String url = args[0];
                BeeLog.i1(TAG, "Fetching podcast info from URL: " + url);
                // Redirects are followed by hand: each 301 or 302 opens a fresh connection to the
                // Location header, and any other code ends the loop. After the fourth hop, the
                // next response is read without checking its code.
                HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
                // Follows up to 4 redirections
                int redirects = 0;
                while (redirects < 4) {
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                        String location = conn.getHeaderField("Location");
                        BeeLog.w1(TAG, "Received " + responseCode
                                + " response, redirecting to: " + location);
                        conn = (HttpURLConnection) (new URL(location)).openConnection();
                    } else {
                        break;
                    }
                    redirects++;
                }
                
                // The whole body is read into memory as UTF-8 text, with a newline after each
                // line, before it is parsed.
                StringBuilder sb = new StringBuilder();
                try (InputStream inStream = conn.getInputStream()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inStream,
                            StandardCharsets.UTF_8), 8);
                    String line;
                    while((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                }

                String xmlStr = sb.toString();
                Document doc = Common.buildDocument(xmlStr);
                // The first title element in the document is taken as the podcast name; if there
                // is none, item(0) yields null and the resulting exception is caught below,
                // returning 1.
                String podName = doc.getElementsByTagName("title").item(0).getTextContent();

                // A name containing "error" in any case, e.g. "Feed Error", is treated as a failed
                // fetch and not stored.
                if (podName == null || podName.isEmpty()
                        || podName.toLowerCase(Locale.US).contains("error")) {
                    return 1L;
                }
                // The podcast keeps the URL as submitted, not the address reached after redirects.
                Podcast podcast = new Podcast(url, podName);
                // A false result from addNewPodcast counts as failure, and mNewPodcast stays
                // unset.
                if (mDbHelper.addNewPodcast(podcast)) {
                    mNewPodcast = podcast;
                } else {
                    return 1L;
                }
                return 0L;
            } catch (Exception e) {
                BeeLog.e1(TAG, "Podcast info fetch exception!", e);
                return 1L;
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            // The list is changed here, on the UI thread, and the adapter told at once.
            if (result == 0L) {
                BeeToast.showCenteredToastShort(getApplicationContext(),
                        getString(R.string.info_add_success));
                // The sentinel is removed, the new podcast appended, and a new sentinel added so
                // the add row stays last.
                mPodcasts.remove(mPodcasts.size() - 1);
                mPodcasts.add(mNewPodcast);
                mPodcasts.add(new Podcast(null, "Add New Podcast"));
                mAdapter.notifyDataSetChanged();
                // Refreshes the schedule, as onActivityResult does after a podcast is added
                // through search.
                Common.setSchedule(MainActivity.this, false);
            } else {
                BeeToast.showCenteredToastShort(getApplicationContext(),
                        getString(R.string.err_add_podcast));
            }
        }

        @Override
        protected void onProgressUpdate(Void... params) {

        }
    }

}
