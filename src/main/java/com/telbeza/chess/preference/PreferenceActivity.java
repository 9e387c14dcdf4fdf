/*
 * Hosts the top-level settings screen: on creation it puts the preferences fragment into the
 * shared fragment container, and it maps the toolbar home button to back navigation, so nested
 * setting screens pushed on the back stack are popped one at a time.
 */
package com.telbeza.chess.preference;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.telbeza.chess.R;
import com.telbeza.chess.DrawerActivity;

public class PreferenceActivity extends DrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so the flag is already false during the parent's
        // setup.
        drawerEnabled = false;
        super.onCreate(savedInstanceState);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace, not add, so the container holds a single settings fragment under the
        // "preferences" tag.
        transaction.replace(R.id.Fragment, new PreferencesFragment(), "preferences");
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Home acts like the back key, which also unwinds sub-screens from the back stack.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
