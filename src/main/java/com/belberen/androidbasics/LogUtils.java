package com.belberen.androidbasics;

import android.util.Log;

/**
 * Logging for the plugin's error paths.
 */
public class LogUtils
{
    /**
     * Writes an error entry to the Android log under the given tag.
     */
    public static void LogError(final String tag, final String message)
    {
        // This is logged at Log.ERROR priority.
        Log.e(tag, message);
    }
}
