/*
 * Pairs a data object with the sort keys that SortItemComparator reads: first letter, whole
 * spelling and short spelling.
 */
package com.britevio.eccalc.ichat.sortlist;

public class SortItem<T> {
    /**
     * A value of "#" puts the item last. It must be non-null before sorting, since the comparator
     * calls equals on it.
     */
    public String firstLetter;
    public String wholeSpell;
    public String simpleSpell;
    public T data;

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getWholeSpell() {
        return wholeSpell;
    }

    public void setWholeSpell(String wholeSpell) {
        this.wholeSpell = wholeSpell;
    }

    public String getSimpleSpell() {
        return simpleSpell;
    }

    public void setSimpleSpell(String simpleSpell) {
        this.simpleSpell = simpleSpell;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
