/*
 * A NumberPicker that sets the text size of each EditText child as that child is added, whichever
 * addView overload is used to add it. It also has a reflection helper that changes the selection
 * divider height of any NumberPicker passed to it.
 */
package com.caldato.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class DatePicker extends NumberPicker {

    public DatePicker(Context context) {
        super(context);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        // Runs after super.addView so that the child is already attached. Children that are not
        // EditText are left unchanged.
        applyChildTextSize(child);
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        applyChildTextSize(child);
    }

    @Override
    public void addView(View child, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, params);
        applyChildTextSize(child);
    }

    public void applyChildTextSize(View c){
        if(c instanceof EditText){
            ((EditText)c).setTextSize(15);//字号，单位sp
        }
    }


    /**
     * Acts on the picker passed in, which need not be this instance.
     */
    public  void setNumberPickerDividerHeight(NumberPicker npkr) {

        // Searches NumberPicker.class itself, because getDeclaredFields lists only the fields
        // declared by that exact class, so looking on this subclass would not find the private
        // field.
        Field[] declaredFields = NumberPicker.class.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getName().equals("mSelectionDividerHeight")) {
                field.setAccessible(true);
                try {
                    // If the field is not found, the loop ends with nothing changed. If setting it
                    // fails, the exception is printed and the method returns normally.
                    field.set(npkr, 5);//线的高度
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
