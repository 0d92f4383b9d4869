/*
 * Reads Android system properties through reflection on the android.os.SystemProperties class. It
 * falls back to the caller's default whenever loading the class, finding the method or invoking it
 * fails.
 */
package com.ixvino.beeutils;

import android.content.Context;

import java.lang.reflect.Method;

public class BeeUtil
{
    public static Integer getIntSysProp(Context p_context, String p_strPropName, int p_iDefValue)
    {
        Integer refRet = p_iDefValue;

        try
        {
            Class<?> SystemProperties = p_context.getClassLoader().loadClass("android.os.SystemProperties");

            Method getInt = SystemProperties.getMethod("getInt", String.class, int.class);

            // getInt is static, so the Class object passed as the receiver is ignored.
            refRet = (Integer) getInt.invoke(SystemProperties, p_strPropName, p_iDefValue);

            // Negative values are also replaced, so a property of -1 with default 5 returns 5.
            if (refRet == null || refRet < 0)
            {
                refRet = p_iDefValue;
            }
        }
        catch (Exception e)
        {
            refRet = p_iDefValue;
        }

        return refRet;
    }

    public static Boolean getBooleanSysProp(Context p_context, String p_strPropName, boolean p_bDefValue)
    {
        Boolean refRet = p_bDefValue;

        try
        {
            Class<?> SystemProperties = p_context.getClassLoader().loadClass("android.os.SystemProperties");

            Method getBoolean = SystemProperties.getMethod("getBoolean", String.class, boolean.class);

            // Unlike the integer version, whatever value comes back is returned without a range
            // check.
            refRet = (Boolean) getBoolean.invoke(SystemProperties, p_strPropName, p_bDefValue);
        }
        catch (Exception e)
        {
            refRet = p_bDefValue;
        }

        return refRet;
    }
}
