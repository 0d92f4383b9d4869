/*
 * Runs a podcast search against one of two providers and handles what the user picks from the
 * results. The spinner sets mCurrentSearchApi, and onSearchClicked sends a GET built from that
 * provider's base URL plus the encoded keywords. Each response returns through
 * handleNetworkResult, which routes it by URL prefix: provider responses are parsed into Podcast
 * lists and shown by postAsyncSearch. Tapping a row asks for confirmation, then either fetches the
 * feed URL, whose response falls through to the add path and ends the activity, or opens the site
 * in a viewer.
 */
package com.ixvino.litecast.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvino.beeutils.BeeLog;
import com.ixvino.beeutils.BeeToast;
import com.ixvino.beeutils.BeeUtil;
import com.ixvino.litecast.Common;
import com.ixvino.litecast.DatabaseHelper;
import com.ixvino.litecast.R;
import com.ixvino.litecast.adapters.PodcastAdapter;
import com.ixvino.litecast.network.AsyncNetworkGet;
import com.ixvino.litecast.network.NetObj;
import com.ixvino.litecast.objects.Podcast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SearchActivity extends WrapperActivity {
    /**
     * Also passed as the tag on every network request this screen sends.
     */
    private static final String TAG = "LC-SearchActivity";
    private PodcastAdapter mAdapter;

    /**
     * Stays null while the spinner is on its first entry, and onSearchClicked refuses to search in
     * that state.
     */
    private SearchAPI mCurrentSearchApi = null;

    /**
     * Routes by the request URL because search responses and feed fetches both arrive here. Any
     * URL that starts with neither provider's base URL is treated as a feed being added. For
     * example, a search for "tech news" with API2 has the URL API2 + "tech%20news", so it matches
     * the second branch.
     */
    @Override
    public void handleNetworkResult(NetObj result) {
        if (result.getUrl().startsWith(SearchAPI.API1.toString())) {
            ArrayList<Podcast> results = handleAPI1Response(result.getResult());
            postAsyncSearch(results, SearchAPI.API1);
        } else if (result.getUrl().startsWith(SearchAPI.API2.toString())) {
            ArrayList<Podcast> results = handleAPI2Response(result.getResult());
            postAsyncSearch(results, SearchAPI.API2);
        } else
            postAsyncAdd(handleRssAddResponse(result.getUrl(), result.getResult()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull throws at once if this activity has no action bar, instead of failing
        // later.
        Objects.requireNonNull(getActionBar()).setDisplayHomeAsUpEnabled(true);

        // Log preferences come from an integer system property, which defaults to 0.
        BeeLog.setPrefs(null, BeeUtil.getIntSysProp(this, Common.LOG_PROP, 0));
        setContentView(R.layout.view_search);

        final Spinner ddlSearch = findViewById(R.id.ddlSearch);
        ddlSearch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ImageView logo = findViewById(R.id.searchProviderLogo);
                // Position 0 is the "no provider" entry, 1 is API1, anything else API2
                switch (position) {
                    case 1:
                        mCurrentSearchApi = SearchAPI.API1;
                        logo.setImageDrawable(getResources().getDrawable(R.drawable.digitalpodcast));
                        logo.setVisibility(View.VISIBLE);
                        break;
                    case 0:
                        mCurrentSearchApi = null;
                        logo.setVisibility(View.GONE);
                        break;
                    default:
                        mCurrentSearchApi = SearchAPI.API2;
                        logo.setImageDrawable(getResources().getDrawable(R.drawable.listennotes_logo));
                        logo.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final EditText edit = findViewById(R.id.editKeywords);
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action starts a search; returning false for other actions leaves
                // their default handling in place.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onSearchClicked(v);
                    return true;
                } else
                    return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button leaves exactly like Back, with the same slide-out animation.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Checks the provider first, then that the trimmed keywords are not empty, and shows a toast
     * for whichever check fails.
     */
    public void onSearchClicked(View sender) {
        if (mCurrentSearchApi == null)
            BeeToast.showCenteredToastLong(SearchActivity.this, "Please select a search provider");
        else {
            EditText editKeywords = findViewById(R.id.editKeywords);
            if (editKeywords.getText().toString().trim().isEmpty())
                BeeToast.showCenteredToastLong(SearchActivity.this, "Please enter at least one search term");
            else {
                hideKeyboard(sender);
                // Shows only the progress bar until the response reaches handleNetworkResult.
                setViewsVisibility(View.GONE, View.VISIBLE, View.GONE);
                // The trimmed keywords are URI-encoded before they are appended, so " cats dogs "
                // becomes "cats%20dogs".
                new AsyncNetworkGet().execute(NetObj.builder()
                                                    .activity(this)
                                                    .tag(TAG)
                                                    .url(mCurrentSearchApi.buildUrl(Uri.encode(editKeywords.getText().toString().trim())))
                                                    .build());
            }
        }
    }

    /**
     * Each outline element anywhere in the XML becomes a Podcast, with its url attribute as the
     * source and its text attribute as the title. Any parse exception is logged and the list built
     * so far is returned, which may be empty.
     */
    private ArrayList<Podcast> handleAPI1Response(String responseBody) {
        ArrayList<Podcast> podcastList = new ArrayList<>();

        try {
            NodeList podcasts = Common.buildDocument(responseBody).getElementsByTagName("outline");

            int count = podcasts.getLength();
            BeeLog.i1(TAG, "Found " + count + " podcasts");
            for (int i = 0; i < count; i++) {
                Element podcast = (Element)podcasts.item(i);
                podcastList.add(new Podcast(podcast.getAttribute("url"), podcast.getAttribute("text")));
            }
        } catch (Exception ex) {
            BeeLog.e1(TAG, "Exception parsing search API1 response: ", ex);
        }
        return podcastList;
    }

    /**
     * Each entry of the JSON "results" array gives the website as the source and title_original as
     * the title. A missing key throws, which ends the loop but keeps the entries already added.
     */
    private ArrayList<Podcast> handleAPI2Response(String responseBody) {
        ArrayList<Podcast> podcastList = new ArrayList<>();

        try {
            JSONObject resp = new JSONObject(responseBody);
            JSONArray podcasts = resp.getJSONArray("results");

            int count = podcasts.length();
            BeeLog.i1(TAG, "Found " + count + " podcasts");
            for (int i = 0; i < count; i++)
                podcastList.add(new Podcast(podcasts.getJSONObject(i).getString("website"),
                                            podcasts.getJSONObject(i).getString("title_original")));
        } catch (Exception ex) {
            BeeLog.e1(TAG, "Exception parsing search API2 response: ", ex);
        }
        return podcastList;
    }

    /**
     * An empty list shows only the "nothing found" text. Otherwise a new adapter replaces the
     * previous one, and the click listener reads mAdapter when the click happens, so it always
     * uses the current results.
     */
    private void postAsyncSearch(final ArrayList<Podcast> results, final SearchAPI api) {
        if (results.isEmpty()) {
            setViewsVisibility(View.GONE, View.GONE, View.VISIBLE);
        } else {
            setViewsVisibility(View.VISIBLE, View.GONE, View.GONE);
            ListView listResults = findViewById(R.id.listResults);
            mAdapter = new PodcastAdapter(SearchActivity.this, android.R.layout.simple_list_item_1, results);
            listResults.setAdapter(mAdapter);
            listResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The listener is built for each click from the source of the tapped row. For
                    // API1 that is a feed URL and for API2 a website.
                    DialogInterface.OnClickListener listener = api.getOnclickListener(SearchActivity.this, mAdapter.getItem(position).source);

                    // The title follows the action the positive button will take: adding the feed
                    // for API1, or opening the site for API2.
                    new AlertDialog.Builder(SearchActivity.this)
                            .setTitle(api.equals(SearchAPI.API1) ? "Add podcast?" : "Go to site?")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Yes", listener)
                            .create()
                            .show();
                }
            });
        }
    }

    /**
     * Takes the text of the first title element in the fetched document as the podcast name. It
     * saves the podcast only if that text is non-empty and does not contain "error" in any case,
     * and returns the database helper's result. A document with no title makes item(0) null, so
     * the exception is caught and the method returns false.
     */
    private boolean handleRssAddResponse(String source, String responseBody) {
        try {
            NodeList channelTitle = Common.buildDocument(responseBody).getElementsByTagName("title");
            final String title = channelTitle.item(0).getTextContent();
            BeeLog.i1(TAG, "Retrieved podcast title: " + title);

            // Locale.US keeps the lowercasing independent of the device locale, so the "error"
            // check behaves the same everywhere.
            if (title != null && !title.isEmpty() && !title.toLowerCase(Locale.US).contains("error")) {
                DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
                return dbHelper.addNewPodcast(new Podcast(source, title));
            }
        } catch (Exception ex) {
            BeeLog.e1(TAG, "Podcast info fetch exception!", ex);
        }
        return false;
    }

    /**
     * Always ends the activity after the toast. RESULT_FIRST_USER on success lets the caller tell
     * an added podcast apart from a failure or cancel.
     */
    private void postAsyncAdd(boolean success) {
        BeeToast.showCenteredToastShort(getApplicationContext(), success ? getString(R.string.info_add_success) : getString(R.string.err_add_podcast));
        setResult(success ? RESULT_FIRST_USER : RESULT_CANCELED);
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * The arguments are, in order, the visibility of the results list, the progress bar and the
     * "nothing found" text.
     */
    private void setViewsVisibility(int result, int progress, int empty) {
        findViewById(R.id.listResults).setVisibility(result);
        findViewById(R.id.progressBar).setVisibility(progress);
        findViewById(R.id.textNothing).setVisibility(empty);
    }

    /**
     * Each constant has a base URL and decides what confirming a tapped result does.
     */
    private enum SearchAPI {
        API1,
        API2;

        @Override
        public String toString() {
            // The same string both builds the request URL and is matched as a prefix in
            // handleNetworkResult. Reading the property in both places keeps the two in step.
            switch (this) {
                // The system properties litecast.search.api1 and litecast.search.api2 point a
                // provider at another server; each defaults to the service's own URL.
                case API1: return System.getProperty("litecast.search.api1", "https://api.digitalpodcast.com/v2r/search/?appid=YOUR_APP_ID&results=50&format=opml&searchsource=all&sort=hits&keywords=");
                case API2: return System.getProperty("litecast.search.api2", "https://listen-api.listennotes.com/api/v2/search?type=podcast&q=");
                default: throw new IllegalArgumentException();
            }
        }

        /**
         * The keywords are appended unchanged, so the caller must encode them first.
         */
        public String buildUrl(String keywords) {
            return toString() + keywords;
        }

        /**
         * API1 fetches the feed through the activity, and its response reaches
         * handleNetworkResult's fallback branch. API2 hands the source URL to ACTION_VIEW.
         */
        public DialogInterface.OnClickListener getOnclickListener(SearchActivity activity, String source) {
            switch (this) {
                case API1:
                    return new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Shows the progress bar while the feed is fetched, as the first
                            // search does.
                            activity.setViewsVisibility(View.GONE, View.VISIBLE, View.GONE);
                            new AsyncNetworkGet().execute(NetObj.builder()
                                                                .activity(activity)
                                                                .tag(TAG)
                                                                .url(source)
                                                                .build());
                        }
                    };
                case API2:
                    return new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(source));
                            activity.startActivity(link);
                        }
                    };
                default:
                    throw new IllegalArgumentException();
            }
        }
    }
}
