/*
 * Base activity that sets up the toolbar and, when drawerEnabled is true, a navigation drawer
 * whose toggle also serves as the home button. Drawer buttons either start other activities or
 * swap fragments into the R.id.Fragment container. Each swap is pushed on the back stack under its
 * tag, so getCurrentFragmentTag can skip re-adding the fragment already shown. updateNavigation
 * switches the home button between the drawer indicator and a back arrow, and
 * onOptionsItemSelected and onKeyDown route home and back presses to match. Without the drawer,
 * drawerLayout and drawerToggle stay null, which is why each drawer call checks drawerEnabled
 * first.
 */
package com.telbeza.chess;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telbeza.chess.db.DbSearchFragment;
import com.telbeza.chess.preference.PreferencesFragment;

public class DrawerActivity extends android.support.v7.app.AppCompatActivity {
    private DrawerLayout drawerLayout;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    /**
     * Set by updateNavigation; when true, the home button acts as back instead of toggling the
     * drawer.
     */
    private boolean backArrowMode = false;
    /**
     * Read in onCreate to choose the layout, and the drawer objects are only built there, so it
     * must be set before onCreate runs.
     */
    public boolean drawerEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(this.drawerEnabled ? R.layout.common_activity_drawer : R.layout.common_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.Toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (this.drawerEnabled) {
            this.drawerLayout = (DrawerLayout) findViewById(R.id.root);
            this.drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, this.drawerLayout, R.string.drawer_open, R.string.drawer_close) {

                @Override
                public final void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }

                @Override
                public final void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }
            };
            this.drawerLayout.setDrawerListener(this.drawerToggle);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after state restore, so the indicator matches whether the drawer came
        // back open.
        super.onPostCreate(savedInstanceState);
        if (this.drawerEnabled)
            this.drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.drawerEnabled) {
            this.drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public final void closeDrawer() {
        if (this.drawerEnabled)
            this.drawerLayout.closeDrawers();
    }

    /**
     * A null tag keeps the current title. Back-arrow mode closes the drawer and hides its
     * indicator. The flag is stored even without a drawer, so onOptionsItemSelected still treats
     * home as back.
     */
    public final void updateNavigation(String tag, boolean backArrowMode) {
        if (tag != null) {
            getSupportActionBar().setTitle(tag);
        }
        this.backArrowMode = backArrowMode;
        if (this.drawerEnabled) {
            if (backArrowMode) {
                closeDrawer();
                this.drawerToggle.setDrawerIndicatorEnabled(false);
            } else {
                this.drawerToggle.setDrawerIndicatorEnabled(true);
            }
        }
    }

    public final void showStatus(int resourceId) {
        TextView status = (TextView) findViewById(R.id.Statusbar);
        status.setText(resourceId);
        status.setVisibility(View.VISIBLE);
    }

    public final void hideStatus() {
        ((TextView) findViewById(R.id.Statusbar)).setVisibility(View.GONE);
    }

    /**
     * Skips the replace when the database fragment is already on top, so repeated taps don't stack
     * duplicate entries.
     */
    public void onDatabaseAction(View view) {
        if (!"database".equals(getCurrentFragmentTag())) {
            replaceFragment(new DbSearchFragment(), "database");
        }
    }

    public void onOfflineAction(View view) {
        startActivity(new Intent(getApplicationContext(), OfflinePlayActivity.class));
    }

    public void onProblemsAction(View view) {
        startActivity(new Intent(getApplicationContext(), ProblemActivity.class));
    }

    public void onPreferencesAction(View view) {
        if (!"preferences".equals(getCurrentFragmentTag())) {
            replaceFragment(new PreferencesFragment(), "preferences");
        }
    }

    /**
     * Starts PgnActivity only when the helper returns true; otherwise, once request 100 is
     * granted, onRequestPermissionsResult calls this again with a null view.
     */
    public void onPgnAction(View view) {
        if (PermissionHelper.requestWriteStoragePermission(this, 100)) {
            startActivity(new Intent(getApplicationContext(), PgnActivity.class));
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only the first press counts. An open drawer is closed and the press consumed. With an
        // empty back stack, the onRootBack hook runs before the normal back handling in super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (this.drawerEnabled && this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                this.drawerLayout.closeDrawers();
                return true;
            } else if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                onRootBack();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the first grant result is checked; a denial or an empty result does nothing beyond
        // super.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 100:
                    onPgnAction(null);
                    break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onRootBack() {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        boolean result = true;
        // In drawer mode the toggle consumes home taps to open or close the drawer. In back-arrow
        // mode, or without a drawer, a home tap acts as back. Anything else goes to super.
        if (!this.backArrowMode && this.drawerEnabled) {
            handled = this.drawerToggle.onOptionsItemSelected(item);
            if (handled) {
                return result;
            }
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return result;
        }
        result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * The tag names both the fragment and its back stack entry, which getCurrentFragmentTag reads
     * back; each call adds one entry, so back undoes it.
     */
    public final void replaceFragment(Fragment fragment, String tag) {
        android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.Fragment, fragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    public final String getCurrentFragmentTag() {
        // Returns null on an empty back stack, so the tag checks above still allow the first push.
        return getSupportFragmentManager().getBackStackEntryCount() == 0 ? null : getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
    }
}
