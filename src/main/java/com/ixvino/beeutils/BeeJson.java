/*
 * Reads single top-level values out of a JSON object text, returning null instead of throwing when
 * the key is missing or holds JSON null. Each getter parses the whole string again, so reading
 * several fields means several parses. Text that is not a JSON object, or a value that cannot be
 * converted to the requested type, raises JSONException.
 */
package com.ixvino.beeutils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BeeJson
{
    public static Object getObject(String p_strResponse, String p_strName) throws JSONException
    {
        JSONObject jResponse = new JSONObject(p_strResponse);

        return (jResponse.isNull(p_strName)) ? null : jResponse.get(p_strName);
    }

    public static Boolean getBoolean(String p_strResponse, String p_strName) throws JSONException
    {
        JSONObject jResponse = new JSONObject(p_strResponse);

        return (jResponse.isNull(p_strName)) ? null : jResponse.getBoolean(p_strName);
    }

    public static String getString(String p_strResponse, String p_strName) throws JSONException
    {
        JSONObject jResponse = new JSONObject(p_strResponse);

        return (jResponse.isNull(p_strName)) ? null : jResponse.getString(p_strName);
    }

    public static Integer getInteger(String p_strResponse, String p_strName) throws JSONException
    {
        JSONObject jResponse = new JSONObject(p_strResponse);

        return (jResponse.isNull(p_strName)) ? null : jResponse.getInt(p_strName);
    }

    public static Long getLong(String p_strResponse, String p_strName) throws JSONException
    {
        JSONObject jResponse = new JSONObject(p_strResponse);

        return (jResponse.isNull(p_strName)) ? null : jResponse.getLong(p_strName);
    }

    public static Double getDouble(String p_strResponse, String p_strName) throws JSONException
    {
        JSONObject jResponse = new JSONObject(p_strResponse);

        return (jResponse.isNull(p_strName)) ? null : jResponse.getDouble(p_strName);
    }

    /**
     * Turns every top-level key into a name/value pair and orders the list by value, not by key,
     * using case-sensitive String ordering. For {"x":"pear","y":"apple"} the result is (y, apple)
     * then (x, pear).
     */
    public static ArrayList<NameValuePair> getUnnamedStringArray(String p_strResponse) throws JSONException
    {
        ArrayList<NameValuePair> refOut = new ArrayList<>();

        JSONObject jResponse = new JSONObject(p_strResponse);

        Iterator<String> iValues = jResponse.keys();
        while (iValues.hasNext())
        {
            String strName  = iValues.next();
            String strValue = jResponse.getString(strName);

            refOut.add(new BasicNameValuePair(strName, strValue));
        }

        // keys() gives no fixed order, so only the sort fixes the result order, and
        // Collections.sort keeps pairs with equal values in the order the iterator produced them.
        Collections.sort(refOut, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair lhs, NameValuePair rhs) {
                return lhs.getValue().compareTo(rhs.getValue());
            }
        });

        return refOut;
    }
}
