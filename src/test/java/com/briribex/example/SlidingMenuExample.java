package com.briribex.example;

import android.os.Bundle;
import android.widget.TextView;

import com.briribex.activity.EcBaseActivity;

/** A full-screen EcBaseActivity with a sliding menu: a tap on the content shows or hides the menu. */
public class SlidingMenuExample extends EcBaseActivity {

    public TextView content;
    public TextView menu;

    @Override
    public boolean isFullscreen() {
        return true;
    }

    @Override
    public int getLayoutId() {
        return 0; // no layout: the views are built here
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new TextView(this);
        content.setText("Boiler room: 21 °C");
        content.setOnClickListener(v -> toggle());
        setContentView(content);
        menu = new TextView(this);
        menu.setText("Settings · About");
        setBehindContentView(menu);
    }
}
