/*
 * Combines five IntegerPickerView wheels, for year, month, day, hour and minute, inflated from
 * custom_date_time_picker into one date-time selector. The chosen date is held as five int fields
 * and a Calendar. When a wheel settles, its field is updated and notifyChanged runs. notifyChanged
 * re-pushes all five values into the wheels, fits the day range to the chosen month, builds a new
 * Calendar and passes it to the listener. setSelectedTime loads a Calendar into the fields and
 * wheels without calling the listener.
 */
package com.sellaren.ulockcore.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.britevio.eccalc.ichat.R;

import java.util.Calendar;

/**
 * 自定义日期时间选择器
 */
public class CustomDateTimePicker extends LinearLayout {

    private IntegerPickerView yearPicker;
    private IntegerPickerView monthPicker;
    private IntegerPickerView dayPicker;
    private IntegerPickerView hourPicker;
    private IntegerPickerView minutePicker;

    private int selectedYear;
    /**
     * selectedMonth runs from 1 to 12, while Calendar months run from 0 to 11, so each conversion
     * adds or subtracts 1.
     */
    private int selectedMonth;
    private int selectedDay;
    private int selectedHour;
    private int selectedMinute;
    /**
     * This is the Calendar last loaded or built. getSelectedTime returns this object itself, not a
     * copy.
     */
    private Calendar selectedTime;

    private DateTimeSelectedListener listener;

    public CustomDateTimePicker(Context context) {
        super(context);
        initViews();
    }

    public CustomDateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must contain IntegerPickerView views with ids year, month, day, hour and
        // minute, or the casts and the listener calls below fail.
        inflater.inflate(R.layout.custom_date_time_picker, this);

        yearPicker = (IntegerPickerView) findViewById(R.id.year);
        monthPicker = (IntegerPickerView) findViewById(R.id.month);
        dayPicker = (IntegerPickerView) findViewById(R.id.day);
        hourPicker = (IntegerPickerView) findViewById(R.id.hour);
        minutePicker = (IntegerPickerView) findViewById(R.id.minute);

        yearPicker.setOnSelectListener(new IntegerPickerView.OnSelectListener() {
            @Override
            public void onSelect(int selected) {
                selectedYear = selected;
                notifyChanged();
            }
        });
        monthPicker.setOnSelectListener(new IntegerPickerView.OnSelectListener() {
            @Override
            public void onSelect(int selected) {
                selectedMonth = selected;
                notifyChanged();
            }
        });
        dayPicker.setOnSelectListener(new IntegerPickerView.OnSelectListener() {
            @Override
            public void onSelect(int selected) {
                selectedDay = selected;
                notifyChanged();
            }
        });
        hourPicker.setOnSelectListener(new IntegerPickerView.OnSelectListener() {
            @Override
            public void onSelect(int selected) {
                selectedHour = selected;
                notifyChanged();
            }
        });
        minutePicker.setOnSelectListener(new IntegerPickerView.OnSelectListener() {
            @Override
            public void onSelect(int selected) {
                selectedMinute = selected;
                notifyChanged();
            }
        });

        // The ranges are set before refreshPickers because setRange resets each wheel to its
        // midpoint, and setSelected ignores values outside the range. The day range is left to
        // refreshPickers because it depends on the year and month.
        yearPicker.setRange(2001, 2099);
        monthPicker.setRange(1, 12);
        hourPicker.setRange(0, 23);
        minutePicker.setRange(0, 59);
        resetToNow();
        refreshPickers();
    }

    private void resetToNow() {
        Calendar calendar = Calendar.getInstance();
        // During construction selectedTime is still null, so the current time is used and stored.
        // If selectedTime is set, its own values are reloaded.
        if (selectedTime != null) {
            calendar = selectedTime;
        } else {
            selectedTime = calendar;
        }
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH) + 1;
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
        selectedMinute = calendar.get(Calendar.MINUTE);
    }

    private void refreshPickers() {
        yearPicker.setSelected(selectedYear);
        monthPicker.setSelected(selectedMonth);
        hourPicker.setSelected(selectedHour);
        minutePicker.setSelected(selectedMinute);

        Calendar calendar = Calendar.getInstance();
        // The day is pinned to 1 so that the Calendar cannot roll into the next month. For
        // example, February 2023 gives a maximum of 28, while keeping day 31 would roll the date
        // into March and give 31.
        calendar.set(selectedYear, selectedMonth - 1, 1);
        int maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // setRange moves the day wheel to its midpoint, so setSelected below must follow it to
        // restore the chosen day.
        dayPicker.setRange(1, maxDayOfMonth);
        // The day is clamped to the new month's length: day 31 with month set to 4 becomes 30.
        if (selectedDay > maxDayOfMonth) {
            selectedDay = maxDayOfMonth;
        }
        dayPicker.setSelected(selectedDay);
    }

    private void notifyChanged() {
        // The wheels are refreshed first, so a day already clamped to the month's length goes into
        // the Calendar.
        refreshPickers();

        // The listener gets a new Calendar built from the five fields. Seconds and milliseconds
        // come from the current clock, and selectedTime is replaced by this Calendar.
        Calendar calendar = Calendar.getInstance();
        calendar.set(selectedYear, selectedMonth - 1, selectedDay, selectedHour, selectedMinute);
        selectedTime = calendar;

        if (listener != null) {
            listener.onSelected(calendar);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured size from super is replaced by the width and height worked out below.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * 得到控件的宽度
     */
    private int measureWidth(int measureSpec) {
        int predefinedWidth = 500;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Any mode other than EXACTLY, including AT_MOST, gives the fixed 500 pixels, whatever the
        // spec size is.
        if (specMode == MeasureSpec.EXACTLY) {
            return specSize;
        } else {
            return predefinedWidth;
        }
    }

    private int measureHeight(int measureSpec) {
        int predefinedHeight = 150;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Outside EXACTLY mode, the height is always the fixed 150 pixels.
        if (specMode == MeasureSpec.EXACTLY) {
            return specSize;
        } else {
            return predefinedHeight;
        }
    }

    /**
     * 获取已选的日期时间
     */
    public Calendar getSelectedTime() {
        return selectedTime;
    }

    /**
     * 设置已选的日期时间
     */
    public void setSelectedTime(Calendar time) {
        // The passed Calendar is stored itself. A later wheel change replaces it with a new
        // Calendar built by notifyChanged.
        selectedTime = time;
        selectedYear = time.get(Calendar.YEAR);
        selectedMonth = time.get(Calendar.MONTH) + 1;
        selectedDay = time.get(Calendar.DAY_OF_MONTH);
        selectedHour = time.get(Calendar.HOUR_OF_DAY);
        selectedMinute = time.get(Calendar.MINUTE);

        // The listener is not called here. Only a wheel settling after a touch reaches
        // notifyChanged.
        refreshPickers();
    }

    /**
     * 设置日期时间选择监听器
     */
    public void setOnDateTimeSelectedListener(DateTimeSelectedListener listener) {
        // A null listener is allowed, because notifyChanged checks for it.
        this.listener = listener;
    }

    /**
     * 日期时间被选择时触发的事件监听器
     */
    public interface DateTimeSelectedListener {
        /**
         * 当日期时间被选中时触发其本方法
         */
        public void onSelected(Calendar selectedTime);
    }

}
