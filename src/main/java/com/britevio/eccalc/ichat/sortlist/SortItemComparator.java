/*
 * Orders SortItem wrappers: items whose first letter is "#" go after all others, and within each
 * group items are ordered by String.compareTo on the whole spelling.
 */
package com.britevio.eccalc.ichat.sortlist;

import java.util.Comparator;

public class SortItemComparator<T> implements Comparator<SortItem<T>> {


    @Override
    public int compare(SortItem<T> lhs, SortItem<T> rhs) {
        return compareItems(lhs, rhs);
    }

    public int compareItems(SortItem<T> lhs, SortItem<T> rhs) {
        if (lhs.getFirstLetter().equals("#")) {
            if (rhs.getFirstLetter().equals("#")) {
                return lhs.getWholeSpell().compareTo(rhs.getWholeSpell());
            }
            return 1;

        }
        if (rhs.getFirstLetter().equals("#")) {
            return -1;
        }
        // Neither item starts with "#", so the whole spellings decide. Example: "LI" before
        // "WANG".
        return lhs.getWholeSpell().compareTo(rhs.getWholeSpell());
    }
}
