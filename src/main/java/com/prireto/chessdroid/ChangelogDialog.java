package com.prireto.chessdroid;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The changelog: what this version brings, titled with its version name. The intro shows it from
 * its menu and once per version name.
 */
public final class ChangelogDialog {
    public static void show(Activity activity) {
        String version = "";
        try {
            version = " v" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.changelog) + version)
                .setMessage(R.string.changelog_text).setPositiveButton(R.string.dialog_yes, null).show();
    }
}
