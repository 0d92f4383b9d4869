/*
 * Stand-in for androidx.core's ActivityCompat, which no registry reachable here serves: only the
 * member the app calls, handed on to the platform's Activity (API 23 and later).
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
