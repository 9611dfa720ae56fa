/*
 * Presents a retained dialog for choosing a label font, a text size on a six-step seek bar and an
 * auto-fit switch, then posts the choice as a fragment result. Callers fill the arguments bundle
 * through the public setters before showing it. onCreateDialog turns the supplied FontInfo list
 * into an ordered path-to-name map headed by a Default entry and copies it into the parallel
 * fontName and fontPath arrays behind the spinner. getParameter picks the starting selection from
 * the arguments or from a saved-state bundle. The seek bar, spinner and auto-fit switch write into
 * fontSize and fontSelectedIndex, static fields carry those values across a configuration change
 * of the retained instance, and OK reads both arrays at fontSelectedIndex.
 */
package com.epson.ilabel.common;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.epson.ilabel.R;
import com.epson.ilabel.draw.renderer.content.TextRenderer;
import com.epson.ilabel.font.FontInfo;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FontSettingDialog extends DialogFragment implements OnOffButtonCallback {

    /**
     * Display name of the first spinner entry, which is keyed by the empty path; the spinner
     * adapters also compare names against it to draw that entry in Typeface.DEFAULT.
     */
    private static final String FONT_SELECT_NAME_DEFAULT = "Default";

    private ExpandableListView listView;
    private MyExpandableListAdapter adapter;
    private OnOffButton onoffBtnBold;
    private OnOffButton onoffBtnItalic;
    private SegmentedSeekbar segmentedSeekbar = null;

    private int id;
    /**
     * Current text size; starts at Large, may be preset with setFontSize before showing, and is
     * replaced by the seek bar, the auto-fit switch or restored state.
     */
    private TextRenderer.TextSize fontSize = TextRenderer.TextSize.Large;
    /**
     * Font file path mapped to display name in insertion order; the empty path holds the Default
     * entry, and a FontInfo sharing a path with an earlier one replaces that name in place rather
     * than adding a row.
     */
    Map<String, String> mFonts;
    private boolean mFontMode;
    /**
     * Shared singleton, so a typeface loaded from a font file is created once and reused by both
     * spinner views.
     */
    TypeFaceCash typefaceCache;
    private Button btnOk;
    private Spinner mSpinnerFonts;
    /**
     * Parallel arrays indexed by fontSelectedIndex: in spinner mode position i of each comes from
     * the i-th mFonts entry, so both have the same length.
     */
    String[] fontName;
    String[] fontPath;
    /**
     * Index of the current choice into fontName and fontPath, updated by spinner or list selection
     * and read by the OK button.
     */
    int fontSelectedIndex;
    boolean isRotation;
    private LinearLayout mFontLayout;
    private LinearLayout mBoldLayout;
    private LinearLayout mItalicLayout;
    private View mDummyView;
    /**
     * These are static, so every instance shares them. onCreate resets them to -1 and user choices
     * set them. Because a retained fragment skips onCreate on rotation, the values survive into
     * the rebuilt dialog, where getParameter lets them override the bundle.
     */
    private static int mSavedFontSelectedIndex;
    private static int mSavedFontSize;
    /**
     * Auto-fit state captured in onSaveInstanceState and reapplied only when restoring from a
     * bundle; null until the first save.
     */
    private static Boolean mSavedAutoFit;
    private Dialog dialog;
    private DialogCallback callback;
    private OnOffButton onoffBtnAutoFit;
    private final String TAG = getClass().getSimpleName();

    /**
     * Listener shape for a font result: display name, file path, size and auto-fit flag.
     */
    public interface Callback {
        void onFontSettingResult(String fontName, String fontPath, TextRenderer.TextSize fontSize, boolean isAutoFit);
    }

    /**
     * Installs an empty arguments bundle so every setter below can write into getArguments()
     * directly; the setters must run before the dialog is created, because onCreateDialog reads
     * the values.
     */
    public FontSettingDialog() {
        Bundle mArgs = new Bundle();
        this.setArguments(mArgs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes; onDestroyView and the static saved
        // fields depend on that.
        setRetainInstance(true);

        // A value of -1 means nothing has been picked yet, so getParameter keeps the index and
        // size it derives itself.
        mSavedFontSelectedIndex = -1;
        mSavedFontSize = -1;
        typefaceCache = TypeFaceCash.getInstance();
    }

    public void setFontList(List<FontInfo> fontinfoList){
        // Only a Serializable list can go into the bundle; any other List implementation is not
        // stored, leaving just the Default entry.
        if(fontinfoList instanceof Serializable){
            getArguments().putSerializable("FontList", (Serializable) fontinfoList);
        }
    }
    private List<FontInfo> getFontList(){

        // Unchecked cast of whatever setFontList stored; null when no list was set.
        List<FontInfo> value = (List<FontInfo>) getArguments().getSerializable("FontList");
        return value;
    }

    public void setSelectedFontName(String selectedFontName) {
        getArguments().putString("SelectedFontName", selectedFontName);
    }

    private String getSelectedFontName() {
        return getArguments().getString("SelectedFontName");
    }
    public void setAutoFitEnabled(boolean isAutoFitEnabled) {
        getArguments().putBoolean("AutoFitEnabled", isAutoFitEnabled);
    }

    /**
     * getBoolean returns false for a key that was never set, so auto-fit starts disabled and off
     * unless the caller sets it.
     */
    private boolean isAutoFitEnabled() {
        return getArguments().getBoolean("AutoFitEnabled");
    }
    public void setAutoFit(boolean isAutoFit) {
        getArguments().putBoolean("AutoFit", isAutoFit);
    }

    private boolean isAutoFit() {
        return getArguments().getBoolean("AutoFit");
    }
    public void setFontSize(TextRenderer.TextSize fontSize) {
        // A null size is ignored, so the Large default or an earlier value stays.
        if( fontSize != null){
            this.fontSize = fontSize;
        }
    }

    @Override
    public void onDestroyView() {
        // Only for the retained instance: closes the spinner's popup through its hidden
        // onDetachedFromWindow, then dismisses the dialog with its dismiss message cleared so the
        // fragment's own dismiss listener is not notified while the view is torn down.
        if (dialog != null && getRetainInstance()) {
            try {
                Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
                method.setAccessible(true);
                method.invoke(mSpinnerFonts);
            } catch (Exception e) {
                Log.w(TAG, "onDetachedFromWindow" + e.getMessage());
            }
            dialog.setDismissMessage(null);
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View fontSettingLayout = inflater.inflate(R.layout.dialog_font_setting, null); //Inflate a view for this dialog
        getViewMember(fontSettingLayout);
        // LinkedHashMap keeps insertion order, which fixes the spinner order and the indices used
        // by getParameter and OK; Default goes in first, so it is index 0. Example: fonts A at
        // /a.ttf and B at /b.ttf give Default, A, B at indices 0, 1, 2.
        mFonts = new LinkedHashMap<>();
        mFonts.put("", FONT_SELECT_NAME_DEFAULT);
        List<FontInfo> fontList = getFontList();
        if (fontList != null) {
            for (FontInfo fontInfo : fontList){
                mFonts.put(fontInfo.path,fontInfo.fontName);
            }
        }
        // Spinner mode hides the expandable list and the bold and italic rows, shows the font row
        // and disables bold and italic; list mode does the reverse.
        if (mFonts != null) {
            mFontMode = true;
            listView.setVisibility(View.GONE);
            mBoldLayout.setVisibility(View.GONE);
            mItalicLayout.setVisibility(View.GONE);
            mDummyView.setVisibility(View.VISIBLE);
            mFontLayout.setVisibility(View.VISIBLE);
            onoffBtnBold.setEnabled(false);
            onoffBtnItalic.setEnabled(false);
        } else {
            mFontMode = false;
            listView.setVisibility(View.VISIBLE);
            mBoldLayout.setVisibility(View.VISIBLE);
            mItalicLayout.setVisibility(View.VISIBLE);
            mDummyView.setVisibility(View.GONE);
            mFontLayout.setVisibility(View.GONE);
            onoffBtnBold.setEnabled(true);
            onoffBtnItalic.setEnabled(true);
        }
        // getParameter runs after the listeners are attached and before the font widgets are
        // built, because it decides fontSelectedIndex, which initSpinner and
        // initExpandableListView use as the starting selection.
        setClickListener();
        getParameter(savedInstanceState);
        if(mFontMode){
            initSpinner();
        } else {
            initExpandableListView();
        }

        // The dialog is built by hand with no title bar, and touches outside it do not cancel it.
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(fontSettingLayout);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void initSpinner(){
        // Builds the arrays first because the adapter and the listener both index into them.
        getSystemFontInformation();
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(getActivity(),
                new ArrayList<String>(Arrays.asList(fontName)), new ArrayList<String>(Arrays.asList(fontPath)));
        mSpinnerFonts.setAdapter(adapter);
        // The selection is set before the listener is attached and before focus is turned off
        // below.
        mSpinnerFonts.setSelection(fontSelectedIndex);
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id){
                // The spinner was made non-focusable at setup, so the first selection callback,
                // fired for the initial selection, only restores focusability and is ignored.
                // Later callbacks are user choices and update both the live index and the static
                // one.
                if(! mSpinnerFonts.isFocusable()) {
                    mSpinnerFonts.setFocusable(true);
                    return;
                }
                int spinnerPosition = ((Spinner) parent).getSelectedItemPosition();
                fontSelectedIndex = spinnerPosition;
                //Save fontSelectedIndex for rotation
                mSavedFontSelectedIndex = fontSelectedIndex;
                Log.d(TAG, "onItemSelected[" + spinnerPosition + "]: "
                        + fontPath[spinnerPosition] + " - "
                        + fontName[spinnerPosition]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        mSpinnerFonts.setOnItemSelectedListener (listener);
        mSpinnerFonts.setFocusable(false);
    }

    private void getSystemFontInformation(){
        // Copies mFonts into the two arrays in iteration order, so fontName[i] is the display name
        // and fontPath[i] the file path of the same entry; the Default entry yields an empty path.
        fontName = new String[mFonts.size()];
        fontPath =  new String[mFonts.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : mFonts.entrySet()){
            fontName[i] = entry.getValue();
            fontPath[i] = entry.getKey();
            i++;
        }
    }

    private void initExpandableListView() {
        // No expand arrow; the group row shows only the chosen name.
        listView.setGroupIndicator(null);
        getFontName();
        adapter = new MyExpandableListAdapter(fontSelectedIndex);
        listView.setAdapter(adapter);
    }

    private void getFontName(){
        Resources res = getResources();
        // Five fixed localized names; this path does not touch fontPath.
        fontName = new String[5];
        fontName[0] = res.getString(R.string.Font1_A);
        fontName[1] = res.getString(R.string.Font2_A);
        fontName[2] = res.getString(R.string.Font3_A);
        fontName[3] = res.getString(R.string.Font4_A);
        fontName[4] = res.getString(R.string.Font5_A);
    }

    private void getViewMember(View fontSettingLayout){
        onoffBtnBold = (OnOffButton) fontSettingLayout.findViewById(R.id.onoffbtn_bold);
        onoffBtnItalic = (OnOffButton) fontSettingLayout.findViewById(R.id.onoffbtn_italic);
        // Six labels, one for each seek-bar step 0 to 5 that setFontSize maps, with an A marker at
        // the two ends.
        List<String> intervals = new ArrayList<String>() {{
            add("A");
            add("");
            add("");
            add("");
            add("");
            add("A");
        }};

        segmentedSeekbar = (SegmentedSeekbar) fontSettingLayout.findViewById(R.id.segmentedSeekbar);
        segmentedSeekbar.setIntervals(intervals);
        onoffBtnAutoFit = (OnOffButton) fontSettingLayout.findViewById(R.id.onoffbtn_autofit);
        // Only the auto-fit button reports clicks back to this dialog, through onOnClick and
        // onOffClick.
        onoffBtnAutoFit.setCallback(this, R.id.onoffbtn_autofit);
        btnOk = (Button)fontSettingLayout.findViewById(R.id.btn_ok);
        listView = (ExpandableListView) fontSettingLayout.findViewById(R.id.expandableListView);
        mFontLayout = (LinearLayout) fontSettingLayout.findViewById(R.id.fontLayout);
        mSpinnerFonts = (Spinner) fontSettingLayout.findViewById(R.id.spinnerFonts) ;
        mBoldLayout = (LinearLayout) fontSettingLayout.findViewById(R.id.boldLayout);
        mItalicLayout = (LinearLayout) fontSettingLayout.findViewById(R.id.italicLayout);
        mDummyView = fontSettingLayout.findViewById(R.id.dummyView);
    }

    private void setClickListener(){
        segmentedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}

            // Every progress change, whether from the user or from setProgress, goes through
            // setFontSize, which ignores a step that matches the current size.
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {

                setFontSize(progressValue);
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnOkOnClick();
            }
        });
    }

    /**
     * Maps a seek-bar step to a size: 0 TinySmall, 1 TinyMedium, 2 TinyLarge, 3 Small, 4 Medium, 5
     * Large, anything else Large. Example: dragging to 3 sets Small, stores its ordinal in
     * mSavedFontSize and pushes progress 3 back to the bar. Re-applying 3 finds the size
     * unchanged, so the update does not recurse.
     */
    private void setFontSize(int progressValue){
        TextRenderer.TextSize tmp;
        switch (progressValue)
        {
            case 0: tmp = TextRenderer.TextSize.TinySmall; break;
            case 1: tmp = TextRenderer.TextSize.TinyMedium; break;
            case 2: tmp = TextRenderer.TextSize.TinyLarge; break;
            case 3: tmp = TextRenderer.TextSize.Small; break;
            case 4: tmp = TextRenderer.TextSize.Medium; break;
            case 5: tmp = TextRenderer.TextSize.Large; break;
            default: tmp = TextRenderer.TextSize.Large; break;
        }
        if(fontSize != tmp){
            fontSize = tmp;

            //Save fontSize for rotation
            mSavedFontSize = fontSize.ordinal();
            changeSeekBarState();
        }
    }

    /**
     * Indexes both arrays with fontSelectedIndex, so they must be filled and of matching length.
     * The size travels as an enum ordinal, and the auto-fit flag is the switch's current state,
     * read at the moment of the click.
     */
    private void btnOkOnClick(){

        String selectedFontName = fontName[fontSelectedIndex];
        String selectedFontPath = fontPath[fontSelectedIndex];

        Bundle result = new Bundle();
        result.putString("fontName", selectedFontName); // 获取选中的字体名称
        result.putString("fontPath", selectedFontPath); // 获取选中的字体路径
        result.putInt("fontSize", fontSize.ordinal()); // 获取选中的字体大小
        result.putBoolean("isAutoFit", onoffBtnAutoFit.isStateOn()); // 是否启用自动调整
        getParentFragmentManager().setFragmentResult("REQUEST_FONT_SETTING", result); // 返回结果

        dismiss();
    }


    /**
     * Pushes fontSize onto the seek bar as the inverse of setFontSize; any other enum constant is
     * coerced to Large at step 5.
     */
    private void changeSeekBarState() {

        switch(fontSize)
        {
            case TinySmall:
                segmentedSeekbar.setProgress(0);
                break;
            case TinyMedium:
                segmentedSeekbar.setProgress(1);
                break;
            case TinyLarge:
                segmentedSeekbar.setProgress(2);
                break;
            case Small:
                segmentedSeekbar.setProgress(3);
                break;
            case Medium:
                segmentedSeekbar.setProgress(4);
                break;
            case Large:
                segmentedSeekbar.setProgress(5);
                break;
            default:
                this.fontSize = TextRenderer.TextSize.Large;
                segmentedSeekbar.setProgress(5);
                break;
        }
    }

    /**
     * On a fresh start, reads the arguments and finds the entry whose display name matches,
     * counting in mFonts order. On recreation, reads the values written by onSaveInstanceState.
     * Static values from an earlier choice in this retained instance then take precedence, and the
     * result is pushed to the seek bar and the switches.
     */
    private void getParameter(Bundle bundle) {
        boolean bold = false;
        boolean italic = false;
        boolean isAutoFitEnabled = false;

        if (bundle == null) {
            isAutoFitEnabled = isAutoFitEnabled();
            onoffBtnAutoFit.setStateOn(isAutoFit());
            String currentFontName = getSelectedFontName();  // Get font name passed in arguments
            fontSelectedIndex = 0;
            // Linear search by name. With Default, A, B and the name B, the loop stops at 2. An
            // unknown or null name counts up to the size, 3, which is reset to 0, the Default
            // entry. If names repeat, only the first match is found.
            for (Map.Entry<String, String> font : mFonts.entrySet()) {
                if (TextUtils.equals(currentFontName, font.getValue()) ) {
                    break;
                } else {
                    fontSelectedIndex++;
                }
            }
            if (fontSelectedIndex >= mFonts.size()) {
                fontSelectedIndex = 0;
            }
        } else {
            isRotation = true;
            id = bundle.getInt("ID");
            fontSelectedIndex = bundle.getInt("FONT");
            int fontSizeValue = bundle.getInt("FONT_SIZE");
            // FONT_SIZE holds an ordinal written by onSaveInstanceState, so it indexes values()
            // directly.
            fontSize = TextRenderer.TextSize.values()[fontSizeValue];
            bold = bundle.getBoolean("BOLD");
            italic = bundle.getBoolean("ITALIC");
            isAutoFitEnabled = bundle.getBoolean("IS_AUTO_FIT_ENABLED");
            if (mSavedAutoFit != null) {
                onoffBtnAutoFit.setStateOn(mSavedAutoFit);
            }
        }

        if (mSavedFontSelectedIndex >= 0) {
            fontSelectedIndex = mSavedFontSelectedIndex;
        }
        if (mSavedFontSize > 0) {
            fontSize = TextRenderer.TextSize.values()[mSavedFontSize];
        }
        changeSeekBarState();
        onoffBtnBold.setStateOn(bold);
        onoffBtnItalic.setStateOn(italic);
        // The enabled state comes from the arguments or the saved bundle; the on state was set
        // separately above.
        onoffBtnAutoFit.setEnabled(isAutoFitEnabled);
    }

    /**
     * Writes the keys getParameter reads back on recreation. It also saves auto-fit in a static
     * field, because getParameter restores the switch's on state from there rather than from the
     * bundle.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ID", id);
        outState.putInt("FONT", fontSelectedIndex);
        outState.putInt("FONT_SIZE", fontSize.ordinal());
        outState.putBoolean("BOLD", onoffBtnBold.isStateOn());
        outState.putBoolean("ITALIC", onoffBtnItalic.isStateOn());
        outState.putBoolean("IS_AUTO_FIT_ENABLED", onoffBtnAutoFit.isEnabled());

        mSavedAutoFit = new Boolean(onoffBtnAutoFit.isStateOn());
        isRotation = true;
    }

    /**
     * Turning auto-fit on or off always resets the size to Large and moves the bar to step 5.
     */
    public void onOnClick(int onOffBtnID, Object tag) {
        this.fontSize = TextRenderer.TextSize.Large;
        changeSeekBarState();
    }

    public void onOffClick(int onOffBtnID, Object tag) {
        this.fontSize = TextRenderer.TextSize.Large;
        changeSeekBarState();
    }

    /**
     * Spinner adapter that draws each font name in its own typeface, both in the closed spinner
     * and in its drop-down; fontName supplies the items and fontPath the file at the same
     * position.
     */
    public class CustomSpinnerAdapter extends ArrayAdapter<String> {

        private Context mContext ;
        private ArrayList<String> mFontName ;
        private ArrayList<String> mFontPath ;
        private int defaultPosition;

        public CustomSpinnerAdapter(Context context,ArrayList<String> fontName, ArrayList<String> fontPath) {
            super(context,0, fontName);
            mContext = context ;
            mFontName = fontName ;
            mFontPath = fontPath ;
        }

        public int getDefaultPosition(){
            return defaultPosition;
        }
        public void setDefaultPostion(int position){
            defaultPosition = position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustom(position,convertView,parent);
        }

        // It gets a View that displays in the drop down popup the data at the specified position
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        // This method for Spinner in spinner view
        public View getCustom(int position, View convertView, ViewGroup parent) {
            // Inflating the layout for the custom Spinner
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                convertView = layoutInflater.inflate(R.layout.spinner_item, parent, false);
            }
            // A position beyond the path list returns the view without setting its text or
            // typeface.
            if (position >= mFontPath.size()) {
                return  convertView;
            }
            TextView textView = (TextView) convertView.findViewById(R.id.textView1);
            Typeface typeface ;
            // Typeface choice: an empty path with the Default name uses Typeface.DEFAULT, and an
            // empty path with any other name passes null. A real path is taken from the cache or
            // created from the file and cached. A file that fails to load falls back to
            // Typeface.DEFAULT without being cached, so it is tried again on the next bind.
            if (TextUtils.isEmpty(mFontPath.get(position))){
                if (TextUtils.equals(mFontName.get(position), FONT_SELECT_NAME_DEFAULT))
                    typeface = Typeface.DEFAULT;
                else
                    typeface = null;
            } else {
                typeface = typefaceCache.getTypeface(mFontPath.get(position));
                if (typeface == null) {
                    try{
                        typeface = Typeface.createFromFile(mFontPath.get(position));
                        typefaceCache.setTypeface(mFontPath.get(position), typeface);
                    } catch (Exception e){
                        typeface = Typeface.DEFAULT;
                    }
                }
            }
            textView.setText(mFontName.get(position));
            textView.setTypeface(typeface);
            return convertView;
        }

        // This method for Spinner DropDown View
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            // Inflating the layout for the custom Spinner
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                convertView = layoutInflater.inflate(R.layout.spinner_dropdown_item, parent, false);
            }

            if (position >= mFontPath.size()){
                return convertView;
            }

            // The drop-down layout's root is itself the CheckedTextView, whereas the closed view
            // looks up textView1 inside its layout.
            CheckedTextView textView = (CheckedTextView) convertView;
            Typeface typeface ;
            // Same typeface rules as getCustom.
            if (TextUtils.isEmpty(mFontPath.get(position))){
                if (TextUtils.equals(mFontName.get(position), FONT_SELECT_NAME_DEFAULT))
                    typeface = Typeface.DEFAULT;
                else
                    typeface = null;
            } else {
                typeface = typefaceCache.getTypeface(mFontPath.get(position));
                if (typeface == null){
                    try {
                        typeface = Typeface.createFromFile(mFontPath.get(position));
                        typefaceCache.setTypeface(mFontPath.get(position), typeface);
                    } catch (Exception e){
                        typeface = Typeface.DEFAULT;
                    }
                }
            }

            textView.setText(mFontName.get(position));
            textView.setTypeface(typeface);
            return convertView;
        }
    }

    /**
     * Single-group expandable list whose header shows the chosen name and whose children are radio
     * rows, one per entry of fontName.
     */
    public class MyExpandableListAdapter extends BaseExpandableListAdapter {
        private String[] children;
        private LayoutInflater layoutInflater;
        private int selectedIndex;

        public MyExpandableListAdapter(int selectedIndex) {
            layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.selectedIndex = selectedIndex;
            setChildText();
        }

        private void setChildText(){
            // Holds the dialog's fontName array by reference, so the array must be filled before
            // the adapter is built.
            children = fontName;
        }

        public void setSelectedIndex(int index){
            selectedIndex =index;
        }

        /**
         * Writes the same SelectedFontName argument as the dialog's own setter.
         */
        public void setSelectedFontName(String tmp){
            getArguments().putString("SelectedFontName",tmp);
        }

        private String getSelectedFontName(){
            return getArguments().getString("SelectedFontName");
        }

        public Object getChild(int groupPosition, int childPosition) {
            return children[childPosition];
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public View getChildView(final int groupPosition, final int childPos, boolean isLastChild, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.expand_child_contacts_setting, null);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.tv_child);
            tv.setText(children[childPos]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            RadioButton rdo = (RadioButton) convertView.findViewById(R.id.rdo_child);
            // Only the row whose position equals selectedIndex is checked.
            rdo.setChecked(selectedIndex == childPos);
            rdo.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Updates the adapter's index and the dialog's index together, then redraws so
                    // the old radio clears and the header shows the new name.
                    selectedIndex = childPos;
                    RadioButton rdo = (RadioButton) v;
                    fontSelectedIndex = childPos;
                    MyExpandableListAdapter.this.notifyDataSetChanged();
                }
            });
            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            return children.length;
        }

        public Object getGroup(int groupPosition) {
            // The group item is the selected child's name, so the header follows the selection.
            return children[selectedIndex];
        }

        public int getGroupCount() {
            return 1;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.expand_group_font_setting, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
            tv.setText(getGroup(groupPosition).toString());
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tv.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT; //Can also be done in xml by android:layout_gravity
            tv.setLayoutParams(layoutParams);

            return convertView;
        }

        /**
         * Ids are the positions themselves, and the child array does not change while the adapter
         * is in use.
         */
        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }
}
