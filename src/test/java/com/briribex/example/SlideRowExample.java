/*
 * Builds one slide-list row in code from two buttons and a two-line message, and shows it as the
 * activity's content. The row stays public so tests can measure and lay it out themselves.
 */
package com.briribex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.briribex.common.widget.slidelistview.SlideMode;
import com.briribex.common.widget.slidelistview.wrap.SlideItemWrapLayout;

/** A slide-list row: "Mark read" revealed under its left edge, "Delete" scrolling in from the right. */
public class SlideRowExample extends Activity {

    public SlideItemWrapLayout row;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button markRead = new Button(this);
        markRead.setText("Mark read");
        Button delete = new Button(this);
        delete.setText("Delete");
        TextView message = new TextView(this);
        message.setText("Boiler B2: pressure low\nCheck the expansion vessel");
        // The test reads these views back through getLeftBackView, getRightBackView and
        // getFrontView. The REVEAL side's view starts invisible, and the SCROLL side's view waits
        // beyond the front's edge.
        row = new SlideItemWrapLayout(this, SlideMode.REVEAL, SlideMode.SCROLL, markRead, delete, message);
        setContentView(row);
    }
}
