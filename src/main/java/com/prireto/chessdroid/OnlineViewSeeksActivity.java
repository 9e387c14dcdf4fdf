/*
 * Shows the server's list of seeks and lets the user filter and sort it, act on a seek, or send
 * play, observe and finger commands and menu shortcut commands. An update loop posts message 100,
 * first after half a second and then every five seconds. handleUiMessage answers it by reloading
 * the adapter from connection.seeks. Message 1, which follows the attach to the service, applies
 * the stored filter and sort and rebuilds the menu so the server-specific items appear. Filter and
 * sort settings live in prefs: each dialog is filled from prefs when it opens and writes back when
 * confirmed. applySeekFilter or applySeekSort then pushes the settings to the adapter, followed by
 * a message 100 so the list refreshes at once. Every dialog click arrives in onDialogClick, which
 * tells the dialogs apart by comparing against the stored instances.
 */
package com.prireto.chessdroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.telbeza.chess.OnlineActivity;
import com.telbeza.chess.OnlineChatConversationActivity;
import com.telbeza.chess.fics.SeekInfo;
import com.telbeza.chess.fics.SeekAdapter;
import com.telbeza.chess.fics.SeekComparator;

import java.util.Calendar;

public class OnlineViewSeeksActivity extends OnlineActivity implements AdapterView.OnItemClickListener {
    static final Object seekLock = new Object();
    // Any build under another package name is the lite version
    static final boolean isLiteBuild = !"com.example.chessdroid".equals(OnlineViewSeeksActivity.class
            .getPackage().getName());
    /**
     * Adapter behind the SeekList view. It holds the current filters and sorter, and
     * handleUiMessage refills it with seeks.
     */
    SeekAdapter seekAdapter;
    /**
     * Set by onItemClick and read by the seek action dialog's branch of onDialogClick.
     */
    SeekInfo selectedSeek;
    /**
     * Filter, sort and play/observe/finger dialogs are each built once in onCreate together with
     * their inflated content views. The views are kept so their widgets can be read and preset
     * later.
     */
    AlertDialog seekFilterDialog;
    View seekFilterView;
    AlertDialog seekSortDialog;
    View seekSortView;
    AlertDialog playObserveDialog;
    View playObserveView;
    /**
     * List dialog with no yes/no buttons. Its item index arrives as the button value in
     * onDialogClick.
     */
    AlertDialog seekActionDialog;
    /**
     * Checked in runUpdateLoop and handleUiMessage, and dismissed in onDestroy.
     */
    ExpirationNotice helper;

    /**
     * The defaults here must match those onFilterAction uses to preset the dialog, so the dialog
     * shows the filter that is actually in force. The connection statistics are passed along with
     * the nine flags.
     */
    private void applySeekFilter() {
        seekAdapter.setFilters(
                prefs.getBoolean("online_seek_filter_bullet", true),
                prefs.getBoolean("online_seek_filter_blitz", true),
                prefs.getBoolean("online_seek_filter_standard", true),
                prefs.getBoolean("online_seek_filter_variants", false),
                prefs.getBoolean("online_seek_filter_rated", true),
                prefs.getBoolean("online_seek_filter_unrated", true),
                prefs.getBoolean("online_seek_filter_human", true),
                prefs.getBoolean("online_seek_filter_computer", true),
                prefs.getBoolean("online_seek_filter_within200", false),
                connection.getStatistics());
    }

    private void applySeekSort() {
        // The stored sort position indexes the criteria value array. The sort dialog stores the
        // spinner position, so both must list criteria in the same order.
        seekAdapter.sorter = new SeekComparator(getResources()
                        .getStringArray(R.array.online_seek_sort_criteria_values)[prefs.getInt("online_seek_sort_criteria", 0)],
                prefs.getBoolean("online_seek_sort_ascending", true));
    }

    @Override
    public final void runUpdateLoop() throws InterruptedException {
        // Once expired, the loop returns at once and no refresh messages are posted.
        if (helper.isExpired())
            return;
        // Refresh the seek list every five seconds
        Thread.sleep(500);
        handler.sendMessage(Message.obtain(handler, 100));
        // The loop has no exit condition; it ends only when a sleep is interrupted and the
        // InterruptedException leaves the method.
        while (true) {
            Thread.sleep(5000);
            handler.sendMessage(Message.obtain(handler, 100));
        }
    }

    @Override
    public final void onDialogClick(DialogInterface dialogInterface, int button) {
        // Dialogs are told apart by comparing with the stored instances, because all of them use
        // this activity as their click listener.
        if (dialogInterface.equals(playObserveDialog)) {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // Each radio choice sends its command word followed by the entered text, so
                // "observe " plus "123" becomes "observe 123". If no radio button is checked,
                // nothing is sent.
                if (((RadioButton) playObserveView.findViewById(R.id.FingerPlayer)).isChecked()) {// finger
                    // another player
                    connection.sendCommand("finger "
                            + ((EditText) playObserveView
                            .findViewById(R.id.ObservePlayerOrGame)).getText()
                            .toString());
                } else if (((RadioButton) playObserveView.findViewById(R.id.Observe)).isChecked()) {
                    connection.sendCommand("observe "
                            + ((EditText) playObserveView
                            .findViewById(R.id.ObservePlayerOrGame)).getText()
                            .toString());
                } else if (((RadioButton) playObserveView.findViewById(R.id.Play)).isChecked()) {
                    connection.sendCommand("play "
                            + ((EditText) playObserveView
                            .findViewById(R.id.ObservePlayerOrGame)).getText()
                            .toString());
                }
            }
        } else if (dialogInterface.equals(seekActionDialog)) {
            // Item positions 0 to 3 follow the order of the online_seek_list_select array.
            switch (button) {
                case 0: // Play
                    // Uses the seek's index from the server rather than its position in the list,
                    // which can differ after filtering and sorting.
                    connection.sendCommand("play " + selectedSeek.index);
                    break;
                case 1: // Finger
                    connection.sendCommand("finger " + selectedSeek.userName);
                    break;
                case 2: // Tell
                    // The chat screen reads its channel from this static field, so it is set
                    // before the activity starts.
                    OnlineChatConversationActivity.channel = selectedSeek.userName;
                    startActivity(new Intent(getApplicationContext(), OnlineChatConversationActivity.class));
                    break;
                case 3: // Notify
                    connection.sendCommand("+notify " + selectedSeek.userName);
                    // The notify list is cleared right after the +notify command is sent.
                    connection.clearNotifyList();
                    break;
            }
        } else if (dialogInterface.equals(seekSortDialog)) {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // Stores the spinner position, which applySeekSort later uses as an index into the
                // criteria array.
                int sort = ((Spinner) seekSortView.findViewById(R.id.SeekSortCriteria)).getSelectedItemPosition();
                boolean asc = ((CheckBox) seekSortView.findViewById(R.id.SeekSortAscending)).isChecked();

                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("online_seek_sort_criteria", sort);
                edit.putBoolean("online_seek_sort_ascending", asc);
                edit.commit();
                applySeekSort();
                // Posts a refresh at once instead of waiting up to five seconds for the update
                // loop.
                handler.sendMessage(Message.obtain(handler, 100));
            }
        } else if (dialogInterface.equals(seekFilterDialog)) {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                boolean bullet = ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterBullet)).isChecked();
                boolean blitz = ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterBlitz)).isChecked();
                boolean standard = ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterStandard)).isChecked();
                boolean variants = ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterVariants)).isChecked();
                boolean rated = ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterRated)).isChecked();
                boolean unrated = ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterUnrated)).isChecked();
                boolean human = ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterHuman)).isChecked();
                boolean computer = ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterComputer)).isChecked();
                boolean within200 = ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterWithin200)).isChecked();

                // An empty selection is replaced with a default. With no time class checked,
                // bullet, blitz and standard are turned back on while variants stays off. The same
                // happens for rated/unrated and human/computer below, so every group always lets
                // some seeks through. within200 is left as chosen.
                if (!bullet && !blitz && !standard && !variants) {
                    bullet = blitz = standard = true;
                }
                if (!rated && !unrated) {
                    rated = unrated = true;
                }
                if (!human && !computer) {
                    human = computer = true;
                }
                // The adjusted values are stored, so reopening the dialog shows what the filter
                // really uses.
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("online_seek_filter_bullet", bullet);
                edit.putBoolean("online_seek_filter_blitz", blitz);
                edit.putBoolean("online_seek_filter_standard", standard);
                edit.putBoolean("online_seek_filter_variants", variants);
                edit.putBoolean("online_seek_filter_rated", rated);
                edit.putBoolean("online_seek_filter_unrated", unrated);
                edit.putBoolean("online_seek_filter_human", human);
                edit.putBoolean("online_seek_filter_computer", computer);
                edit.putBoolean("online_seek_filter_within200", within200);
                edit.commit();
                applySeekFilter();
                handler.sendMessage(Message.obtain(handler, 100));
            }
        }
    }

    @Override
    public final void handleUiMessage(Message message) {
        // The count of messages the connection has handled; the notice below is shown only once it
        // is above 1.
        final int messageId = connection.getMessageCount();

        // Only the non-lite build checks a fixed time limit. Past it, the notice is shown and,
        // once the helper reports expiry, the connection is closed.
        if (!isLiteBuild) {
            Calendar limit = Calendar.getInstance();
            limit.set(2012, 4, 31);
            if (System.currentTimeMillis() > limit.getTimeInMillis()) {
                if (messageId > 1) {
                    helper.show(this);
                }
                if (helper.isExpired()) {
                    connection.disconnect(0);
                }
            }
        }

        switch (message.what) {
            case 1:
                // Message 1 follows the attach to the service, which may come after onResume.
                applySeekFilter();
                applySeekSort();
                // Makes the menu rebuild, so onCreateOptionsMenu runs again now that connection is
                // set and adds the server-specific items.
                invalidateOptionsMenu();
                break;
            case 100:
                // Refills the adapter from the connection's current seeks; the adapter applies the
                // filters and sorter set on it.
                seekAdapter.updateSeeks(connection.seeks.values());
                break;
        } // switch
    }

    public void onAddAction(View view) {
        showSeekDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lite build uses its own layout.
        this.setContentView(isLiteBuild ? R.layout.online_view_seeks_lite : R.layout.online_view_seeks);

        ListView list = (ListView) findViewById(R.id.SeekList);
        list.setOnItemClickListener(this);

        seekAdapter = new SeekAdapter(getApplicationContext());
        list.setAdapter(seekAdapter);

        // One builder is reused for three dialogs. The yes/no buttons set once are shared by all
        // three, and each create() takes the title and view set just before it, so the order of
        // these steps matters.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        LayoutInflater layoutInflater = LayoutInflater.from(this);

        builder.setPositiveButton(R.string.dialog_yes, this);
        builder.setNegativeButton(R.string.dialog_no, this);

        builder.setTitle(R.string.online_play_observe_finger);
        playObserveView = layoutInflater.inflate(R.layout.online_play_observe_finger, null);
        builder.setView(playObserveView);
        playObserveDialog = builder.create();

        builder.setTitle(R.string.online_seek_filter);
        seekFilterView = layoutInflater.inflate(R.layout.online_seek_filter, null);
        builder.setView(seekFilterView);
        seekFilterDialog = builder.create();

        builder.setTitle(R.string.online_seek_sort);
        seekSortView = layoutInflater.inflate(R.layout.online_seek_sort, null);
        builder.setView(seekSortView);
        seekSortDialog = builder.create();

        // A fresh builder, so the action list gets no yes/no buttons. The "-" title is replaced
        // with the seek's user name in onItemClick.
        builder = new AlertDialog.Builder(this);
        builder.setTitle("-");
        builder.setItems(R.array.online_seek_list_select, this);
        seekActionDialog = builder.create();

        helper = new ExpirationNotice();

        // Tells the base activity to run this activity's update loop.
        this.usesUpdateThread = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item 100 is always present. The rest depend on the connection's serverType and are added
        // only after the attach.
        menu.add(Menu.NONE, /*ID*/100, Menu.NONE, R.string.menu_online_play_observe_finger)
                .setIcon(android.R.drawable.ic_menu_view);

        // The server's commands wait for the attach to the service (message 1 rebuilds the menu).
        if (connection == null)
            return true;
        // Server type 1 gets items 106 and 102–105. Any other type gets 102–105 with a bullet
        // label on 102, plus 107 and 108. onOptionsItemSelected sends different commands for the
        // shared ids according to the same test.
        if (connection.serverType == 1) {
            menu.add(Menu.NONE, /*ID*/106, Menu.NONE, R.string.menu_online_observe_lecturebot)
                    .setIcon(android.R.drawable.ic_menu_info_details);
            menu.add(Menu.NONE, /*ID*/102, Menu.NONE, R.string.menu_online_observe_highest_lightning)
                    .setIcon(android.R.drawable.ic_menu_info_details);
            menu.add(Menu.NONE, /*ID*/103, Menu.NONE, R.string.menu_online_observe_highest_blitz)
                    .setIcon(android.R.drawable.ic_menu_info_details);
            menu.add(Menu.NONE, /*ID*/104, Menu.NONE, R.string.menu_online_observe_highest_standard)
                    .setIcon(android.R.drawable.ic_menu_info_details);
            menu.add(Menu.NONE, /*ID*/105, Menu.NONE, R.string.menu_online_examine_last_played_game)
                    .setIcon(android.R.drawable.ic_menu_info_details);
        } else {
            menu.add(Menu.NONE, /*ID*/102, Menu.NONE, R.string.menu_online_observe_highest_bullet)
                    .setIcon(android.R.drawable.ic_menu_info_details);
            menu.add(Menu.NONE, /*ID*/103, Menu.NONE, R.string.menu_online_observe_highest_blitz)
                    .setIcon(android.R.drawable.ic_menu_info_details);
            menu.add(Menu.NONE, /*ID*/104, Menu.NONE, R.string.menu_online_observe_highest_standard)
                    .setIcon(android.R.drawable.ic_menu_info_details);
            menu.add(Menu.NONE, /*ID*/105, Menu.NONE, R.string.menu_online_examine_last_played_game)
                    .setIcon(android.R.drawable.ic_menu_info_details);
            menu.add(Menu.NONE, /*ID*/107, Menu.NONE, R.string.menu_online_play_problembot)
                    .setIcon(android.R.drawable.ic_menu_info_details);
            menu.add(Menu.NONE, /*ID*/108, Menu.NONE, R.string.menu_online_play_trainingbot)
                    .setIcon(android.R.drawable.ic_menu_info_details);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Dismisses the notice before the activity's window is torn down.
        helper.dismiss();
        super.onDestroy();
    }

    public void onFilterAction(View view) {
        // On server type 1 the bullet checkbox is relabelled. The label is not set back for other
        // server types.
        if (connection.serverType == 1) {
            ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterBullet)).setText(R.string.online_seek_filter_lightning);
        }

        ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterBullet)).setChecked(
                prefs.getBoolean("online_seek_filter_bullet", true));
        ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterBlitz)).setChecked(
                prefs.getBoolean("online_seek_filter_blitz", true));
        ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterStandard)).setChecked(
                prefs.getBoolean("online_seek_filter_standard", true));
        ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterVariants)).setChecked(
                prefs.getBoolean("online_seek_filter_variants", false));
        ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterRated)).setChecked(
                prefs.getBoolean("online_seek_filter_rated", true));
        ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterUnrated)).setChecked(
                prefs.getBoolean("online_seek_filter_unrated", true));
        ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterHuman)).setChecked(
                prefs.getBoolean("online_seek_filter_human", true));
        ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterComputer)).setChecked(
                prefs.getBoolean("online_seek_filter_computer", true));
        ((CheckBox) seekFilterView.findViewById(R.id.SeekFilterWithin200)).setChecked(
                prefs.getBoolean("online_seek_filter_within200", false));

        // The widgets are preset from prefs each time, so cancelling the dialog leaves the stored
        // filter unchanged.
        seekFilterDialog.show();
    }

    public void onItemClick(AdapterView parent, View v, int position, long id) {
        if (seekAdapter != null) {
            // Kept for onDialogClick, which runs after the user picks an action from the dialog.
            selectedSeek = seekAdapter.getSeek(position);
            seekActionDialog.setTitle(seekAdapter.getSeek(position).userName);
            seekActionDialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        final int id = menuItem.getItemId();
        switch (id) {
            case /*ID*/100:
                playObserveDialog.show();
                break;
            case /*ID*/102:
                if (connection.serverType == 1) {
                    // Each id sends one fixed command string, chosen by serverType where the id is
                    // shared by both menus.
                    connection.sendCommand("observe /l");
                } else {
                    connection.sendCommand("follow *BR-C");
                }
                break;
            case /*ID*/103:
                if (connection.serverType == 1) {
                    connection.sendCommand("observe /b");
                } else {
                    connection.sendCommand("follow *bR-C");
                }
                break;
            case /*ID*/104:
                if (connection.serverType == 1) {
                    connection.sendCommand("observe /s");
                } else {
                    connection.sendCommand("follow *sR-C");
                }
                break;
            case /*ID*/105:
                if (connection.serverType == 1) {
                    connection.sendCommand("exl");
                } else {
                    connection.sendCommand("examine -1");
                }
                break;
            case /*ID*/106:
                connection.sendCommand("observe LectureBot");
                break;
            case /*ID*/107:
                connection.sendCommand("play ProblemBot");
                break;
            case /*ID*/108:
                connection.sendCommand("play TrainingBot");
                break;
            default:
                // Ids not handled here go to the base activity.
                result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A service that attaches later sends message 1, which applies them then.
        if (connection == null)
            return;
        // Covers the case where the service is already attached when the activity resumes.
        applySeekFilter();
        applySeekSort();
    }

    public void onSortAction(View view) {
        ((Spinner) seekSortView.findViewById(R.id.SeekSortCriteria)).setSelection(
                prefs.getInt("online_seek_sort_criteria", 0));
        ((CheckBox) seekSortView.findViewById(R.id.SeekSortAscending)).setChecked(
                prefs.getBoolean("online_seek_sort_ascending", true));

        seekSortDialog.show();
    }
}
