/*
 * Hosts a PositionStatsFragment for the FEN passed in the intent, with the navigation drawer
 * turned off and the home button acting as back.
 */
package com.telbeza.chess.db;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.telbeza.chess.R;
import com.telbeza.chess.DrawerActivity;

public class DbPositionStatsActivity extends DrawerActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        drawerEnabled = false;
        super.onCreate(savedInstanceState);
        // A recreated activity keeps the fragment that the fragment manager restores.
        if (savedInstanceState != null) return;
        Fragment fragment = new PositionStatsFragment();
        Bundle bundle = new Bundle();
        // The fen extra is forwarded as the fragment argument; it is null if the intent lacks it.
        bundle.putString("fen", getIntent().getStringExtra("fen"));
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.Fragment, fragment, "position_stats");
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
