/*
 * Feeds the three chat tabs to a ViewPager: channels, friends and current chats, titled from
 * string resources in that order. getItem builds a new fragment for positions 0 to 2 and keeps it
 * in a field, so OnlineChatFragment can pass messages and menu actions to the live pages; other
 * positions give null. saveState returns null and restoreState ignores its input, so the adapter
 * saves no page state.
 */
package com.telbeza.chess;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

public final class ChatPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    String[] titles;
    ChannelListFragment channelsFragment;
    CurrentChatsFragment currentFragment;
    FriendsFragment friendsFragment;

    public ChatPagerAdapter(android.support.v4.app.FragmentManager fm, Context c) {
        super(fm);
        titles = new String[]{
                c.getString(R.string.online_chat_channels),
                c.getString(R.string.online_chat_friends),
                c.getString(R.string.online_chat_current),
        };
    }

    @Override
    public final Fragment getItem(int position) {
        switch (position) {
            case 0:
                channelsFragment = new ChannelListFragment();
                return channelsFragment;
            case 1:
                friendsFragment = new FriendsFragment();
                return friendsFragment;
            case 2:
                currentFragment = new CurrentChatsFragment();
                return currentFragment;
            default:
                return null;
        }
    }

    @Override
    public final void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public final Parcelable saveState() {
        return null;
    }

    @Override
    public final int getCount() {
        return titles.length;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
