/*
 * Pairs a boolean key-event hook with a call that takes a script string and returns an Object.
 */
package com.briribex.org.widget.webview.listener;

import android.view.KeyEvent;

public interface KeyScriptListener {
    boolean onKeyEvent(KeyEvent keyEvent);

    Object callScript(String script);
}
