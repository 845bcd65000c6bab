package de.Garvinia.Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Verschiedene hilfsmethoden
 */
public class Helper
{

    // Log ausgeben
    public static boolean DEBUG = true;
    // TAG zum filtern
    public static String TAG = "After Call";

    /**
     * Sharedpreferences holen
     *
     * @param c Context Klasse
     * @return Sharedpreferences Pref
     */
    public static SharedPreferences getSharedPrefs(Context c)
    {
        // Every caller must use this same file name to see the same values.
        return c.getSharedPreferences("AfterCallsharedPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Log ausgeben
     *
     * @param l Log als String
     */
    public static void Log(String l)
    {
        // DEBUG is a public mutable static; setting it false silences all four log methods at
        // once.
        if (DEBUG)
            Log.d(TAG, l);
    }

    /**
     * Log ausgeben
     *
     * @param i Log als int
     */
    public static void Log(int i)
    {
        // Concatenation with "" turns the number into the string Log.d needs.
        if (DEBUG)
            Log.d(TAG, "" + i);
    }

    /**
     * Log ausgeben
     *
     * @param i Log als long
     */
    public static void Log(long i)
    {
        if (DEBUG)
            Log.d(TAG, "" + i);
    }

    /**
     * Fehler ausgeben
     *
     * @param l Fehler als String
     */
    public static void errorLog(String l)
    {
        if (DEBUG)
            Log.e(TAG, l);
    }
}
