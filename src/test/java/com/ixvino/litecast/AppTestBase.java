package com.ixvino.litecast;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.ixvino.litecast.activities.MainActivity;

import stubserver.FeedServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric with the stand-in server of stubs/ up and both search
 * providers pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static FeedServer sServer;

    protected static String base() {
        try {
            if (sServer == null)
                sServer = new FeedServer(0, new File("stubs/data"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("litecast.search.api1", sServer.base() + "/v2r/search/?appid=YOUR_APP_ID&keywords=");
        System.setProperty("litecast.search.api2", sServer.base() + "/api/v2/search?type=podcast&q=");
        return sServer.base();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static File podcastDir() {
        return new File(Environment.getExternalStorageDirectory(), "Music/Podcasts");
    }

    /** The files in Music/Podcasts, sorted by name. */
    protected static List<String> downloadedFiles() {
        String[] names = podcastDir().list();
        if (names == null)
            return Arrays.asList();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Types the URL into the add dialog that the last row opens, submits it and waits for its toast. */
    protected static Dialog submitUrl(MainActivity main, String url) {
        ListView list = main.findViewById(R.id.listPodcasts);
        shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editUrl)).setText(url);
        int toasts = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return dialog;
    }

    protected static String rowText(ListView list, int position, int textId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    protected static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks Yes on the latest dialog and lets its handler run. */
    protected static void confirm() {
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the item of the latest list dialog, then Yes on the dialog that it opens. */
    protected static void chooseAndConfirm(int item) {
        shadowOf(latestAlert()).clickOnItem(item);
        confirm();
    }

    /** Runs DownloadService on Wi-Fi as the alarm starts it, until it stops itself. */
    protected static DownloadService runDownloadService() {
        return runDownloadService(ConnectivityManager.TYPE_WIFI);
    }

    protected static DownloadService runDownloadService(int networkType) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                networkType, 0, true, NetworkInfo.State.CONNECTED));
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                new Intent(app(), DownloadService.class)).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        return service.get();
    }
}
