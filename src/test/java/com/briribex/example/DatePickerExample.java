package com.briribex.example;

import android.app.Activity;
import android.os.Bundle;

import com.briribex.common.datepicker.EcDatePicker;

import java.util.Date;

/** A date picker (year, month, day wheels) opened on the date given as extra "time" (ms). */
public class DatePickerExample extends Activity {

    public EcDatePicker picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picker = new EcDatePicker(this);
        picker.setFormat("yyyy-MM-dd");
        picker.setDate(new Date(getIntent().getLongExtra("time", System.currentTimeMillis())));
        setContentView(picker);
    }
}
