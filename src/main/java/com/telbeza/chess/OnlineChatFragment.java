/*
 * Hosts the three chat tabs in a ViewPager with a TabLayout and passes activity messages on to
 * them. It does not extend BaseFragment, so it holds no model. onMessage forwards each message to
 * every tab fragment the adapter has created so far. The add menu item opens the channel dialog on
 * tab 0 and the friend dialog on any other tab. The first tab shown comes from the "tabSelected"
 * argument, or tab 1 (friends) without it.
 */
package com.telbeza.chess;

import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public final class OnlineChatFragment extends Fragment implements MessageCallback {
    ChatPagerAdapter pagerAdapter;
    ViewPager pager;
    View rootView;
    int initialTab;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.pager, container, false);
        pager = (ViewPager) rootView.findViewById(R.id.ViewPager);
        pagerAdapter = new ChatPagerAdapter(getActivity().getSupportFragmentManager(), getActivity());
        pager.setAdapter(pagerAdapter);
        // With three pages a limit of 3 keeps all of them alive, so the adapter's fragment fields
        // stay set once created.
        pager.setOffscreenPageLimit(3);
        TabLayout indicator = (TabLayout) rootView.findViewById(R.id.PageIndicator);
        indicator.setupWithViewPager(pager);
        // Must follow setAdapter, since the pager has no pages before that.
        pager.setCurrentItem(initialTab);
        return rootView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null && args.containsKey("tabSelected")) {
            initialTab = args.getInt("tabSelected");
        } else {
            // Position 1 is FriendsFragment in ChatPagerAdapter's order.
            initialTab = 1;
        }
    }

    @Override
    public final void onMessage(Message msg) {
        // Each field is null until getItem has built that page, so only existing tabs receive the
        // message.
        if (pagerAdapter.channelsFragment != null) {
            pagerAdapter.channelsFragment.onMessage(msg);
        }
        if (pagerAdapter.friendsFragment != null) {
            pagerAdapter.friendsFragment.onMessage(msg);
        }
        if (pagerAdapter.currentFragment != null) {
            pagerAdapter.currentFragment.onMessage(msg);
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.friend_add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            // Tab 0 is channels; tabs 1 and 2 both open the add-friend dialog.
            if (pager.getCurrentItem() == 0) {
                pagerAdapter.channelsFragment.showAddChannelDialog();
            } else {
                pagerAdapter.friendsFragment.addFriendDialog.show();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (rootView != null) {
            ((DrawerActivity) getActivity()).updateNavigation(getString(R.string.online_chat), false);
            ((OnlineActivity) getActivity()).startGameSession(this, false, false, true);
        }
    }
}
