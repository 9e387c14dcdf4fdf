/*
 * Serves as the app's start screen: its action methods open the offline, problem, PGN, preference
 * and online-seek screens, an about page or a registration page. The guest checkbox and the login
 * fields are saved to the default shared preferences in onPause and read back in onResume.
 * updateLoginFields keeps the application's guest flag and the enabled state of the fields in step
 * with the checkbox. onCreate also starts a thread that runs Preloader.preload through run().
 * onResume drops any online connection, animates the buttons and shows the changelog once for each
 * new versionName.
 */
package com.prireto.chessdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.prireto.core.init.Preloader;
import com.telbeza.chess.BaseChessApplication;
import com.telbeza.chess.OfflinePlayActivity;
import com.telbeza.chess.PgnActivity;
import com.telbeza.chess.preference.PreferenceActivity;
import com.telbeza.chess.ProblemActivity;
import com.telbeza.chess.OnlineService;

public class ChessDroidActivity extends Activity implements DialogInterface.OnClickListener,
        CompoundButton.OnCheckedChangeListener, Runnable {
    // Any build under another package name is the lite version
    static final boolean isLiteBuild = !"com.example.chessdroid".equals(ChessDroidActivity.class
            .getPackage().getName());

    /**
     * Copies the checkbox state into the application's guest flag, so other screens can read it,
     * and disables the user name and password fields while playing as guest. It is called from
     * onCheckedChanged and again at the end of onResume.
     */
    private void updateLoginFields() {
        CheckBox CheckPlayAsGuest = (CheckBox) findViewById(R.id.playAsGuest);
        boolean playAsGuest = CheckPlayAsGuest.isChecked();
        ((BaseChessApplication) getApplication()).setGuest(playAsGuest);
        ((EditText) findViewById(R.id.UserName)).setEnabled(!playAsGuest);
        ((EditText) findViewById(R.id.Password)).setEnabled(!playAsGuest);
    }

    public void onAboutAction(View view) {
        // Opens the page in whatever app handles ACTION_VIEW for the URI, not inside this
        // activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.chess-maker.example/chess/"));
        startActivity(intent);
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Registered in onCreate, so this also runs when onResume restores the checkbox and the
        // restored value differs from the current one.
        updateLoginFields();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // This activity is the listener for both buttons of the dialog built in onRegisterAction.
        // Only the positive button opens the store listing; the negative button just closes the
        // dialog.
        if (i == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.chessclub.android"));
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so these two calls have to stay
        // ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        // The lite build gets its own layout.
        this.setContentView(isLiteBuild ? R.layout.intro_lite : R.layout.intro);

        CheckBox CheckPlayAsGuest = (CheckBox) findViewById(R.id.playAsGuest);
        CheckPlayAsGuest.setOnCheckedChangeListener(this);

        // Appends the installed versionName to the title text, for example "Chess" with version
        // "2.1" becomes "Chess v2.1". On failure the trace is printed and the title is left as it
        // was.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            TextView Title = (TextView) findViewById(R.id.Title);
            Title.setText(Title.getText() + " v" + version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Preloading runs on its own thread, so onCreate returns without waiting for it.
        Thread mThread = new Thread(this);
        mThread.start();
    }// onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the one onOptionsItemSelected checks for.
        MenuItem menuChangelog = menu.add(Menu.NONE, /*ID*/1, Menu.NONE, R.string.changelog);
        menuChangelog.setIcon(android.R.drawable.ic_menu_help);
        return true;
    }

    public void onGetFullVersionAction(View view) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.chessdroid"));
        startActivity(intent);
    }

    public void onOfflineAction(View view) {
        final Intent intent = new Intent(getApplicationContext(), OfflinePlayActivity.class);
        startActivity(intent);
    }

    public void onOnlineAction(View view) {
        final Intent intent = new Intent(getApplicationContext(), OnlineViewSeeksActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        final int id = menuItem.getItemId();
        switch (id) {
            case /*ID*/1:
                ChangelogDialog.show(this);
                break;
            default:
                // Returning false for any other id lets the framework go on handling the
                // selection.
                result = false;
        }
        return result;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves the guest flag, login and password under the keys onResume reads back. commit
        // writes them synchronously before the method returns.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("online_guest", ((CheckBox) findViewById(R.id.playAsGuest)).isChecked());
        editor.putString("online_login", ((EditText) findViewById(R.id.UserName)).getText().toString());
        editor.putString("online_password", ((EditText) findViewById(R.id.Password)).getText().toString());
        editor.commit();
    }

    public void onPgnAction(View view) {
        final Intent intent = new Intent(getApplicationContext(), PgnActivity.class);
        startActivity(intent);
    }

    public void onPreferencesAction(View view) {
        final Intent intent = new Intent(getApplicationContext(), PreferenceActivity.class);
        startActivity(intent);
    }

    public void onProblemsAction(View view) {
        final Intent intent = new Intent(getApplicationContext(), ProblemActivity.class);
        startActivity(intent);
    }

    public void onRegisterAction(View view) {
        // The server defaults to "fics" when no preference is set. Only "icc" shows a yes/no
        // dialog; its buttons go to onClick. Any other value opens the registration page directly.
        String server = PreferenceManager.getDefaultSharedPreferences(this).getString("online_server", "fics");
        if ("icc".equals(server)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.dialog_yes, this);
            builder.setNegativeButton(R.string.dialog_no, this);
            builder.setTitle(R.string.get_chess_at_icc_title);
            builder.setMessage(R.string.get_chess_at_icc_message);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.freechess.org/Register/index.html"));
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Returning to this screen ends any online session. Whatever the disconnect throws is
            // swallowed, so the rest of onResume still runs.
            OnlineService.getInstance().disconnect();
        } catch (Exception ex) {
        }

        // Each button gets its own animation resource, one per button.
        findViewById(R.id.OfflineButton).startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_right_1));
        findViewById(R.id.ProblemsButton).startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_right_2));
        findViewById(R.id.PgnButton).startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_right_3));
        findViewById(R.id.SettingsButton).startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_right_4));

        // findViewById returns null when the current layout has no such view, and then the
        // animation is skipped.
        if (findViewById(R.id.getFullVersionButton) != null) {
            findViewById(R.id.getFullVersionButton).startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_right_5));
        }

        try {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            String versionShown = preferences.getString("changelog_version_shown", "");
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            // When the stored version differs from the installed versionName, the changelog is
            // shown and the new name recorded. This makes it appear once after each version
            // change.
            if (!versionShown.equals(versionName)) {
                ChangelogDialog.show(this);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("changelog_version_shown", versionName);
                edit.commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Restores the values saved in onPause. Without saved values the checkbox is checked
        // (guest) and both fields are empty.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ((CheckBox) findViewById(R.id.playAsGuest)).setChecked(preferences.getBoolean("online_guest", true));
        ((EditText) findViewById(R.id.UserName)).setText(preferences.getString("online_login", ""));
        ((EditText) findViewById(R.id.Password)).setText(preferences.getString("online_password", ""));

        // setChecked notifies the listener only when the value changes, so this explicit call
        // makes sure the application flag and the fields match the restored state in every case.
        updateLoginFields();
    }

    @Override
    public void run() {
        // Runs on the thread started in onCreate, not on the UI thread.
        Preloader.preload();
    }
}
