/*
 * Two-part on/off switch: an on button and an off button, where the selected side gets a "select"
 * background. Background images are resolved in the constructor from optional XML attributes,
 * falling back to built-in drawable names, into eight resource ids: four per side, covering
 * enabled/disabled and selected/not selected. A tap on the unselected side flips isStateOn,
 * redraws through changeButtonState and reports to the OnOffButtonCallback. setStateOn and
 * setEnabled redraw without reporting.
 */
package com.epson.ilabel;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

public class OnOffButton extends LinearLayout {

	private static final String IMAGE_L_ENABLE_SELECT = "sc3_l_select";
	private static final String IMAGE_L_ENABLE_NOT_SELECT = "sc3_l_nomal";
	private static final String IMAGE_L_DISABLE_SELECT = "sc3_l_disable_select";
	private static final String IMAGE_L_DISABLE_NOT_SELECT = "sc3_l_disable_nomal";
	private static final String IMAGE_R_ENABLE_SELECT = "sc3_r_select";
	private static final String IMAGE_R_ENABLE_NOT_SELECT = "sc3_r_nomal";
	private static final String IMAGE_R_DISABLE_SELECT = "sc3_r_disable_select";
	private static final String IMAGE_R_DISABLE_NOT_SELECT = "sc3_r_disable_nomal";
	
	/**
	 * Stays null until setCallback is called; clicks still toggle then, but nothing is reported.
	 */
	private OnOffButtonCallback callback;
	private boolean isStateOn;
	private boolean isEnabled;
	/**
	 * Caller-chosen value passed back in every callback so one callback can serve several
	 * switches; it is 0 until setCallback.
	 */
	private int id;
	private Button btnOn;
	private Button btnOff;
	/**
	 * Left images are applied to btnOn and right images to btnOff; an id is 0 when its name had no
	 * matching drawable.
	 */
	private int imageIdLEnableSelect;
	private int imageIdLEnableNotSelect;
	private int imageIdLDisableSelect;
	private int imageIdLDisableNotSelect;
	private int imageIdREnableSelect;
	private int imageIdREnableNotSelect;
	private int imageIdRDisableSelect;
	private int imageIdRDisableNotSelect;
	
	/**
	 * changeButtonState is not called here, so the backgrounds stay as the layout defines them
	 * until setStateOn or setEnabled runs.
	 */
	public OnOffButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		isEnabled = true;
		getButtonImage(attrs);
		View layout = LayoutInflater.from(context).inflate(R.layout.button_onoff, this);
		// Must come before setViewProperty and setClickListener, which dereference btnOn and
		// btnOff.
		getViewMember(layout);
		setViewProperty(attrs);
		setClickListener();
	}
	
	public boolean isStateOn() {
		return isStateOn;
	}
	
	/**
	 * Redraws but does not notify the callback, unlike a tap.
	 */
	public void setStateOn(boolean isStateOn) {
		this.isStateOn = isStateOn;
		changeButtonState();
	}
	
	private void setViewProperty(AttributeSet attrs) {
		// A null namespace matches unprefixed XML attributes. The value must be an integer dp
		// string: "14" works, while "14.5" makes parseInt throw NumberFormatException.
		String attr = attrs.getAttributeValue(null, "text_size");
		if (attr != null) {
			btnOn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(attr));
			btnOff.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(attr));
		}
	}
	
	private void getButtonImage(AttributeSet attrs) {
		String enableSelect = IMAGE_L_ENABLE_SELECT;
		String enableNotSelect = IMAGE_L_ENABLE_NOT_SELECT;
		String disableSelect = IMAGE_L_DISABLE_SELECT;
		String disableNotSelect = IMAGE_L_DISABLE_NOT_SELECT;
		// Each attribute value is a drawable name, not a resource reference; an absent attribute
		// keeps the default name above.
		String attr = attrs.getAttributeValue(null, "image_l_enable_select");
		if (attr != null) enableSelect = attr;
		attr = attrs.getAttributeValue(null, "image_l_enable_not_select");
		if (attr != null) enableNotSelect = attr;
		attr = attrs.getAttributeValue(null, "image_l_disable_select");
		if (attr != null) disableSelect = attr;
		attr = attrs.getAttributeValue(null, "image_l_disable_not_select");
		if (attr != null) disableNotSelect = attr;
		imageIdLEnableSelect = getResourceId(enableSelect);
		imageIdLEnableNotSelect = getResourceId(enableNotSelect);
		imageIdLDisableSelect = getResourceId(disableSelect);
		imageIdLDisableNotSelect = getResourceId(disableNotSelect);
		enableSelect = IMAGE_R_ENABLE_SELECT;
		enableNotSelect = IMAGE_R_ENABLE_NOT_SELECT;
		disableSelect = IMAGE_R_DISABLE_SELECT;
		disableNotSelect = IMAGE_R_DISABLE_NOT_SELECT;
		attr = attrs.getAttributeValue(null, "image_r_enable_select");
		if (attr != null) enableSelect = attr;
		attr = attrs.getAttributeValue(null, "image_r_enable_not_select");
		if (attr != null) enableNotSelect = attr;
		attr = attrs.getAttributeValue(null, "image_r_disable_select");
		if (attr != null) disableSelect = attr;
		attr = attrs.getAttributeValue(null, "image_r_disable_not_select");
		if (attr != null) disableNotSelect = attr;
		imageIdREnableSelect = getResourceId(enableSelect);
		imageIdREnableNotSelect = getResourceId(enableNotSelect);
		imageIdRDisableSelect = getResourceId(disableSelect);
		imageIdRDisableNotSelect = getResourceId(disableNotSelect);
	}
	
	private void getViewMember(View view) {
		btnOn = (Button)view.findViewById(R.id.btn_on);
		btnOff = (Button)view.findViewById(R.id.btn_off);
	}
	
	private void setClickListener() {
		btnOn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the side that is already selected is ignored and fires no callback.
				if (!isStateOn) {
					isStateOn = true;
					changeButtonState();
					if (callback != null) {
						callback.onOnClick(id, null);
					}
				}
			}
			
		});
		btnOff.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isStateOn) {
					isStateOn = false;
					changeButtonState();
					if (callback != null) {
						callback.onOffClick(id, null);
					}
				}
			}
			
		});
	}
	
	// Looks up a drawable resource id by its name; returns 0 if not found
	private static int getResourceId(String imageName) {
	    int result = 0;
	    Class<R.drawable> drawableClass = R.drawable.class;
	    try {
	    	// The field name must match the drawable name exactly; because the field is static,
	    	// the argument to getInt is ignored.
	    	Field f = drawableClass.getField(imageName);
	    	result = f.getInt(drawableClass);
	    } catch (NoSuchFieldException e) {
	    	e.printStackTrace();
	    } catch (IllegalArgumentException e) {
	    	e.printStackTrace();
	    } catch (IllegalAccessException e) {
	    	e.printStackTrace();
	    }
	    // On any failure the stack trace is printed and 0 is returned, which is not a usable
	    // drawable id.
	    return result;
	}
	
	/**
	 * The annotation only silences lint about setBackground; the runtime checks below choose the
	 * call.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void changeButtonState() {
		Drawable lDrawableSelect;
		Drawable lDrawableNotSelect;
		Drawable rDrawableSelect;
		Drawable rDrawableNotSelect;
		if (isEnabled) {
			lDrawableSelect = getResources().getDrawable(imageIdLEnableSelect);
			lDrawableNotSelect = getResources().getDrawable(imageIdLEnableNotSelect);
			rDrawableSelect = getResources().getDrawable(imageIdREnableSelect);
			rDrawableNotSelect = getResources().getDrawable(imageIdREnableNotSelect);
		} else {
			lDrawableSelect = getResources().getDrawable(imageIdLDisableSelect);
			lDrawableNotSelect = getResources().getDrawable(imageIdLDisableNotSelect);
			rDrawableSelect = getResources().getDrawable(imageIdRDisableSelect);
			rDrawableNotSelect = getResources().getDrawable(imageIdRDisableNotSelect);
		}
		// On selects the left image and leaves the right unselected, and off does the reverse.
		// Example: enabled and off gives btnOn the left enabled not-select image and btnOff the
		// right enabled select image.
		if (isStateOn) {
			// setBackground exists from API 16; older releases need setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				btnOn.setBackground(lDrawableSelect);
				btnOff.setBackground(rDrawableNotSelect);
			} else {
				btnOn.setBackgroundDrawable(lDrawableSelect);
				btnOff.setBackgroundDrawable(rDrawableNotSelect);
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				btnOn.setBackground(lDrawableNotSelect);
				btnOff.setBackground(rDrawableSelect);
			} else {
				btnOn.setBackgroundDrawable(lDrawableNotSelect);
				btnOff.setBackgroundDrawable(rDrawableSelect);
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enable) {
		// Disabled child buttons do not run their click listeners, so the state cannot be toggled
		// by taps.
		btnOn.setEnabled(enable);
		btnOff.setEnabled(enable);
		isEnabled = enable;
		changeButtonState();
	}
	
	public void setCallback(OnOffButtonCallback callback, int id) {
		this.callback = callback;
		this.id = id;
	}

	public void setOnButtonText(String text) {
		btnOn.setText(text);
	}

	public void setOffButtonText(String text) {
		btnOff.setText(text);
	}

	/**
	 * The width goes through Utility.dpToPx and each button keeps its current height. New
	 * LinearLayout.LayoutParams replace the old ones, so any margins or weight are dropped.
	 */
	public void setButtonWidth(int width) {
		ViewGroup.LayoutParams lp = btnOn.getLayoutParams();
		int w = Utility.dpToPx(getContext(), width);
		btnOn.setLayoutParams(new LinearLayout.LayoutParams(w , lp.height));
		lp = btnOff.getLayoutParams();
		w = Utility.dpToPx(getContext(), width);
		btnOff.setLayoutParams(new LinearLayout.LayoutParams(w, lp.height));
	}

	/**
	 * Unlike setButtonWidth, the values are used as given, with no conversion.
	 */
	public void setButtonSize(int width, int height) {
		btnOn.setLayoutParams(new LinearLayout.LayoutParams(width , height));
		btnOff.setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}

	/**
	 * Reports only the on button; the setters size both alike. The result is 0 before layout.
	 */
	public int getButtonWidth() {
		return btnOn.getWidth();
	}

	public int getButtonHeight() {
		return btnOn.getHeight();
	}

	/**
	 * Takes raw pixels; setButtonDIPTextSize takes density-independent pixels.
	 */
	public void setButtonTextSize(float textSize) {
		btnOn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		btnOff.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}
	
	public void setButtonDIPTextSize(float textSize) {
		btnOn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		btnOff.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
	}
}
