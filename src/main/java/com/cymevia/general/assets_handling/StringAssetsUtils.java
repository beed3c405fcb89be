/*
 * Serves the parental lock dialog texts from a static map that is built on demand from a JSON file
 * named StringsFile in the app's private files directory. Each key that the file lacks gets its
 * built-in English default. parseStrings takes server JSON shaped as {"data":{"strings":{...}}},
 * writes the inner object to that file and clears the map, so the next getLangString call reads
 * the new texts.
 */
package com.cymevia.general.assets_handling;

import android.content.Context;

import com.cymevia.general.utils.KPLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Loads and stores the localized strings used by the parental lock dialog.
 */
public class StringAssetsUtils {

    /**
     * Each key is both the name looked up in the saved strings JSON and the key callers pass to
     * getLangString.
     */
    public static final String PLD_TITLE_ACTIVATE = "parentalLockDialogTitleActivate";
    public static final String PLD_TITLE_DEACTIVATE = "parentalLockDialogTitleDeActivate";
    public static final String PLD_TITLE_FOR_GOOGLE_PLAY = "parentalLockDialogTitleForGooglePlay";
    public static final String PLD_TITLE_WRONG_SELECTION = "parentalLockDialogWrongSelection";
    public static final String PLD_TITLE_WRONG_SELECTION_TRY_AGAIN = "parentalLockDialogWrongSelectionTryAgain";
    public static final String PLD_TITLE_LOCK_ACTIVATED = "parentalLockDialogLockActivatedTitle";
    public static final String PLD_TITLE_LOCK_DEACTIVATED = "parentalLockDialogLockDeactivatedTitle";
    public static final String PLD_TITLE_LOCK_ACTIVATION_NEW = "parentalLockDialogMessageParentalLockActivationNew";
    public static final String PLD_TITLE_LOCK_DEACTIVATION_NEW = "parentalLockDialogMessageParentalLockDeactivationNew";
    public static final String PLD_TITLE_GOOGLE_PLAY_GATE_NEW = "parentalLockDialogMessageGooglePlayGateNew";

    /**
     * This is the shared cache of texts, and a null or empty value means initStrings must rebuild
     * it.
     */
    private static HashMap<String, String> mLang;
    private static final String TAG = "StringAssetsUtils";

    /**
     * Returns "" for any key outside the ten constants, because initStrings fills the map with
     * exactly those keys.
     */
    public static String getLangString(Context context, String key) {
        initStrings(context);
        return mLang.containsKey(key) ? mLang.get(key) : "";
    }

    private static void initStrings(Context context) {
        // The map is rebuilt whenever it is null or empty, so it is filled on first use and again
        // after parseStrings saves a new strings file.
        if (mLang == null || mLang.isEmpty()) {
            mLang = new HashMap<>();
            // A missing or unreadable file gives null, which becomes an empty object, so every key
            // falls back to its default text.
            JSONObject savedLangObj = loadStringsFile(context);
            if (savedLangObj == null) {
                savedLangObj = new JSONObject();
            }
            mLang.put(PLD_TITLE_ACTIVATE, savedLangObj.optString(PLD_TITLE_ACTIVATE, "Activate\nParental Lock?"));
            mLang.put(PLD_TITLE_DEACTIVATE, savedLangObj.optString(PLD_TITLE_DEACTIVATE, "Deactivate\nParental Lock?"));
            mLang.put(PLD_TITLE_FOR_GOOGLE_PLAY, savedLangObj.optString(PLD_TITLE_FOR_GOOGLE_PLAY, "Parental Lock"));
            mLang.put(PLD_TITLE_WRONG_SELECTION, savedLangObj.optString(PLD_TITLE_WRONG_SELECTION, "Wrong selection..."));
            mLang.put(PLD_TITLE_WRONG_SELECTION_TRY_AGAIN, savedLangObj.optString(PLD_TITLE_WRONG_SELECTION_TRY_AGAIN, "TRY AGAIN"));
            mLang.put(PLD_TITLE_LOCK_ACTIVATED, savedLangObj.optString(PLD_TITLE_LOCK_ACTIVATED, "LOCK ACTIVATED"));
            mLang.put(PLD_TITLE_LOCK_DEACTIVATED, savedLangObj.optString(PLD_TITLE_LOCK_DEACTIVATED, "LOCK DEACTIVATED"));
            mLang.put(PLD_TITLE_LOCK_ACTIVATION_NEW, savedLangObj.optString(PLD_TITLE_LOCK_ACTIVATION_NEW, "To block external links solve the equation"));
            mLang.put(PLD_TITLE_LOCK_DEACTIVATION_NEW, savedLangObj.optString(PLD_TITLE_LOCK_DEACTIVATION_NEW, "To enable external links solve the equation"));
            mLang.put(PLD_TITLE_GOOGLE_PLAY_GATE_NEW, savedLangObj.optString(PLD_TITLE_GOOGLE_PLAY_GATE_NEW, "Solve the equation to access content"));
        }
    }

    /**
     * Reads the file line by line and joins the lines with no separator. This keeps valid JSON
     * valid, because raw line breaks in JSON can only be whitespace between tokens. Returns null
     * and logs when the file is missing or its text is not a JSON object.
     */
    public static JSONObject loadStringsFile(Context context) {
        StringBuilder sb = new StringBuilder();
        JSONObject strings = null;
        try {
            FileInputStream in = context.openFileInput("StringsFile");
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String lineOfText = reader.readLine();

            while (lineOfText != null) {
                sb.append(lineOfText);
                lineOfText = reader.readLine();
            }
            inputStreamReader.close();
            strings = new JSONObject(sb.toString());
        } catch (Exception e) {
            KPLogger.e(TAG, "Error when trying to load strings file: " + e.getMessage());
        }
        return strings;
    }

    /**
     * Input without a data.strings object leaves both the file and the cached map unchanged, and
     * parse errors are only logged.
     */
    public static boolean parseStrings(Context context, final String jsonAssetsStr) {
        if (jsonAssetsStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonAssetsStr);

                // Retrieve data JSONObject
                JSONObject dataObj = jsonObj.optJSONObject("data");
                if (dataObj != null) {

                    // Retrieve "strings" list
                    JSONObject stringsObj = dataObj.optJSONObject("strings");
                    if (stringsObj != null) {
                        saveStringsFile(context, stringsObj);
                        mLang = null;
                    }
                }
            } catch (Exception e) {
                KPLogger.e(TAG, "Error when trying to parse strings: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Replaces any earlier file. openFileOutput with MODE_PRIVATE writes into the same getFilesDir
     * location that openFileInput reads in loadStringsFile. The bytes use the platform default
     * charset, which is also what the reading InputStreamReader uses.
     */
    private static void saveStringsFile(Context context, JSONObject strings) {
        try {
            File root = context.getFilesDir();
            File file = new File(root, "StringsFile");
            if (file.exists()) {
                // Delete the previous file
                file.delete();
            }
            FileOutputStream out = context.openFileOutput("StringsFile", Context.MODE_PRIVATE);
            byte[] buffer = strings.toString().getBytes();
            out.write(buffer);
            out.close();
        } catch (Exception e) {
            KPLogger.e(TAG, "Error when trying to create strings file: " + e.getMessage());
        }
    }
}
