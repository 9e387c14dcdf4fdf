/*
 * Opens a chat screen without drawer or menu by putting a ChatFragment into R.id.Fragment, passing
 * the chattingWith name from the intent (empty when missing) and calledFromChat false.
 */
package com.telbeza.chess;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class OnlineChatActivity extends OnlineActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so they are in place when the base onCreate runs.
        drawerEnabled = false;
        showMenu = false;
        super.onCreate(savedInstanceState);
        // A recreated activity keeps the chat fragment that the fragment manager restores.
        if (savedInstanceState != null) return;
        android.support.v4.app.FragmentTransaction fm = getSupportFragmentManager().beginTransaction();

        String who = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("chattingWith")) {
            who = bundle.getString("chattingWith");
        }

        Fragment f = new ChatFragment();
        bundle = new Bundle();
        bundle.putString("chattingWith", who);
        bundle.putBoolean("calledFromChat", false);
        f.setArguments(bundle);
        fm.replace(R.id.Fragment, f, "chat_conversation");
        fm.commit();
    }

}
