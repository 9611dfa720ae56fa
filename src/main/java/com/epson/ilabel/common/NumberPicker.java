/*
 * Wraps the platform number picker, which is created by loading its class by name and calling its
 * (Context, AttributeSet) constructor through reflection, then added to this vertical
 * LinearLayout. The rangeStart and rangeEnd XML attributes set the initial range. The picker's
 * internal text field is read out through a private field so the current number can be taken from
 * its text. setRange and setCurrent choose method names by SDK level at run time and look each
 * method up again by reflection on every call. mMin and mMax hold the range so setCurrent can
 * clamp before calling into the picker.
 */
package com.epson.ilabel.common;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NumberPicker extends LinearLayout {
    private static final String RANGE_START = "rangeStart";
    private static final String RANGE_END = "rangeEnd";

    private static final String RANGE_ERROR = "range errors in NumberPicker";

    private static final String NUMBER_PICKER_CLASS_NAME = "android.widget.NumberPicker";
    private static final String CLASS_NAME_LOW_FROYO = "com.android.internal.widget.NumberPicker";
    private static final String CLASS_NAME_HIGH_FROYO = "android.widget.NumberPicker";

    private static final String FIELD_NAME_LOW_HONEYCOMB = "mText";
    private static final String FIELD_NAME_HIGH_HONEYCOMB = "mInputText";

    private static final String SET_CURRENT_LOW_HONEYCOMB = "setCurrent";
    private static final String GET_CURRENT_LOW_HONEYCOMB = "getCurrent";
    private static final String SET_RANGE_LOW_HONEYCOMB = "setRange";
    private static final String SET_RANGE_MIN_HIGH_HONEYCOMB = "setMinValue";
    private static final String SET_RANGE_MAX_HIGH_HONEYCOMB = "setMaxValue";
    private static final String SET_CURRENT_HIGH_HONEYCOMB = "setValue";
    private static final String GET_CURRENT_HIGH_HONEYCOMB = "getValue";

    /**
     * This is the reflected picker instance, typed as Object because its class is only known after
     * it is loaded by name.
     */
    private Object numberPicker;
    private Class<? extends Object> pickerClass;
    private EditText mText;
    private int mCurrent;
    private int mMax;
    private int mMin;

    private static final int SDK_VERSION = Build.VERSION.SDK_INT;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attributes) {
        this.setOrientation(LinearLayout.VERTICAL);
        ClassLoader classLoader = context.getClassLoader();
        try {
            // If the class cannot be loaded or constructed, construction stops with a
            // RuntimeException that wraps the cause.
            @SuppressWarnings("unchecked")
            Class<? extends View> clazz = (Class<? extends View>) classLoader
                    .loadClass(NUMBER_PICKER_CLASS_NAME);
            Constructor<? extends View> constructor = clazz.getConstructor(
                    Context.class, AttributeSet.class);
            View view = constructor.newInstance(context, attributes);
            numberPicker = view;
            pickerClass = view.getClass();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        this.addView((View) numberPicker);

        // Attributes are read with no namespace, and missing ones default to 0 and 1, giving a
        // two-value range. Equal or reversed bounds, for example start 5 and end 5, throw a
        // RuntimeException.
        int start = attributes.getAttributeIntValue(null, RANGE_START, 0);
        int end = attributes.getAttributeIntValue(null, RANGE_END, 1);
        if (start >= end) {
            Exception e = new Exception(RANGE_ERROR);
            throw new RuntimeException(e);
        }
        this.setRange(start, end);

        // This private field holds the picker's EditText, and setAccessible is needed to read it
        // through reflection.
        Field field = null;
        {
            try {
                field = pickerClass.getDeclaredField(FIELD_NAME_HIGH_HONEYCOMB);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        if (!field.isAccessible()) {
            field.setAccessible(true);
        }

        try {
            mText = (EditText) field.get(numberPicker);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void setCurrent(int current) {
        // SDK levels below 11 use setCurrent and later ones use setValue. For example, with range
        // 1..10 a current of 15 is clamped to 10 before the call. mCurrent is updated only if the
        // invoke succeeds; a failure is printed and leaves it unchanged.
        String methodName = SDK_VERSION < 11 ? SET_CURRENT_LOW_HONEYCOMB : SET_CURRENT_HIGH_HONEYCOMB;
        if (current < mMin) {
            current = mMin;
        } else if (current > mMax) {
            current = mMax;
        }
        try {
            Class<?>[] params = new Class<?>[1];
            params[0] = int.class;
            Method method = pickerClass.getMethod(methodName, params);
            method.invoke(numberPicker, current);
            mCurrent = current;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the number from the picker's text field rather than from mCurrent, so typed input is
     * included. Text that does not parse, such as an empty field, returns mMin.
     */
    public int getCurrent() {
        int res = mMin;
        try {
            res = Integer.valueOf(mText.getText().toString());
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * mMin and mMax are stored before the reflective calls, so they change even when a call fails
     * and throws. On SDK 11 and above the maximum is set before the minimum.
     */
    public void setRange(int start, int end) {
        mMax = end;
        mMin = start;
        if (SDK_VERSION < 11) {
            try {
                Class<?>[] params = new Class<?>[2];
                params[0] = int.class;
                params[1] = int.class;
                Method method = pickerClass.getMethod(SET_RANGE_LOW_HONEYCOMB,
                        params);
                method.invoke(numberPicker, start, end);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            try {
                Class<?>[] params = new Class<?>[1];
                params[0] = int.class;
                Method method = pickerClass.getMethod(SET_RANGE_MAX_HIGH_HONEYCOMB,
                        params);
                method.invoke(numberPicker, end);

                Class<?>[] paramsMin = new Class<?>[1];
                paramsMin[0] = int.class;
                Method methodMin = pickerClass.getMethod(SET_RANGE_MIN_HIGH_HONEYCOMB,
                        paramsMin);
                methodMin.invoke(numberPicker, start);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Returns the internal text field, or null if it could not be read during construction.
     */
    public EditText getPickerEditText() {
        return mText;
    }
}
