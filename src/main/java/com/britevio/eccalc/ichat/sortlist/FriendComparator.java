/*
 * Orders Friend objects for an alphabetical list. Entries whose first letter is "#" go after all
 * others, and within each group entries are ordered by String.compareTo on the whole spelling.
 */
package com.britevio.eccalc.ichat.sortlist;

import com.britevio.eccalc.ichat.bean.Friend;

import java.util.Comparator;

public class FriendComparator implements Comparator<Friend> {


    @Override
    public int compare(Friend lhs, Friend rhs) {
        return compareFriends(lhs, rhs);
    }

    public int compareFriends(Friend lhs, Friend rhs) {
        // Example: "#" against "A" returns 1, so the "#" entry moves later.
        if (lhs.getFirstLetter().equals("#")) {
            if (rhs.getFirstLetter().equals("#")) {
                return lhs.getWholeSpell().compareTo(rhs.getWholeSpell());
            }
            return 1;

        }
        if (rhs.getFirstLetter().equals("#")) {
            return -1;
        }
        return lhs.getWholeSpell().compareTo(rhs.getWholeSpell());
    }
}
