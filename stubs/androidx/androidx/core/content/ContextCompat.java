/*
 * Stand-in for androidx.core's ContextCompat, which no registry reachable here serves: only the
 * member the app calls, handed on to the platform's Context (API 23 and later).
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
