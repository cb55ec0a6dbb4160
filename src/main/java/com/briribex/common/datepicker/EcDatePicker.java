/*
 * Compound view that lets the user pick a date and time with up to six NumberPicker columns (year,
 * month, day, hour, minute, second) backed by one Calendar. setDate pushes the Calendar's fields
 * into the pickers. Each picker reports back through onValueChanged, which writes the new field
 * into the Calendar, adjusts dependent ranges and then notifies the listener with a formatted
 * string plus the six numeric fields. All pickers start hidden, and setFormat decides which ones
 * appear; the same pattern is used to format the listener's string.
 */
package com.briribex.common.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.briribex.common.util.DateUtil;
import com.briribex.common.util.ScreenMetrics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EcDatePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

	/**
	 * Date pattern used both to choose which pickers are visible and to format the string handed
	 * to the listener.
	 */
	private String format;
	private OnDateChangedListener listener;
	private NumberPicker yearPicker;
	private NumberPicker monthPicker;
	private NumberPicker dayPicker;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private NumberPicker secondPicker;
	/**
	 * Single source of truth for the selected moment; the getters read it rather than the pickers.
	 */
	private Calendar calendar;

	/**
	 * 构造器.
	 * 
	 * @param context
	 *            上下文环境
	 */
	public EcDatePicker(Context context) {
		this(context, null);
	}

	/**
	 * 构造器.
	 * 
	 * @param context
	 *            上下文环境
	 * @param attrs
	 *            属性
	 */
	public EcDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Builds a horizontal row holding all six pickers, each created GONE so that only the ones
	 * enabled later by setFormat take space. Every picker shares one weight-1 LayoutParams, so the
	 * visible columns split the width equally, each with 8dp side margins and 16dp padding.
	 */
	private View createPickers() {
		LinearLayout root = new LinearLayout(getContext());

		root.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		root.setOrientation(HORIZONTAL);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		params.leftMargin = ScreenMetrics.dpToPx(8);
		params.rightMargin = ScreenMetrics.dpToPx(8);

		yearPicker = new NumberPicker(getContext());
		yearPicker.setLayoutParams(params);
		yearPicker.setPadding(ScreenMetrics.dpToPx(16),
				ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16),
				ScreenMetrics.dpToPx(16));
		yearPicker.setVisibility(GONE);
		// The year column covers 1900 to 2100.
		yearPicker.setValue(1900);
		yearPicker.setMaxValue(2100);
		yearPicker.setVisibleItemCount(3);
		yearPicker.setMinValue(1900);
		yearPicker.setTextSize(22.0f);
		yearPicker.setTextSuffix("年");
		yearPicker.setItemHeight(36);

		monthPicker = new NumberPicker(getContext());
		monthPicker.setLayoutParams(params);
		monthPicker.setPadding(ScreenMetrics.dpToPx(16),
				ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16),
				ScreenMetrics.dpToPx(16));
		monthPicker.setVisibility(GONE);
		monthPicker.setValue(16);
		monthPicker.setMaxValue(12);
		monthPicker.setVisibleItemCount(3);
		monthPicker.setMinValue(1);
		monthPicker.setTextSize(22.0f);
		monthPicker.setTextSuffix("月");
		monthPicker.setItemHeight(36);

		dayPicker = new NumberPicker(getContext());
		dayPicker.setLayoutParams(params);
		dayPicker.setPadding(ScreenMetrics.dpToPx(16),
				ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16),
				ScreenMetrics.dpToPx(16));
		dayPicker.setVisibility(GONE);
		dayPicker.setValue(11);
		dayPicker.setMaxValue(31);
		dayPicker.setVisibleItemCount(3);
		dayPicker.setMinValue(1);
		dayPicker.setTextSize(22.0f);
		dayPicker.setTextSuffix("日");
		dayPicker.setItemHeight(36);

		hourPicker = new NumberPicker(getContext());
		hourPicker.setLayoutParams(params);
		hourPicker.setPadding(ScreenMetrics.dpToPx(16),
				ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16),
				ScreenMetrics.dpToPx(16));
		hourPicker.setVisibility(GONE);
		hourPicker.setValue(13);
		// The hour column is created with 0 to 24, but setDate and the day branch of
		// onValueChanged replace the upper bound with Calendar's actual maximum for HOUR_OF_DAY.
		hourPicker.setMaxValue(24);
		hourPicker.setVisibleItemCount(3);
		hourPicker.setMinValue(0);
		hourPicker.setTextSize(22.0f);
		hourPicker.setTextSuffix("时");
		hourPicker.setItemHeight(36);

		minutePicker = new NumberPicker(getContext());
		minutePicker.setLayoutParams(params);
		minutePicker.setPadding(ScreenMetrics.dpToPx(16),
				ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16),
				ScreenMetrics.dpToPx(16));
		minutePicker.setVisibility(GONE);
		minutePicker.setValue(12);
		minutePicker.setMaxValue(59);
		minutePicker.setVisibleItemCount(3);
		minutePicker.setMinValue(0);
		minutePicker.setTextSize(22.0f);
		minutePicker.setTextSuffix("分");
		minutePicker.setItemHeight(36);

		secondPicker = new NumberPicker(getContext());
		secondPicker.setLayoutParams(params);
		secondPicker.setPadding(ScreenMetrics.dpToPx(16),
				ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16),
				ScreenMetrics.dpToPx(16));
		secondPicker.setVisibility(GONE);
		secondPicker.setValue(12);
		secondPicker.setMaxValue(59);
		secondPicker.setVisibleItemCount(3);
		secondPicker.setMinValue(0);
		secondPicker.setTextSize(22.0f);
		secondPicker.setTextSuffix("秒");
		secondPicker.setItemHeight(36);

		root.addView(yearPicker);
		root.addView(monthPicker);
		root.addView(dayPicker);
		root.addView(hourPicker);
		root.addView(minutePicker);
		root.addView(secondPicker);

		return root;
	}

	/**
	 * Pickers must exist before the listeners are attached, and the Calendar must exist before
	 * setDate, which reads and writes it; the picker starts at the current time.
	 */
	private void init() {
		addView(createPickers());

		yearPicker.setOnValueChangeListener(this);
		monthPicker.setOnValueChangeListener(this);
		dayPicker.setOnValueChangeListener(this);
		hourPicker.setOnValueChangeListener(this);
		minutePicker.setOnValueChangeListener(this);
		secondPicker.setOnValueChangeListener(this);

		calendar = Calendar.getInstance();
		setDate(calendar.getTime());
	}

	/**
	 * 设置日期.
	 * 
	 * @param date
	 *            日期
	 * @return 当前对象
	 */
	public EcDatePicker setDate(Date date) {
		// Day and hour upper bounds are set before the values so the day range matches the new
		// month, e.g. 28 for February 2023 and 29 for February 2024. Field codes are Calendar's: 1
		// year, 2 month, 5 day of month, 11 hour of day, 12 minute, 13 second.
		calendar.setTime(date);
		dayPicker.setMaxValue(calendar.getActualMaximum(5));
		hourPicker.setMaxValue(calendar.getActualMaximum(11));

		yearPicker.setValue(calendar.get(1));
		// Calendar months are zero-based, so January (0) is shown as 1.
		monthPicker.setValue(calendar.get(2) + 1);
		dayPicker.setValue(calendar.get(5));
		hourPicker.setValue(calendar.get(11));
		minutePicker.setValue(calendar.get(12));
		secondPicker.setValue(calendar.get(13));

		return this;
	}

	@Override
	public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {

		// Year and month changes can alter the month length, so the day range is recomputed before
		// the day is re-applied from the day picker; moving 29 February 2024 to 2023, for example,
		// sets the day maximum to 28.
		if (picker == yearPicker) {
			calendar.set(5, 1); // the day is set back after the change, so 29 Feb can't roll into March
			calendar.set(1, newVal);
			dayPicker.setMaxValue(calendar.getActualMaximum(5));
			calendar.set(5, dayPicker.getValue());
		}

		else if (picker == monthPicker) {
			calendar.set(5, 1); // the day is set back after the change, so 31 Jan can't roll into March
			calendar.set(2, newVal - 1);
			dayPicker.setMaxValue(calendar.getActualMaximum(5));
			calendar.set(5, dayPicker.getValue());
		}

		else if (picker == dayPicker) {
			// Day, hour and minute changes only refresh the range of the next finer picker from
			// the Calendar's actual maximum.
			calendar.set(5, newVal);
			hourPicker.setMaxValue(calendar.getActualMaximum(11));
		}

		else if (picker == hourPicker) {
			calendar.set(11, newVal);
			minutePicker.setMaxValue(calendar.getActualMaximum(12));
		}

		else if (picker == minutePicker) {
			calendar.set(12, newVal);
			secondPicker.setMaxValue(calendar.getActualMaximum(13));
		}

		else if (picker == secondPicker) {
			calendar.set(13, newVal);
		}

		// The listener is notified after every column change, with the Calendar already updated.
		notifyListener();
	}

	/**
	 * 设置日期改变监听器.
	 * 
	 * @param listener
	 *            监听器
	 */
	public void setOnDateChangedListener(OnDateChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Rebuilds the moment as a "yyyy-MM-dd HH:mm:ss" string with two-digit padding, e.g.
	 * 2024-03-05 09:07:02, parses it back into a Date and formats that with the configured
	 * pattern. If parsing fails the current time is formatted instead, while the numeric arguments
	 * still come from the Calendar.
	 */
	private void notifyListener() {
		if (listener != null) {
	
			// 从日期构造
			 SimpleDateFormat sdf = new SimpleDateFormat(
			 "yyyy-MM-dd HH:mm:ss");
			 Date date = null;
			 try {
				 date = sdf.parse(getYear() + "-"
				 + DateUtil.padTwoDigits(getMonth()) + "-"
				 + DateUtil.padTwoDigits(getDayOfMonth()) + " "
				 + DateUtil.padTwoDigits(getHourOfDay()) + ":"
				 + DateUtil.padTwoDigits(getMinute()) + ":"
				 + DateUtil.padTwoDigits(getSecond()));
			 } catch (ParseException e) {
			 e.printStackTrace();
				 date = new Date();
			 }
			 SimpleDateFormat outputFormat = new SimpleDateFormat(format);
				String dateStr = outputFormat.format(date);
				listener.onDateChanged(this, dateStr, getYear(), getMonth(), getDayOfMonth(), getHourOfDay(), getMinute(), getSecond());
		}
	}

	/**
	 * Getters read the Calendar, so they reflect the latest setDate or picker change; getMonth is
	 * 1-based.
	 */
	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	public int getMonth() {
		return calendar.get(Calendar.MONTH) + 1;
	}

	public int getDayOfMonth() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public int getHourOfDay() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return calendar.get(Calendar.MINUTE);
	}

	public int getSecond() {
		return calendar.get(Calendar.SECOND);
	}

	/**
	 * Keeps the child pickers' sound setting in step with this view's.
	 */
	@Override
	public void setSoundEffectsEnabled(boolean soundEffectsEnabled) {
		super.setSoundEffectsEnabled(soundEffectsEnabled);

		yearPicker.setSoundEffectsEnabled(soundEffectsEnabled);
		monthPicker.setSoundEffectsEnabled(soundEffectsEnabled);
		dayPicker.setSoundEffectsEnabled(soundEffectsEnabled);
		hourPicker.setSoundEffectsEnabled(soundEffectsEnabled);
		minutePicker.setSoundEffectsEnabled(soundEffectsEnabled);
		secondPicker.setSoundEffectsEnabled(soundEffectsEnabled);
	}

	/**
	 * 设置格式，如 yyyy年MM月dd日.
	 * 
	 * @param format
	 *            格式
	 */
	public void setFormat(String format) {
		this.format = format;

		// Visibility follows a case-sensitive substring search, so "MM" selects the month column
		// and "mm" the minute column, and the year column needs the full "yyyy". Columns are only
		// ever switched to VISIBLE here, so a later call with a narrower pattern leaves earlier
		// columns shown. A null pattern shows all six.
		if (format != null) {
			int idxYear = format.indexOf("yyyy");
			int idxMonth = format.indexOf("MM");
			int idxDay = format.indexOf("dd");
			int idxHour = format.indexOf("HH");
			int idxMin = format.indexOf("mm");
			int idxSec = format.indexOf("ss");

			if (idxYear >= 0) {
				yearPicker.setVisibility(VISIBLE);
			}

			if (idxMonth >= 0) {
				monthPicker.setVisibility(VISIBLE);
			}

			if (idxDay >= 0) {
				dayPicker.setVisibility(VISIBLE);
			}

			if (idxHour >= 0) {
				hourPicker.setVisibility(VISIBLE);
			}

			if (idxMin >= 0) {
				minutePicker.setVisibility(VISIBLE);
			}
			if (idxSec >= 0) {
				secondPicker.setVisibility(VISIBLE);
			}
		} else {
			yearPicker.setVisibility(VISIBLE);
			dayPicker.setVisibility(VISIBLE);
			monthPicker.setVisibility(VISIBLE);
			hourPicker.setVisibility(VISIBLE);
			minutePicker.setVisibility(VISIBLE);
			secondPicker.setVisibility(VISIBLE);
		}
	}

	/**
	 * 日期改变监听器.
	 */
	public interface OnDateChangedListener {
		/**
		 * 日期改变回调.
		 * 
		 * @param view
		 *            日期选择器
		 * @param dateStr
		 *            日期字符串
		 * @param year
		 *            年
		 * @param month
		 *            月
		 * @param day
		 *            日
		 * @param hour
		 *            时
		 * @param minute
		 *            分
		 * @param second
		 *            秒
		 */
		public void onDateChanged(EcDatePicker view, String dateStr, int year,
				int month, int day, int hour, int minute, int second);
	}
}
