/*
 * Keeps one process-wide selection index in a lazily created single instance; every getInstance
 * call after the first returns the same object.
 */
package com.britevio.eccalc.ichat.state;

public class ChatSelection {

    public static ChatSelection instance;

    /**
     * The index starts at -1 until set, and the setter stores any int without a range check.
     */
    public int selectedIndex = -1;

    private ChatSelection() {

    }

    public static ChatSelection getInstance() {
        if (instance == null) {
            instance = new ChatSelection();
        }

        return instance;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
