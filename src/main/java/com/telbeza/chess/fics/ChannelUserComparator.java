/*
 * Orders channel users: admins first, sorted by displayName; then registered before unregistered,
 * each group with the most recent lastActive first and displayName breaking ties.
 */
package com.telbeza.chess.fics;

import java.util.Comparator;

public final class ChannelUserComparator implements Comparator {
    @Override
    public final int compare(Object _obj1, Object _obj2) {
        ChannelUser user1 = (ChannelUser) _obj1;
        ChannelUser user2 = (ChannelUser) _obj2;

        // Boolean.compareTo puts false before true, so comparing user2 to user1 places true first;
        // for example, an admin against a non-admin gives a negative result.
        return (user1.isAdmin != user2.isAdmin) ?
                user2.isAdmin.compareTo(user1.isAdmin) :
                (user1.isAdmin ?
                        user1.displayName.compareTo(user2.displayName) :
                        (user1.isRegistered != user2.isRegistered) ?
                                user2.isRegistered.compareTo(user1.isRegistered) :
                                (user1.lastActive != user2.lastActive) ?
                                        new Long(user2.lastActive).compareTo(user1.lastActive) :
                                        user1.displayName.compareTo(user2.displayName));

    }
}
