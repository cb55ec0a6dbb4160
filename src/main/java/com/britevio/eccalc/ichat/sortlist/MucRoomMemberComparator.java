/*
 * Orders MucRoomMember objects for a sorted member list. Members whose first letter is "#" go
 * last, and within each group members are ordered by String.compareTo on the whole spelling.
 */
package com.britevio.eccalc.ichat.sortlist;

import com.britevio.eccalc.ichat.bean.message.MucRoomMember;

import java.util.Comparator;

public class MucRoomMemberComparator implements Comparator<MucRoomMember> {

    @Override
    public int compare(MucRoomMember lhs, MucRoomMember rhs) {
        return compareMembers(lhs, rhs);
    }

    public int compareMembers(MucRoomMember lhs, MucRoomMember rhs) {
        // Both first letters must be non-null, since equals is called on them. Example: "#"
        // against "B" returns 1.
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
