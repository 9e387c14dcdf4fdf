/*
 * Keeps per-slot engine state in the default shared preferences and in a per-slot path under the
 * app's files directory, where slot 0 is the search engine and slot 1 is the analysis engine.
 * installEngine puts the binary in place, and configureEngine starts it once to record its name,
 * its base options and, for slot 0, its Elo range. resetEngine returns a slot to the built-in
 * engine. The Elo helpers read the stored range so that the strength setting and the options sent
 * to the search engine agree, and an Elo equal to the range maximum means full strength.
 */
package com.telbeza.chess.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telbeza.chess.R;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public final class EngineSettings {

    /**
     * These four arrays are indexed by slot, so they must keep the same length and order.
     */
    public static final String[] nameKeys = {"search_engine_name", "analysis_engine_name"};
    public static final String[] urlKeys = {"search_engine_url", "analysis_engine_url"};
    public static final String[] optionKeys = {"search_engine_options", "analysis_engine_options"};
    public static final String[] enginePaths = {"/search", "/analysis"};

    /**
     * Result of buildEloOptions: the range bounds, the saved Elo, and matching label and value
     * arrays for a picker. The arrays stay null when hasEloRange is false.
     */
    public static final class EloOptions {
        public String minElo;
        public String maxElo;
        public String currentElo;
        public boolean hasEloRange;
        public String[] eloLabels;
        public String[] eloValues;
    }

    public static EloOptions buildEloOptions(Context context) {
        EloOptions options = new EloOptions();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The built-in engine uses a fixed range of 500 to 2100. A custom engine has a range only
        // if configureEngine stored both bounds.
        if ("default".equals(sharedPreferences.getString(urlKeys[0], "default"))) {
            options.minElo = "500";
            options.maxElo = "2100";
        } else {
            if (sharedPreferences.contains("search_engine_elo_min") && sharedPreferences.contains("search_engine_elo_max")) {
                options.minElo = sharedPreferences.getString("search_engine_elo_min", null);
                options.maxElo = sharedPreferences.getString("search_engine_elo_max", null);
            }
        }
        options.currentElo = sharedPreferences.getString("elo", options.maxElo);
        options.hasEloRange = options.minElo != null && options.maxElo != null;
        if (options.hasEloRange) {
            // One level per 50 Elo plus the top. For example, 500 to 2100 gives 1600 / 50 + 1 = 33
            // levels.
            int eloLevels = (((Integer.valueOf(options.maxElo) - Integer.valueOf(options.minElo)) / 50) + 1);
            options.eloLabels = new String[eloLevels];
            options.eloValues = new String[eloLevels];

            for (int i = 0; i < eloLevels; ++i) {
                // The last value is the exact maximum, so a range that is not a multiple of 50
                // still ends on it. For example, 1000 to 2125 gives 23 levels: 1000 to 2050 in
                // steps of 50, then 2125.
                options.eloValues[i] = String.valueOf(i == eloLevels - 1 ? options.maxElo :
                    (Integer.valueOf(options.minElo) + 50 * i));
                // Only the first and last labels carry the easy and hard suffixes.
                options.eloLabels[i] = options.eloValues[i] +
                        (i == 0 ? (" " + context.getString(R.string.elo_easy)) :
                                (i == eloLevels - 1 ? (" " + context.getString(R.string.elo_hard)) : ""));
            }
        }
        return options;
    }

    /**
     * Returns the slot path itself if it is a plain file, otherwise the first entry listed in that
     * directory, and null when the path does not exist.
     */
    public static String findEngineBinary(Context context, int type) {
        File dir = new File(context.getFilesDir().getPath() + enginePaths[type]);
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                return dir.getAbsolutePath();
            } else {
                File files[] = dir.listFiles();

                if (files.length != 0) {
                    return files[0].getAbsolutePath();
                }
            }
        }
        return null;
    }

    public static boolean configureEngine(Context context, int type, String engineUrl) {
        boolean r = true;
        String maxElo = null;
        String minElo = null;

        // Starts the binary that was just installed in order to query it. If it fails to start,
        // this method returns false so the caller can reset the slot.
        UciEngine uciEngine = new UciEngine(findEngineBinary(context, type), null);

        if (uciEngine.start()) {
            String name = uciEngine.name;
            boolean eloSupport = false;

            if (type == 0) {
                // Elo limiting is probed only for the search slot. A range is stored only when
                // UCI_LimitStrength is present and UCI_Elo supplied both bounds.
                for (UciOption uciOption : uciEngine.options.values()) {
                    switch (uciOption.name) {
                        case "UCI_LimitStrength":
                            eloSupport = true;
                            break;
                        case "UCI_Elo":
                            maxElo = uciOption.max;
                            minElo = uciOption.min;
                            break;
                    }
                }
            }

            // The engine is closed once it has been queried, and only the preferences written
            // below persist.
            uciEngine.close();

            JSONObject options = new JSONObject();

            try {
                // The analysis slot runs without its own book and in analysis mode, while the
                // search slot does the reverse.
                if (type == 1) {
                    options.put("OwnBook", "false");
                    options.put("UCI_AnalyseMode", "true");
                } else {
                    options.put("OwnBook", "true");
                    options.put("UCI_AnalyseMode", "false");
                }
            } catch (Exception ignored) {}

            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
            e.putString(nameKeys[type], name);
            e.putString(urlKeys[type], engineUrl);
            e.putString(optionKeys[type], options.toString());
            if (type == 0) {
                // A new search engine starts at full strength, with its Elo set to its maximum.
                // Without Elo support, any old range is removed so the Elo helpers treat the
                // engine as having none.
                if (eloSupport && maxElo != null && minElo != null) {
                    e.putString("elo", maxElo);
                    e.putString("search_engine_elo_min", minElo);
                    e.putString("search_engine_elo_max", maxElo);
                } else {
                    e.remove("search_engine_elo_min");
                    e.remove("search_engine_elo_max");
                }
            }
            // commit writes synchronously, so the settings are in place before the caller reports
            // the install.
            e.commit();
        } else {
            r = false;
        }
        return r;
    }

    public static String getSavedElo(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A saved Elo is returned only for the built-in engine or a custom engine with a stored
        // range. Otherwise the result is an empty string.
        if ("default".equals(sharedPreferences.getString(urlKeys[0], "default"))
            || (sharedPreferences.contains("search_engine_elo_min")
            && sharedPreferences.contains("search_engine_elo_max"))) {
            return sharedPreferences.getString("elo", "2100");
        }

        return "";
    }

    public static HashMap<String, String> getEngineOptions(Context context, int type) {
        HashMap<String, String> options = new HashMap<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Starts from the JSON base options stored by configureEngine. A parse failure keeps
        // whatever keys were copied before it.
        String optionsStr = sharedPreferences.getString(optionKeys[type], null);
        if (optionsStr != null) {
            try {
                JSONObject jsonOptions = new JSONObject(optionsStr);
                Iterator<String> keys = jsonOptions.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    options.put(key, jsonOptions.getString(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (type == 0) {
            String elo = null;
            if (sharedPreferences.contains("search_engine_elo_min")
                    && sharedPreferences.contains("search_engine_elo_max")) {
                String maxElo = sharedPreferences.getString("search_engine_elo_max", null);
                elo = sharedPreferences.getString("elo", maxElo);
                // An Elo equal to the maximum means no limit. For example, with a range top of
                // 2850, an Elo of 2850 sends UCI_LimitStrength false, while 2000 sends true with
                // UCI_Elo 2000.
                if (maxElo.equals(elo)) {
                    elo = null;
                }
            }
            if (elo != null) {
                options.put("UCI_LimitStrength", "true");
                options.put("UCI_Elo", elo);
            } else {
                options.put("UCI_LimitStrength", "false");
            }
        }
        return options;
    }

    private static void deleteEngineFiles(final Context context, int type) {
        String path = context.getFilesDir().getPath() + enginePaths[type];
        File dir = new File(path);
        if (dir.exists()) {
            if (dir.isDirectory()) {
                // The files are removed first because File.delete removes a directory only when it
                // is empty.
                for (File f : dir.listFiles()) {
                    f.delete();
                }
            }
            dir.delete();
        }
    }

    public static void resetEngine(final Context context, int type) {
        deleteEngineFiles(context, type);
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.remove(nameKeys[type]);
        // The default URL plus an Elo of 2100, the built-in range maximum, restores the built-in
        // engine at full strength.
        e.putString(urlKeys[type], "default");
        e.remove(optionKeys[type]);
        if (type == 0) {
            e.putString("elo", "2100");
            e.remove("search_engine_elo_min");
            e.remove("search_engine_elo_max");
        }
        e.commit();
    }

    public static void installEngine(final Context context, int type, String url, File tempFile) {
        // Clears any previous binary so that findEngineBinary finds the new one as the directory's
        // only file.
        deleteEngineFiles(context, type);
        String path = context.getFilesDir().getPath() + enginePaths[type];
        (new File(path)).mkdir();

        // Uses the URL's last segment, slash included, as the file name. For example, a URL ending
        // in /sf becomes the file sf inside the /search directory for slot 0.
        File target = new File(path + url.substring(url.lastIndexOf("/")));
        tempFile.renameTo(target);
        target.setExecutable(true);
    }

    public static String getEngineName(Context context, int type) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getString(nameKeys[type], null);
    }
}
