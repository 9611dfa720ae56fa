/*
 * Wraps a platform number picker that is found and driven by reflection. The static block picks
 * the class name by API level, and initialize builds that class with the same context and
 * attributes, adds it as the only child, applies the rangeStart and rangeEnd attributes and reads
 * private fields for the text box and the two buttons. setCurrent clamps to the stored range and
 * calls that level's setter, while getCurrent reads the text box back.
 */
package com.epson.ilabel;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Make Android OS version independent.
 *
 */
public class NumberPicker extends LinearLayout {

	/**
	 * Class, method and field names differ below API 11 and from 11 on; each pair is chosen with
	 * the same API-level check.
	 */
	private final static String CLASS_NAME_LOW_FROYO = "com.android.internal.widget.NumberPicker";
	private final static String CLASS_NAME_HIGH_FROYO = "android.widget.NumberPicker";
	private final static String FIELD_NAME_LOW_HONEYCOMB = "mText";
	private final static String FIELD_NAME_HIGH_HONEYCOMB = "mInputText";
	private final static String SET_RANGE_LOW_HONEYCOMB = "setRange";
	private final static String SET_RANGE_MAX_HIGH_HONEYCOMB = "setMaxValue";
	private final static String SET_RANGE_MIN_HIGH_HONEYCOMB = "setMinValue";
	private final static String SET_CURRENT_LOW_HONEYCOMB = "setCurrent";
	private final static String SET_CURRENT_HIGH_HONEYCOMB = "setValue";
	private final static String GET_CURRENT_LOW_HONEYCOMB = "getCurrent";
	private final static String GET_CURRENT_HIGH_HONEYCOMB = "getValue";
	private final static String RANGE_START = "rangeStart";
	private final static String RANGE_END = "rangeEnd";
	private final static String RANGE_ERROR = "range error in NumberPicker";
	
	private final static int SDK_VERSION = android.os.Build.VERSION.SDK_INT;
	private static String NUMBER_PICKER_CLASS_NAME;

	/**
	 * Typed as Object because its class is only known once it is loaded at runtime.
	 */
	private Object numberPicker;
	private ImageButton mIncrementButton;
	private ImageButton mDecrementButton;
	private EditText mText;
	/**
	 * Set only after a successful setter call; getCurrent does not read it.
	 */
	private int mCurrent;
	private int mMax;
	private int mMin;
	private Class<? extends Object> pickerClass;
	
	static  {
		// The widget class is chosen by API level. Below 11 the internal class is loaded.
		if(SDK_VERSION < 11) {
			NUMBER_PICKER_CLASS_NAME =  CLASS_NAME_LOW_FROYO;
		} else {
			NUMBER_PICKER_CLASS_NAME =  CLASS_NAME_HIGH_FROYO;
		}
	}
	
	//-----------------------------------------------------------------------
	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}
	
	//-----------------------------------------------------------------------
	private void initialize(Context context, AttributeSet attrs) {

		setOrientation(LinearLayout.VERTICAL);
		try{
			ClassLoader cl = context.getClassLoader();
			Class<?> clazz = cl.loadClass(NUMBER_PICKER_CLASS_NAME);
			// The loaded class must have a public (Context, AttributeSet) constructor; any failure
			// here is rethrown, so inflating this view fails.
			Constructor constructor = clazz.getConstructor(new Class[]{Context.class, AttributeSet.class});
			numberPicker = constructor.newInstance(new Object[]{context, attrs});
			pickerClass = numberPicker.getClass();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		
		addView((View) numberPicker);
		
		// Setting min value
		int start = attrs.getAttributeIntValue(null, RANGE_START, 0);
		// Setting max value
		int end = attrs.getAttributeIntValue(null, RANGE_END, 1);
		// The defaults are 0 and 1; giving only rangeStart as 5 leaves end at 1 and throws.
		if (start >= end) {
			Exception e = new Exception(RANGE_ERROR);
			throw new RuntimeException(e);
		}
		setRange(start, end);

		String fieldName;
		if(android.os.Build.VERSION.SDK_INT < 11) {
			fieldName = FIELD_NAME_LOW_HONEYCOMB;
		} else {
			fieldName = FIELD_NAME_HIGH_HONEYCOMB;
		}
		
		Field field = null;
		try {
			// getDeclaredField sees only fields declared by that exact class, not inherited ones.
			field = pickerClass.getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		
		if(! field.isAccessible()) {
			// These fields are private to the widget, so access has to be opened before reading.
			field.setAccessible(true);
		}
		try {
			mText = (EditText)field.get(numberPicker);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
				
		field = null;
		try {
			field= pickerClass.getDeclaredField("mIncrementButton");
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		
		if(! field.isAccessible()) {
			field.setAccessible(true);
		}
		try {
			mIncrementButton = (ImageButton)field.get(numberPicker);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		field = null;
		try {
			field= pickerClass.getDeclaredField("mDecrementButton");
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		
		if(! field.isAccessible()) {
			field.setAccessible(true);
		}
		try {
			mDecrementButton = (ImageButton)field.get(numberPicker);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	//-----------------------------------------------------------------------
	public void setCurrent(int current) {
		
		String methodName;
		
		if(SDK_VERSION < 11) {
			methodName = SET_CURRENT_LOW_HONEYCOMB;
		} else {
			methodName = SET_CURRENT_HIGH_HONEYCOMB;
		}
		
		int setCurrent = current;
		// For a range of 1 to 10, 15 becomes 10 and -3 becomes 1.
		if(current < mMin) {
			setCurrent = mMin;
		} else if(current > mMax) {
			setCurrent = mMax;
		}
		
		try {
			Method m =  pickerClass.getMethod(methodName, new Class[] { int.class });
			m.invoke(numberPicker, setCurrent);
			mCurrent = setCurrent;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//-----------------------------------------------------------------------
	public int getCurrent() {
		int current = mMin;
		
		try {
			// Reads the shown text rather than mCurrent, so typed digits count; empty or
			// non-numeric text yields mMin.
			current = Integer.valueOf(mText.getText().toString());
		} catch(Exception e) {
			
		}
		
		return current;
	
	}
	
	//-----------------------------------------------------------------------
	public void setRange(int start, int end) {
		
		// Stored before the reflective calls so setCurrent can clamp against them; a failing call
		// is rethrown.
		mMax = end;
		mMin = start;
		
		if(SDK_VERSION < 11) {
			try {
				Method m =  pickerClass.getMethod(SET_RANGE_LOW_HONEYCOMB, new Class[] { int.class, int.class });
				m.invoke(numberPicker, start, end);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			try {
				// From API 11 the maximum and minimum have separate setters, called maximum first.
				Method m =  pickerClass.getMethod(SET_RANGE_MAX_HIGH_HONEYCOMB, new Class[] { int.class });
				m.invoke(numberPicker, end);
				
				m =  pickerClass.getMethod(SET_RANGE_MIN_HIGH_HONEYCOMB, new Class[] { int.class });
				m.invoke(numberPicker, start);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	//-----------------------------------------------------------------------
	public EditText getPickerEditText() {
		// Null if reading the text field failed during initialize.
		return mText;
	}
}
