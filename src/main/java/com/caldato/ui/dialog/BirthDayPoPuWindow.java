/*
 * Sets up three pickers from a start date, then keeps the day picker's range equal to the chosen
 * month's length through onValueChange. getBirthDay reads the three values back as one string. The
 * popup is focusable and as wide as its parent; the caller shows it, handles the two buttons and
 * calls getBirthDay on confirm.
 */
package com.caldato.ui.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.caldato.R;
import com.caldato.utils.DatePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a birth date ("yyyy-MM-dd") with year, month and day pickers. The given listener gets the
 * clicks of txt_back and txt_sure; getBirthDay() gives the picked date.
 */
public class BirthDayPoPuWindow extends PopupWindow implements NumberPicker.OnValueChangeListener {

    private final DatePicker yearPicker;
    private final DatePicker monthPicker;
    private final DatePicker dayPicker;

    /**
     * @param birthDay the date to start from, "yyyy-MM-dd"; today when empty
     */
    public BirthDayPoPuWindow(Activity context, View.OnClickListener listener, String birthDay) {
        super(LayoutInflater.from(context).inflate(R.layout.pop_birthday_layout, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        view.findViewById(R.id.txt_back).setOnClickListener(listener);
        view.findViewById(R.id.txt_sure).setOnClickListener(listener);
        yearPicker = view.findViewById(R.id.picker_year);
        monthPicker = view.findViewById(R.id.picker_month);
        dayPicker = view.findViewById(R.id.picker_day);

        Calendar date = Calendar.getInstance();
        // The year range ends at the current year, so a future year cannot be picked.
        yearPicker.setMinValue(1900);
        yearPicker.setMaxValue(date.get(Calendar.YEAR));
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        dayPicker.setMinValue(1);
        if (!TextUtils.isEmpty(birthDay)) {
            // birthDay must be three dash-separated numbers; anything else makes parseInt or the
            // array access throw. The text's month is 1-based and Calendar's is 0-based, hence the
            // minus one: "1990-03-07" sets month index 2.
            String[] parts = birthDay.split("-");
            date.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        }
        yearPicker.setValue(date.get(Calendar.YEAR));
        monthPicker.setValue(date.get(Calendar.MONTH) + 1);
        // The day range must fit the start month before the day is set, since the picker keeps its
        // value within its current min and max; e.g. for "2000-02-29" the maximum becomes 29
        // first.
        onValueChange(monthPicker, 0, monthPicker.getValue());
        dayPicker.setValue(date.get(Calendar.DAY_OF_MONTH));
        // Listeners are attached last, so setting the start values does not fire onValueChange.
        yearPicker.setOnValueChangedListener(this);
        monthPicker.setOnValueChangedListener(this);
    }

    /** Year or month changed: the day picker offers the days of that month. */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        Calendar month = Calendar.getInstance();
        // Day 1 keeps the set from rolling into the next month: with today's day of 31 and
        // February chosen, Calendar would move into March and give 31 days instead of 28 or 29.
        month.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        // Lowering the maximum also lowers a day above it, e.g. 31 becomes 30 when the month turns
        // to April.
        dayPicker.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public String getBirthDay() {
        // Locale.US keeps ASCII digits. 1990, 3 and 7 give "1990-03-07", the same form the
        // constructor reads.
        return String.format(Locale.US, "%d-%02d-%02d", yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
    }
}
