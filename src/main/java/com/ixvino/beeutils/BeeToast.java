/*
 * Shows a toast in the middle of the screen for a long or short time. Both public methods pass the
 * matching Toast duration to one private helper, which makes the toast, moves it to the centre
 * with zero offsets and shows it.
 */
package com.ixvino.beeutils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class BeeToast
{
    public static void showCenteredToastLong(Context p_context, String p_strMessage)
    {
        showCenteredToast(p_context, p_strMessage, Toast.LENGTH_LONG);
    }

    public static void showCenteredToastShort(Context p_context, String p_strMessage)
    {
        showCenteredToast(p_context, p_strMessage, Toast.LENGTH_SHORT);
    }

    private static void showCenteredToast(Context p_context, String p_strMessage, int p_iDuration)
    {
        Toast toast = Toast.makeText(p_context, p_strMessage, p_iDuration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
