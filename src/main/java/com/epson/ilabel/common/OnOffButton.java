/*
 * A two-button on/off toggle whose backgrounds are swapped to show which side is selected and
 * whether the control is enabled. The constructor works in a fixed order: it resolves drawable ids
 * from XML attribute names, inflates the button_onoff layout into this view, looks up both
 * buttons, applies the optional text size and attaches the click listeners. A click on the
 * unselected side flips isStateOn, redraws both backgrounds through changeButtonState and reports
 * to the registered callback with the id given in setCallback. setStateOn and setEnabled also
 * redraw but never call the callback.
 */
package com.epson.ilabel.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.epson.ilabel.R;

import java.lang.reflect.Field;

public class OnOffButton extends LinearLayout {
    /**
     * These are the default drawable names used when the matching XML attribute is absent. The "l"
     * images go on the On button and the "r" images on the Off button.
     */
    private static final String IMAGE_L_ENABLE_SELECT = "sc3_l_select";
    private static final String IMAGE_L_ENABLE_NOT_SELECT = "sc3_l_nomal";
    private static final String IMAGE_L_DISABLE_SELECT = "sc3_l_disable_select";
    private static final String IMAGE_L_DISABLE_NOT_SELECT = "sc3_l_disable_nomal";
    private static final String IMAGE_R_ENABLE_SELECT = "sc3_r_select";
    private static final String IMAGE_R_ENABLE_NOT_SELECT = "sc3_r_nomal";
    private static final String IMAGE_R_DISABLE_SELECT = "sc3_r_disable_select";
    private static final String IMAGE_R_DISABLE_NOT_SELECT = "sc3_r_disable_nomal";

    private Button btnOn;
    private Button btnOff;
    /**
     * Starts false. The constructor does not call changeButtonState, so the buttons keep their
     * inflated backgrounds until setStateOn or setEnabled runs.
     */
    private boolean isStateOn;
    /**
     * Follows the value passed to setEnabled and chooses between the enabled and disabled image
     * sets.
     */
    private boolean isEnabled = true;
    private OnOffButtonCallback callback;
    /**
     * This id is passed back unchanged to the callback along with each click.
     */
    private int id;

    /**
     * These drawable resource ids are resolved once at construction and are 0 when a name has no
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

    public OnOffButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        getButtonImage(attrs);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View activity = layoutInflater.inflate(R.layout.button_onoff, this);

        getViewMember(activity);
        setViewProperty(attrs);
        setClickListener();
    }

    public boolean isStateOn() {
        return isStateOn;
    }
    public void setStateOn(boolean isStateOn) {
        this.isStateOn = isStateOn;
        changeButtonState();
    }

    private void setViewProperty(AttributeSet attrs) {


        // text_size is read as a whole number of dips in the default namespace. For example, "14"
        // sets both buttons to 14dp, while a value such as "14sp" would make parseInt throw during
        // construction.
        String text_size = attrs.getAttributeValue(null, "text_size");
        if (text_size != null) {
            btnOn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(text_size));
            btnOff.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(text_size));
        }
    }

    /**
     * Each of the eight names comes from the attribute of the same name in the default namespace,
     * falls back to its constant, and is turned into an id by getResourceId.
     */
    private void getButtonImage(AttributeSet attrs) {
        String lEnableSelect = attrs.getAttributeValue(null, "image_l_enable_select");
        lEnableSelect = lEnableSelect == null ? IMAGE_L_ENABLE_SELECT : lEnableSelect;

        String lEnableNotSelect = attrs.getAttributeValue(null, "image_l_enable_not_select");
        lEnableNotSelect = lEnableNotSelect == null ? IMAGE_L_ENABLE_NOT_SELECT : lEnableNotSelect;

        String lDisableSelect = attrs.getAttributeValue(null, "image_l_disable_select");
        lDisableSelect = lDisableSelect == null ? IMAGE_L_DISABLE_SELECT : lDisableSelect;

        String lDisableNotSelect = attrs.getAttributeValue(null, "image_l_disable_not_select");
        lDisableNotSelect = lDisableNotSelect == null ? IMAGE_L_DISABLE_NOT_SELECT : lDisableNotSelect;

        imageIdLEnableSelect = getResourceId(lEnableSelect);
        imageIdLEnableNotSelect = getResourceId(lEnableNotSelect);
        imageIdLDisableSelect = getResourceId(lDisableSelect);
        imageIdLDisableNotSelect = getResourceId(lDisableNotSelect);



        String rEnableSelect = attrs.getAttributeValue(null, "image_r_enable_select");
        rEnableSelect = rEnableSelect == null ? IMAGE_R_ENABLE_SELECT : rEnableSelect;

        String rEnableNotSelect = attrs.getAttributeValue(null, "image_r_enable_not_select");
        rEnableNotSelect = rEnableNotSelect == null ? IMAGE_R_ENABLE_NOT_SELECT : rEnableNotSelect;

        String rDisableSelect = attrs.getAttributeValue(null, "image_r_disable_select");
        rDisableSelect = rDisableSelect == null ? IMAGE_R_DISABLE_SELECT : rDisableSelect;

        String rDisableNotSelect = attrs.getAttributeValue(null, "image_r_disable_not_select");
        rDisableNotSelect = rDisableNotSelect == null ? IMAGE_R_DISABLE_NOT_SELECT : rDisableNotSelect;

        imageIdREnableSelect = getResourceId(rEnableSelect);
        imageIdREnableNotSelect = getResourceId(rEnableNotSelect);
        imageIdRDisableSelect = getResourceId(rDisableSelect);
        imageIdRDisableNotSelect = getResourceId(rDisableNotSelect);
    }

    private void getViewMember(View activity) {
        btnOn = (Button)activity.findViewById(R.id.btn_on);
        btnOff = (Button)activity.findViewById(R.id.btn_off);
    }

    private void setClickListener() {
        btnOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard makes a click on the side already selected do nothing, so the callback
                // fires only when the state changes. It passes null as the second argument.
                if (!isStateOn) {
                    isStateOn = true;
                    changeButtonState();
                    if (callback != null) {
                        callback.onOnClick(id, null);
                    }
                }
            }
        });
        btnOff.setOnClickListener(new View.OnClickListener() {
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
    /**
     * Looks up a public static field of R.drawable by name through reflection, so "sc3_l_select"
     * resolves to that drawable's id. An unknown name prints a stack trace and returns 0.
     */
    private static int getResourceId(String resourceName) {

        try {
            Class res = R.drawable.class;
            Field field = res.getField(resourceName);
            // The field is static, so the object passed to getInt is ignored.
            int drawableId = field.getInt(res);
            return drawableId;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return 0;
    }

    private void changeButtonState() {
        Drawable lEnableSelect;
        Drawable lEnableNotSelect;
        Drawable rEnableSelect;
        Drawable rEnableNotSelect;

        // The On button always gets a left image and the Off button a right image, and the
        // selected side uses the select image of its set. For example, when enabled and on with
        // default names, On shows sc3_l_select and Off shows sc3_r_nomal.
        if (isEnabled) {
            lEnableSelect = getResources().getDrawable(imageIdLEnableSelect, null);
            lEnableNotSelect = getResources().getDrawable(imageIdLEnableNotSelect, null);
            rEnableSelect = getResources().getDrawable(imageIdREnableSelect, null);
            rEnableNotSelect = getResources().getDrawable(imageIdREnableNotSelect, null);
        } else {
            lEnableSelect = getResources().getDrawable(imageIdLDisableSelect, null);
            lEnableNotSelect = getResources().getDrawable(imageIdLDisableNotSelect, null);
            rEnableSelect = getResources().getDrawable(imageIdRDisableSelect, null);
            rEnableNotSelect = getResources().getDrawable(imageIdRDisableNotSelect, null);
        }

        if(isStateOn){
            btnOn.setBackground(lEnableSelect);
            btnOff.setBackground(rEnableNotSelect);
        } else {
            btnOn.setBackground(lEnableNotSelect);
            btnOff.setBackground(rEnableSelect);
        }
    }

    @Override
    public void setEnabled(boolean bool) {
        super.setEnabled(bool);
        btnOn.setEnabled(bool);
        btnOff.setEnabled(bool);

        isEnabled = bool;
        changeButtonState();
    }

    /**
     * Replaces any earlier callback; passing null stops notifications.
     */
    public void setCallback(OnOffButtonCallback callback, int id) {
        this.callback = callback;
        this.id = id;
    }

    public void setOnButtonText(String str) {
        btnOn.setText(str);
    }
    public void setOffButtonText(String str) {
        btnOff.setText(str);
    }

    /**
     * w is in dp and is converted with Utils.dpToPx. Each button keeps the height from its current
     * layout params while its width is replaced. The new LinearLayout params carry no margins or
     * weight from the old ones.
     */
    public void setButtonWidth(int w) {
        ViewGroup.LayoutParams viewGroup = btnOn.getLayoutParams();
        int width = Utils.dpToPx(getContext(), w);
        btnOn.setLayoutParams(new LayoutParams(
                width,
                viewGroup.height));

        viewGroup = btnOff.getLayoutParams();
        width = Utils.dpToPx(getContext(), w);
        btnOff.setLayoutParams(new LayoutParams(
                width,
                viewGroup.height));
    }

    /**
     * Unlike setButtonWidth, w and h are used as given in pixels, with no dp conversion, and both
     * params are replaced with no margins or weight.
     */
    public void setButtonSize(int w, int h) {
        btnOn.setLayoutParams(new LayoutParams(
                w,
                h));

        btnOff.setLayoutParams(new LayoutParams(
                w,
                h));
    }

    /**
     * Returns the measured width, which is 0 before the first layout pass.
     */
    public int getButtonWidth() {
        return btnOn.getWidth();
    }

    public int getButtonHeight() {
        return btnOn.getHeight();
    }
    /**
     * The size is in pixels here; setButtonDIPTextSize takes dips instead.
     */
    public void setButtonTextSize(float size) {
        btnOn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        btnOff.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setButtonDIPTextSize(float size) {
        btnOn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        btnOff.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

}
