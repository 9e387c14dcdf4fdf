/*
 * Hosts the engine list screen with the drawer turned off. The intent's "type" extra picks the
 * mode: "analysis" gives 1, and anything else, including a missing extra, gives 0. On first
 * creation it places a new EnginesFragment tagged "engines".
 */
package com.telbeza.chess.engine;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.telbeza.chess.DrawerActivity;
import com.telbeza.chess.R;

public class EnginesActivity extends DrawerActivity {

  static final String TAG = EnginesActivity.class.getSimpleName();
  public int mode;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    drawerEnabled = false;
    super.onCreate(savedInstanceState);

    String modeExtra = getIntent().getStringExtra("type");
    if("analysis".equals(modeExtra))
      mode = 1;
    else
      mode = 0;

    // A recreated activity keeps the fragment that the fragment manager restores.
    if (savedInstanceState != null) return;
    EnginesFragment fragment = new EnginesFragment();
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction.replace(R.id.Fragment, fragment, "engines");
    fragmentTransaction.commit();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retValue;

    switch (item.getItemId()) {
      // The action bar's home button behaves like Back.
      case android.R.id.home:
        onBackPressed();
        retValue = true;
        break;
      default:
        retValue = super.onOptionsItemSelected(item);
        break;
    }

    return retValue;
  }
}
