package com.prirelio.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin static wrapper over a single private preferences file; every call reloads the file and
 * overwrites the shared static fields, so the calls are synchronized to run one at a time.
 */
public class SharedDataManager
{
    private static SharedPreferences mSharedPreferences;
    private static SharedPreferences.Editor mEditor;
    private static final String SHARED_XML_NAME = "PrireLioSDK";

    /* Use to get shared string data */
    public static synchronized String getSharedStringData(Context context, String key)
    {
        mSharedPreferences = context.getSharedPreferences(SHARED_XML_NAME, Context.MODE_PRIVATE);

        // An absent key and a stored "not_avail" both come back as "not_avail"; callers check for
        // that string instead of null.
        return mSharedPreferences.getString(key, "not_avail");
    }

    /* Use to get shared integer data */
    public static synchronized int getSharedIntData(Context context, String key)
    {
        mSharedPreferences = context.getSharedPreferences(SHARED_XML_NAME, Context.MODE_PRIVATE);

        return mSharedPreferences.getInt(key, 0);
    }

    /* Use to get shared float data */
    public static synchronized float getSharedFloatData(Context context, String key)
    {
        mSharedPreferences = context.getSharedPreferences(SHARED_XML_NAME, Context.MODE_PRIVATE);

        return mSharedPreferences.getFloat(key, 0);
    }

    /* Use to get shared boolean data */
    public static synchronized boolean getSharedBooleanData(Context context, String key)
    {
        mSharedPreferences = context.getSharedPreferences(SHARED_XML_NAME, Context.MODE_PRIVATE);

        return mSharedPreferences.getBoolean(key, false);
    }

    /* Use to put shared string data */
    public static synchronized boolean putSharedStringData(Context context, String key, String value)
    {
        mSharedPreferences = context.getSharedPreferences(SHARED_XML_NAME, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mEditor.putString(key, value);
        // commit() writes synchronously, so the value is on disk before the method returns; the
        // commit result is ignored and true is always returned.
        mEditor.commit();

        return true;
    }

    /* Use to put shared integer data */
    public static synchronized boolean putSharedIntData(Context context, String key, int value)
    {
        mSharedPreferences = context.getSharedPreferences(SHARED_XML_NAME, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mEditor.putInt(key, value);
        mEditor.commit();

        return true;
    }

    /* Use to put shared float data */
    public static synchronized boolean putSharedFloatData(Context context, String key, float value)
    {
        mSharedPreferences = context.getSharedPreferences(SHARED_XML_NAME, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mEditor.putFloat(key, value);
        mEditor.commit();

        return true;
    }

    /* Use to put shared boolean data */
    public static synchronized boolean putSharedBooleanData(Context context, String key, boolean value)
    {
        mSharedPreferences = context.getSharedPreferences(SHARED_XML_NAME, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean(key, value);
        mEditor.commit();
        return true;
    }


    public static synchronized boolean clearSharedAllData(Context context)
    {
        mSharedPreferences = context.getSharedPreferences(SHARED_XML_NAME, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        // Removes every key, including the saved device_uuid, so the next getDeviceUuid call
        // creates a new id.
        mEditor.clear();
        mEditor.commit();
        return true;
    }
}
