package com.ixvino.litecast.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixvino.litecast.DownloadService;

/**
 * Receives the recurring alarm that Common.setSchedule sets and starts a download run.
 */
public class TimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, DownloadService.class);
        // The service calls startForeground, so from Android 8 on it is started as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(serviceIntent);
        else
            context.startService(serviceIntent);
    }
}
