/*
 * Gates calls to Android's Log behind one process-wide level that setPrefs sets. Each method logs
 * at its own priority only when that level reaches the digit in its name. At the default level of
 * 0 nothing is written, and at level 2 the w3 calls stay silent while i1, w1 and e1 write.
 */
package com.ixvino.beeutils;

import android.util.Log;

public class BeeLog
{
    private static final String TAG = "BeeUtils";

    /**
     * Each call writes only when this level is at least the digit in the method's name.
     */
    private static int s_iLevel = 0;

    /**
     * Only the level is stored; the first argument is never read.
     */
    public static void setPrefs(Object p_prefs, int p_iLevel)
    {
        s_iLevel = p_iLevel;
    }

    public static void i1(String p_strTag, String p_strMessage)
    {
        if (s_iLevel >= 1)
        {
            Log.i(p_strTag, p_strMessage);
        }
    }

    public static void w1(String p_strTag, String p_strMessage)
    {
        if (s_iLevel >= 1)
        {
            Log.w(p_strTag, p_strMessage);
        }
    }

    public static void w3(String p_strTag, String p_strMessage)
    {
        if (s_iLevel >= 3)
        {
            Log.w(p_strTag, p_strMessage);
        }
    }

    public static void e1(String p_strTag, String p_strMessage)
    {
        if (s_iLevel >= 1)
        {
            Log.e(p_strTag, p_strMessage);
        }
    }

    public static void e1(String p_strTag, String p_strMessage, Throwable p_throwable)
    {
        if (s_iLevel >= 1)
        {
            Log.e(p_strTag, p_strMessage, p_throwable);
        }
    }

    /**
     * Logs under the class's own tag in place of one from the caller, with the same level check as
     * the three-argument form.
     */
    public static void e1(String p_strMessage, Throwable p_throwable)
    {
        e1(TAG, p_strMessage, p_throwable);
    }
}
