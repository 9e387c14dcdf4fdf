/*
 * Shows the server's open seeks in a list and lets the user filter, sort and act on them.
 * refreshModel pushes the saved filter and sort preferences into the SeekAdapter and starts a
 * background thread on this object that posts message 100 every five seconds. onMessage answers
 * each such message by copying model.seeks into the adapter. onPause clears the volatile polling
 * flag, which ends that loop. Four dialogs built in onCreateView send their buttons and items back
 * to onClick, which writes any changed filter or sort choice to SharedPreferences before applying
 * it again.
 */
package com.telbeza.chess.app;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.prireto.chessdroid.R;
import com.telbeza.chess.BaseFragment;
import com.telbeza.chess.BaseApplication;
import com.telbeza.chess.DrawerActivity;
import com.telbeza.chess.OnlineActivity;
import com.telbeza.chess.fics.SeekAdapter;
import com.telbeza.chess.fics.SeekComparator;
import com.telbeza.chess.fics.SeekInfo;

public final class SeekListFragment extends BaseFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, Runnable {
	View rootView;
	/**
	 * Written on the UI thread by refreshModel and onPause and read by the thread in run; volatile
	 * makes the false written by onPause visible to that loop.
	 */
	volatile boolean polling;
	SeekAdapter seekAdapter;
	AlertDialog observeDialog;
	AlertDialog entryDialog;
	AlertDialog filterDialog;
	AlertDialog sortDialog;
	/**
	 * Set in onItemClick and read by the entryDialog branch of onClick, so it is the seek whose
	 * row was tapped last.
	 */
	SeekInfo selectedEntry;
	View observeView, filterView, sortView;
	/**
	 * Set in onResume; it picks which options menu is inflated, whether the within-200 box is
	 * shown, and whether that filter is applied.
	 */
	boolean isIcc;
		
	public SeekListFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container no view is built, and rootView stays null, so onMessage and onResume skip
		// their work.
		if(container == null)
    		return null;
    	
    	rootView = inflater.inflate(R.layout.list, container, false);    	
    	final ListView listView = (ListView)rootView.findViewById(android.R.id.list);
    	listView.setOnItemClickListener(this);   	    	
		seekAdapter =  new SeekAdapter(getActivity());
		listView.setAdapter(seekAdapter);
		
		// One builder makes the observe, filter and sort dialogs: each create() takes the title
		// and view set just before it, while the yes and no buttons set here are shared, and all
		// of them report to onClick through this listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setNegativeButton(R.string.dialog_no, this);
		
		LayoutInflater factory = LayoutInflater.from(getActivity());
        builder.setTitle(R.string.online_play_observe_finger);
        observeView = factory.inflate(R.layout.online_play_observe_finger, null);
        builder.setView(observeView);
        observeDialog = builder.create();
		
        builder.setTitle(R.string.online_seek_filter);
        filterView = factory.inflate(R.layout.online_seek_filter, null);
        builder.setView(filterView);
        filterDialog = builder.create();
                
        builder.setTitle(R.string.online_seek_sort);
        sortView = factory.inflate(R.layout.online_seek_sort, null);
        builder.setView(sortView);
        sortDialog = builder.create();
        
		// A fresh builder keeps the shared yes button off the entry dialog; the "-" title is
		// replaced in onItemClick by the seek's user name, and item taps reach onClick as which 0
		// to 3 in the order of online_seek_list_select.
		builder = new AlertDialog.Builder(getActivity());
		builder.setNegativeButton(R.string.dialog_no, this);
        builder.setTitle("-");
        builder.setItems(R.array.online_seek_list_select, this);
        entryDialog = builder.create();
        
        return rootView;
    }
	
    private void applySortPrefs() {
    	// The stored criteria is the spinner position saved in onClick, so it indexes the values
    	// array directly; a position past that array's end would throw
    	// ArrayIndexOutOfBoundsException. With nothing saved, the first criteria and ascending
    	// order are used.
    	String chosenSortCriteria = getResources().getStringArray(R.array.online_seek_sort_criteria_values)[preferences.getInt("online_seek_sort_criteria",0)];
		seekAdapter.sorter = new SeekComparator(chosenSortCriteria, preferences.getBoolean("online_seek_sort_ascending", true));		
    }
    
    private void applyFilterPrefs() {
		// In unrated-only mode the saved rated, unrated and within-200 prefs are ignored and no
		// statistics are passed; these are the same values the filter dialog forces and locks for
		// this mode.
		if(model.unratedOnly) {
			seekAdapter.setFilters(
					preferences.getBoolean("online_seek_filter_bullet", true),
					preferences.getBoolean("online_seek_filter_blitz", true),
					preferences.getBoolean("online_seek_filter_standard", true),
					preferences.getBoolean("online_seek_filter_variants", false),
					//Rated off, unrated on
					false,
					true,
					preferences.getBoolean("online_seek_filter_human", true),
					preferences.getBoolean("online_seek_filter_computer", true),
					//No within 200 points filter
					false,
					null);
		} else {
			// These defaults match the ones used to fill the filter dialog in
			// onOptionsItemSelected, so an untouched dialog shows what is applied: variants and
			// within200 default to off, the rest to on.
			seekAdapter.setFilters(
					preferences.getBoolean("online_seek_filter_bullet", true), 
					preferences.getBoolean("online_seek_filter_blitz", true), 
					preferences.getBoolean("online_seek_filter_standard", true),
					preferences.getBoolean("online_seek_filter_variants", false),
					preferences.getBoolean("online_seek_filter_rated", true),
					preferences.getBoolean("online_seek_filter_unrated", true),
					preferences.getBoolean("online_seek_filter_human", true),
					preferences.getBoolean("online_seek_filter_computer", true),
					//Within 200 filter only on ICC
					isIcc ? preferences.getBoolean("online_seek_filter_within200", false) : false,
					model.getStatistics());
		}
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// preferences is taken from the activity here, before any menu action reads it; the menu
		// inflated depends on isIcc as last set in onResume.
		preferences = ((OnlineActivity)getActivity()).prefs;
		if(isIcc) {
			inflater.inflate(R.menu.seek_icc, menu);
		} else {
			inflater.inflate(R.menu.seek_fics, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
    
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {		
        if(item.getItemId() == R.id.menu_seek){        	
        	((OnlineActivity)getActivity()).showSeekDialog();
	        return true;
        } else if(item.getItemId() == R.id.menu_sort){
        	((Spinner)sortView.findViewById(R.id.SeekSortCriteria)).setSelection(preferences.getInt("online_seek_sort_criteria",0));
        	((CheckBox)sortView.findViewById(R.id.SeekSortAscending)).setChecked(preferences.getBoolean("online_seek_sort_ascending", true));
        	sortDialog.show();
        } else if(item.getItemId() == R.id.menu_filter){
        	// When serverType is 1 only the bullet box's label changes to lightning; its pref key
        	// stays online_seek_filter_bullet.
        	if(model.serverType == 1) {
        		((CheckBox)filterView.findViewById(R.id.SeekFilterBullet)).setText(R.string.online_seek_filter_lightning);
        	}
        	((CheckBox)filterView.findViewById(R.id.SeekFilterBullet)).setChecked(preferences.getBoolean("online_seek_filter_bullet", true));
        	((CheckBox)filterView.findViewById(R.id.SeekFilterBlitz)).setChecked(preferences.getBoolean("online_seek_filter_blitz", true));
        	((CheckBox)filterView.findViewById(R.id.SeekFilterStandard)).setChecked(preferences.getBoolean("online_seek_filter_standard", true));
        	((CheckBox)filterView.findViewById(R.id.SeekFilterVariants)).setChecked(preferences.getBoolean("online_seek_filter_variants", false));
        	((CheckBox)filterView.findViewById(R.id.SeekFilterRated)).setChecked(preferences.getBoolean("online_seek_filter_rated", true));
        	((CheckBox)filterView.findViewById(R.id.SeekFilterUnrated)).setChecked(preferences.getBoolean("online_seek_filter_unrated", true));
        	((CheckBox)filterView.findViewById(R.id.SeekFilterHuman)).setChecked(preferences.getBoolean("online_seek_filter_human", true));
        	((CheckBox)filterView.findViewById(R.id.SeekFilterComputer)).setChecked(preferences.getBoolean("online_seek_filter_computer", true));
        	((CheckBox)filterView.findViewById(R.id.SeekFilterWithin200)).setChecked(preferences.getBoolean("online_seek_filter_within200", false));
        	filterView.findViewById(R.id.SeekFilterWithin200).setVisibility(isIcc ? View.VISIBLE : View.GONE);
        	// In unrated-only mode the rated, unrated and within-200 boxes are set to the values
        	// applyFilterPrefs uses for that mode and then disabled, so the user cannot change
        	// them.
        	if (model.unratedOnly) {
        		((CheckBox)filterView.findViewById(R.id.SeekFilterRated)).setChecked(false);
        		((CheckBox)filterView.findViewById(R.id.SeekFilterUnrated)).setChecked(true);
        		((CheckBox)filterView.findViewById(R.id.SeekFilterWithin200)).setChecked(false);
        		filterView.findViewById(R.id.SeekFilterRated).setEnabled(false);
        		filterView.findViewById(R.id.SeekFilterUnrated).setEnabled(false);
        		filterView.findViewById(R.id.SeekFilterWithin200).setEnabled(false);
        	}
        	filterDialog.show();
        } else if(item.getItemId() == R.id.menu_online_play_observe_finger){
        	observeDialog.show();
        	return true;
        } else if(item.getItemId() == R.id.menu_online_observe_lecturebot){
        	model.sendCommand("observe LectureBot");
        	return true;
        } else if(item.getItemId() == R.id.menu_online_play_problembot){
        	model.sendCommand("play ProblemBot");
        	return true;
        } else if(item.getItemId() == R.id.menu_online_play_trainingbot){
        	model.sendCommand("play TrainingBot");
        	return true;
        }
        return super.onOptionsItemSelected(item);
	}
	
    @Override
	public void refreshModel() {		
		super.refreshModel();
		//Apply preferences to seekAdapter
		applyFilterPrefs();
		applySortPrefs();
		//Start polling seekAdapter
		polling = true;
		new Thread(SeekListFragment.this).start();
	}
    
	@Override
	public void onMessage(Message msg) {
		super.onMessage(msg);
		// The message is ignored until a view, an adapter and a model all exist.
		if(rootView != null && seekAdapter != null && model != null) {
			switch (msg.what) {
			case 100:
				// An empty seek map shows the progress bar instead of the list, so the list stays
				// hidden until at least one seek has arrived.
				if(model.seeks.values().size() > 0) {
	    			rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
	    			rootView.findViewById(android.R.id.list).setVisibility(View.VISIBLE);    			
				} else {
					rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
	    			rootView.findViewById(android.R.id.list).setVisibility(View.GONE); 
				}
				seekAdapter.updateSeeks(model.seeks.values());    			
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(dialog.equals(observeDialog)) {
			// -1 is DialogInterface.BUTTON_POSITIVE; No does nothing. The checked radio button
			// picks the command and the field's text is appended as typed; with no button checked
			// nothing is sent.
			if(which == -1) {
        		if (((RadioButton)observeView.findViewById(R.id.FingerPlayer)).isChecked()) {
        			model.sendCommand("finger " + ((EditText)observeView.findViewById(R.id.ObservePlayerOrGame)).getText().toString());
        		} else if (((RadioButton)observeView.findViewById(R.id.Observe)).isChecked()) {
        			model.sendCommand("observe " + ((EditText)observeView.findViewById(R.id.ObservePlayerOrGame)).getText().toString());
        		} else if (((RadioButton)observeView.findViewById(R.id.Play)).isChecked()) {
        			model.sendCommand("play " + ((EditText)observeView.findViewById(R.id.ObservePlayerOrGame)).getText().toString());
        		}
        	}
		} else if(dialog.equals(entryDialog)) {
			switch (which) {
			case 0: //accept seek
				// Accepting sends play with the seek's index, not its user name.
				model.sendCommand("play " + selectedEntry.index);
				break;
			case 1://finger
				model.sendCommand("finger " + selectedEntry.userName);
				break;
			case 2://talk
				((OnlineActivity)getActivity()).openChat(selectedEntry.userName, false);
				break;
			case 3://+notify
				model.sendCommand("+notify " + selectedEntry.userName);
				// After the user is added to the server's notify list, the model's cached notify
				// list is cleared.
				model.clearNotifyList();
				break;

			default:
				break;
			}
		} else if(dialog.equals(filterDialog)) {
			if(which == -1) {
				boolean bullet = ((CheckBox)filterView.findViewById(R.id.SeekFilterBullet)).isChecked();
				boolean blitz = ((CheckBox)filterView.findViewById(R.id.SeekFilterBlitz)).isChecked();
				boolean standard = ((CheckBox)filterView.findViewById(R.id.SeekFilterStandard)).isChecked();
				boolean variants = ((CheckBox)filterView.findViewById(R.id.SeekFilterVariants)).isChecked();
				
				boolean rated = ((CheckBox)filterView.findViewById(R.id.SeekFilterRated)).isChecked();
				boolean unrated = ((CheckBox)filterView.findViewById(R.id.SeekFilterUnrated)).isChecked();
				
				boolean human = ((CheckBox)filterView.findViewById(R.id.SeekFilterHuman)).isChecked();
				boolean computer = ((CheckBox)filterView.findViewById(R.id.SeekFilterComputer)).isChecked();
				
				boolean extra = ((CheckBox)filterView.findViewById(R.id.SeekFilterWithin200)).isChecked();
				
				//Check seeks filter, at least one from each group
				if(!bullet && !blitz && !standard && !variants) {
					bullet = blitz = standard = true;
				}
				if(!rated && !unrated) {
					rated = unrated = true;
				}
				if(!human && !computer) {
					human = computer = true;
				}
							
				//Save on preferences
				SharedPreferences.Editor prefsEditor = preferences.edit();
				prefsEditor.putBoolean("online_seek_filter_bullet", bullet);
				prefsEditor.putBoolean("online_seek_filter_blitz", blitz);
				prefsEditor.putBoolean("online_seek_filter_standard", standard);
				prefsEditor.putBoolean("online_seek_filter_variants", variants);
				prefsEditor.putBoolean("online_seek_filter_rated", rated);
				prefsEditor.putBoolean("online_seek_filter_unrated", unrated);
				prefsEditor.putBoolean("online_seek_filter_human", human);
				prefsEditor.putBoolean("online_seek_filter_computer", computer);
				prefsEditor.putBoolean("online_seek_filter_within200", extra);
				prefsEditor.commit();
				
				applyFilterPrefs();	
				// The adapter is refilled from the model so the new filter shows at once instead
				// of at the next poll.
				seekAdapter.updateSeeks(model.seeks.values());
			}
		} else if(dialog.equals(sortDialog)) {
			if(which == -1) {
				// The spinner position is stored as it is; applySortPrefs later uses it as an
				// index into the criteria values array.
				int sortCriteria = ((Spinner)sortView.findViewById(R.id.SeekSortCriteria)).getSelectedItemPosition();
				boolean sortAscending = ((CheckBox)sortView.findViewById(R.id.SeekSortAscending)).isChecked();
				//Save on preferences
				SharedPreferences.Editor prefsEditor = preferences.edit();
				prefsEditor.putInt("online_seek_sort_criteria", sortCriteria);
				prefsEditor.putBoolean("online_seek_sort_ascending", sortAscending);
				prefsEditor.commit();
				applySortPrefs();
				seekAdapter.updateSeeks(model.seeks.values());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		if(seekAdapter != null) {
			try {
				// The seek is kept for onClick; if fetching it throws, the trace is printed and no
				// dialog is shown.
				selectedEntry = seekAdapter.getSeek(position);
				entryDialog.setTitle(seekAdapter.getSeek(position).userName);
				entryDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}			
	}

	@Override
	public void run() {
		try {
			// The first post comes after half a second, then one every five seconds while polling
			// holds. Any exception, including an interrupt or a null activity after detach, ends
			// the thread without notice.
			Thread.sleep(500);
			while(polling) {			
				((OnlineActivity)getActivity()).postMessage(100);
				Thread.sleep(5000);
			}
		}catch (Exception e) {}
	}
	
	 @Override
	public void onResume() {
		super.onResume();
		// With no view built in onCreateView, the navigation title, the game session and isIcc are
		// all left unset.
		if(rootView != null) {
			((DrawerActivity)getActivity()).updateNavigation(getString(R.string.online_list_seeks), false);
			((OnlineActivity)getActivity()).startGameSession(SeekListFragment.this, false, false, false);
			// The server key defaults to getServerName(), and only an exact "icc" counts as
			// ICC.
			isIcc = "icc".equals(preferences.getString("online_server", ((BaseApplication)getActivity().getApplication()).getServerName()));
		}
	}
	 
	 @Override
	public void onPause() {
		super.onPause();
		// Lets the polling thread leave its loop the next time it checks the flag.
		polling = false;
	}
	 
	@Override
	public void onDestroyView() {
		// Releases the dialogs and inflated views built in onCreateView; a new onCreateView builds
		// them again.
		filterDialog = null;
		entryDialog = null;
		sortDialog = null;
		sortView = null;
		filterView = null;
		super.onDestroyView();
	}
}
