/*
 * Lists recent downloads, read once from the database when the screen is created. Tapping a row
 * asks the system to open the file named after the download, plus .mp3, inside its source
 * directory as audio. When the screen is destroyed, a fresh database helper clears the recents.
 */
package com.ixvino.litecast.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvino.litecast.DatabaseHelper;
import com.ixvino.litecast.R;
import com.ixvino.litecast.adapters.RecentsAdapter;
import com.ixvino.litecast.objects.Download;

import java.io.File;
import java.util.ArrayList;

public class RecentsActivity extends Activity {
    private ArrayList<Download> mRecents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_recents);

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        mRecents = dbHelper.getRecents();

        ListView recentsList = findViewById(R.id.listRecents);
        recentsList.setAdapter(new RecentsAdapter(this,
                R.layout.simple_list_item_2,
                mRecents));
        recentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
                // The file path joins the download's source as the directory with its name plus
                // .mp3; e.g. source /sdcard/Podcasts and name ep1 give /sdcard/Podcasts/ep1.mp3.
                Download dl = mRecents.get(position);
                Intent recentIntent = new Intent();
                recentIntent.setAction(Intent.ACTION_VIEW);
                recentIntent.setDataAndType(
                        Uri.fromFile(new File(
                                dl.source,
                                dl.name + ".mp3")),
                        "audio/*");
                startActivity(recentIntent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A new helper is made here because the one from onCreate was local; cleanRecents runs on
        // every destruction, including configuration changes.
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        dbHelper.cleanRecents();

        super.onDestroy();
    }
}
