/*
 * Base activity for settings-style screens. It gives subclasses the shared engine and a lookup of
 * a string in an option list. It also sets the changed flag whenever a watched radio button, edit
 * text, check box or spinner changes. Subclasses attach their inputs through the watch methods,
 * and the flag starts as true.
 */
package com.britevio.eccalc.ichat.call;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.britevio.eccalc.ichat.ui.base.ActionBackActivity;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.utils.NgnStringUtils;

public class ScreenBase extends ActionBackActivity
{
    /** Listens to a call screen (CallScreen.getScreenListener). */
    public interface ScreenListener {
    }

    // set whenever a watched input changes
    protected boolean changed = true;
	
	/**
	 * Returns the engine held by CallEngine rather than calling NgnEngine.getInstance() directly.
	 */
	protected NgnEngine getEngine()
	{
		return CallEngine.getSharedEngine();
	}
	
	/**
	 * Compares ignoring case through NgnStringUtils, and the first match wins. For example, "udp"
	 * in {"TCP", "UDP"} gives 1. When nothing matches it returns 0, the same result as a match on
	 * the first item, so an unknown value selects the first option.
	 */
	protected int indexOfIgnoreCase(String string, String[] items)
	{
		for(int i = 0; i < items.length; ++i){
			if(NgnStringUtils.equals(string, items[i], true)){
				return i;
			}
		}
		return 0;
	}
	
	protected void watchRadioButton(RadioButton radioBtn){
		radioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				changed = true;
			}
		});
	}

	/**
	 * Only onTextChanged sets the flag. Every edit sets it, including text set from code.
	 */
	protected void watchEditText(EditText editText) {
		editText.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				changed = true;
			}
			
		});
	}
	
	protected void watchCheckBox(CheckBox checkBox){
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				changed = true;
			}
		});
	}

	/**
	 * onItemSelected can also fire when the selection is set from code or on first layout, so
	 * changed may become true without any user action. Clearing the selection leaves the flag as
	 * it is.
	 */
	protected void watchSpinner(Spinner spinner){
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				changed = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}
}
