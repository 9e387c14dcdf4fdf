/*
 * Lets the user browse folders from the external storage root, listing only subfolders and .pgn
 * files, and returns the chosen file's absolute path to the calling activity. Every change of
 * currentDir, from onCreate, a list click or a menu item, is followed by refreshFileList, which
 * rebuilds the sorted name list and the adapter. onItemClick reads names back from that same
 * adapter, so positions always match what is shown.
 */
package com.telbeza.chess;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Simple File Manager
 */

public class FileManagerActivity extends android.support.v7.app.AppCompatActivity implements
		AdapterView.OnItemClickListener {
    public static String TAG= FileManagerActivity.class.getSimpleName();
    File currentDir;
    ListAdapter adapter;

	/**
	 * Folders pass too so they can be opened; the extension test ignores case, so "Game.PGN" is
	 * listed.
	 */
	final class PgnFileFilter implements FileFilter {
		@Override
		public final boolean accept(File file) {
			return file.isDirectory()
					|| file.getName().toLowerCase().endsWith(".pgn");
		}
	}

    /**
     * Raw comparator that casts to String; it is only given the list of names. For example "b.pgn"
     * and "A.pgn" sort as "A.pgn", "b.pgn".
     */
    public final class CaseInsensitiveComparator implements Comparator {
        @Override
        public final int compare(Object o1, Object o2) {
            String s1= (String) o1;
            String s2= (String) o2;
            return s1.toLowerCase().compareTo(s2.toLowerCase());
        }
    }

	private void refreshFileList() {
		// listFiles gives null when the folder cannot be read or is not a folder; the list then
		// stays empty.
		File[] files = currentDir
				.listFiles(new PgnFileFilter());
		ArrayList<String> listFiles = new ArrayList<>();
        // recuperation des fichiers dans un tableau
        if (files!=null) {
            for (int i = 0; i < files.length; i++) {
                // A trailing "/" marks folders, so a folder "games" shows as "games/".
                listFiles.add(files[i].getName() + (files[i].isDirectory() ? "/" : ""));
            }
        }
        Collections.sort(listFiles, new CaseInsensitiveComparator());

		// A new adapter replaces the old one on each refresh; onItemClick looks items up through
		// this field.
		adapter = new ArrayAdapter<>(this,
                R.layout.filemanager_item,
				listFiles);

		((ListView) findViewById(android.R.id.list)).setAdapter(adapter);
	}

	/**
	 * Function to read all the files from sdcard
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filemanager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.Toolbar);
        setSupportActionBar(toolbar);
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home, which closes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.pgn);

		((ListView) findViewById(android.R.id.list)).setOnItemClickListener(this);

		// Must be set before refreshFileList, which reads currentDir.
		currentDir = Environment.getExternalStorageDirectory();
		refreshFileList();
	}

	/**
	 * Dynamically creates and adds items to the options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.file_manager, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Function to process mouse click event
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (adapter != null) {
			String file = (String) adapter.getItem(position);
			// The shown name, with any "/" suffix, is resolved against the current folder.
			File f = new File(currentDir, file);
			if (f.isDirectory()) {
				currentDir = f;
				refreshFileList();
			} else {
                Log.d(TAG, "File Selected");
				Intent i = new Intent();
				Bundle b = new Bundle();
				// The caller reads the selected path under this key.
				b.putString("com.telbeza.file", f.getAbsolutePath());
				i.putExtras(b);
				setResult(RESULT_OK, i);
				finish();
			}
		}
	}

	/**
	 * Function to process menu events
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_sd) {
			currentDir = Environment.getExternalStorageDirectory();
			refreshFileList();
		} else if (item.getItemId() == R.id.menu_up) {
			// Goes up by appending "../" rather than taking the parent, so the path text grows,
			// e.g. "/sdcard" becomes "/sdcard/../".
			currentDir = new File(currentDir, "../");
			refreshFileList();
		} else {
			if (item.getItemId() == android.R.id.home) {
				finish();
			}
			// Home and unknown items return false so normal menu handling continues.
			return false;
		}

		return true;
	}
}
