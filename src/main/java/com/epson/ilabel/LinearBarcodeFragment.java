/*
 * Hosts the screen for entering and previewing a one-dimensional barcode of the type stored in the
 * fragment arguments. The caller fills the arguments bundle through the public setters before the
 * view is built, and initViews reads them back to pick a BarcodeInputSpec, set the title and
 * pre-fill the controls. Every edit, spinner change or checkbox toggle funnels through
 * getInputText and updatePreviewImage, which validate the text and redraw the preview bitmap. Done
 * checks the length, reports the result to the callback target and pops the back stack. When CSV
 * data is set, a column row opens a picker dialog whose choice is passed to the callback target
 * the same way.
 */
package com.epson.ilabel;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.epson.ilabel.barcode.BarcodeInputSpec;
import com.epson.ilabel.barcode.CODE128InputSpec;
import com.epson.ilabel.barcode.CODE39InputSpec;
import com.epson.ilabel.barcode.EAN13InputSpec;
import com.epson.ilabel.barcode.EAN8InputSpec;
import com.epson.ilabel.barcode.ITFInputSpec;
import com.epson.ilabel.barcode.NW7InputSpec;
import com.epson.ilabel.barcode.UPCAInputSpec;
import com.epson.ilabel.barcode.UPCEInputSpec;
import com.epson.ilabel.common.AlertDialogFragment;
import com.epson.ilabel.common.NumberOfLabelDialog;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.BarcodeRenderer;
import com.epson.ilabel.draw.renderer.content.LinearBarcodeRenderer;
import com.epson.lwprint.sdk.LWPrintBarcode;

/**
 * The arguments bundle acts as the durable store for every caller-supplied setting, so the values
 * survive view re-creation. mInputSpec is assigned in initViews and is read by the filter, the
 * preview and the Done handler, so none of them may run before initViews.
 */
public class LinearBarcodeFragment extends ContentPrintFragment implements AlertDialogFragment.OnAlertDialogResultListener, NumberOfLabelDialog.Callback {
    private BarcodeInputSpec mInputSpec;
    private ImageView mPreviewView;
    private CheckBox mCheckDigitCheckBox;
    private Spinner mStartCharacterSpinner;
    private Spinner mStopCharacterSpinner;
    private EditText mBarcodeTextEdit;
    private CheckBox mShowsTextCheckBox;
    /**
     * Besides being the current preview, this bitmap is the emptiness test used by isContentEmpty:
     * it is null whenever the text is empty or fails validation.
     */
    private Bitmap mPreviewBitmap;
    /**
     * Set when the invalid-character alert is shown and cleared only in onAlertDialogResult, so
     * repeated rejected keystrokes raise a single dialog instead of stacking new ones.
     */
    private boolean mIsShowingInvalidCharacterDialog = false;
    /**
     * Tag for the invalid-character alert; onAlertDialogResult compares against it to know which
     * dialog closed.
     */
    private static final String Dialog_InvalidCharacter =
            LinearBarcodeFragment.class.getName() + "_Dialog_InvalidCharacter";

    private Handler mHandler = new Handler(Looper.getMainLooper());

    //**********************************************************************************************
    /** CSV **/
    //**********************************************************************************************
    private static final String CsvColumnTextKey = "COLUMNS_TEXT";   // ヘッダテキスト
    private static final String CsvMaxColumnKey = "MAX_COLUMN";        // 項目数
    private static final String CsvCurrentColmnKey = "CURRENT_COLUMN"; // 選択中の項目

    private String mColumnsText; // CSVテキスト
    private int mCurrentColumn = 1; // 選択中の番号
    /**
     * Also assigned directly by setCsvMaxColumn, and refreshed from the arguments in setDisplay
     * when a column count is present.
     */
    private int mMaxColumn; // 項目数


    private LinearLayout mSelectColumn; // CSV項目選択

    public LinearBarcodeFragment() {
        super();
        mInputSpec = null;
        // An empty bundle is attached here so the setters below can write into getArguments()
        // before the fragment is attached.
        setArguments(new Bundle());
    }

    public void setBarcodeText(String barcodeText) {
        Bundle bundle = getArguments();
        bundle.putString("BarcodeText", barcodeText);
    }

    private String getBarcodeText() {
        Bundle bundle = getArguments();
        return bundle.getString("BarcodeText");
    }

    public void setInitialCheckDigitFlag(boolean flag) {
        Bundle bundle = getArguments();
        bundle.putBoolean("InitialCheckDigitFlag", flag);
    }

    private boolean initialCheckDigitFlag() {
        Bundle bundle = getArguments();
        // Defaults to true when the caller never set the flag.
        return bundle.getBoolean("InitialCheckDigitFlag", true);
    }

    public void setInitialShowsTextFlag(boolean flag) {
        Bundle bundle = getArguments();
        bundle.putBoolean("InitialShowsTextFlag", flag);
    }

    private boolean initialShowsTextFlag() {
        Bundle bundle = getArguments();
        // Defaults to true when the caller never set the flag.
        return bundle.getBoolean("InitialShowsTextFlag", true);
    }

    public void setBarcodeType(LWPrintBarcode.Type type) {
        Bundle bundle = getArguments();
        bundle.putString("BarcodeType", type.toString());
    }

    private LWPrintBarcode.Type getBarcodeType() {
        Bundle bundle = getArguments();
        // Stored as the enum name; if setBarcodeType was never called the bundle returns null and
        // Enum.valueOf throws, so the type must be set before the view is created.
        LWPrintBarcode.Type type = LWPrintBarcode.Type.valueOf(bundle.getString("BarcodeType"));
        return type;
    }

    /**
     * A new spec object is built on each call; a type not listed in the switch leaves the result
     * null.
     */
    private BarcodeInputSpec getInputSpec() {
        BarcodeInputSpec spec = null;
        switch (getBarcodeType()) {
            case CODE39:
                spec = new CODE39InputSpec();
                break;
            case CODE128:
                spec = new CODE128InputSpec();
                break;
            case ITF:
                spec = new ITFInputSpec();
                break;
            case NW7:
                spec = new NW7InputSpec();
                break;
            case UPCA:
                spec = new UPCAInputSpec();
                break;
            case UPCE:
                spec = new UPCEInputSpec();
                break;
            case JAN8:
                spec = new EAN8InputSpec();
                break;
            case JAN13:
                spec = new EAN13InputSpec();
                break;
        }
        return spec;
    }

    private String getBarcodeTypeName() {
        String typeName = null;
        switch (getBarcodeType()) {
            case CODE39:
                typeName = getString(R.string.BarcodeType_CODE39);
                break;
            case CODE128:
                typeName = getString(R.string.BarcodeType_CODE128);
                break;
            case ITF:
                typeName = getString(R.string.BarcodeType_ITF);
                break;
            case NW7:
                typeName = getString(R.string.BarcodeType_CODABAR);
                break;
            case UPCA:
                typeName = getString(R.string.BarcodeType_UPCA);
                break;
            case UPCE:
                typeName = getString(R.string.BarcodeType_UPCE);
                break;
            case JAN8:
                typeName = getString(R.string.BarcodeType_EAN8);
                break;
            case JAN13:
                typeName = getString(R.string.BarcodeType_EAN13);
                break;
        }
        return typeName;
    }

    //**********************************************************************************************
    /** SETTER AND GETTER （CSV） **/
    //**********************************************************************************************

    /** csvテキスト・項目選択でのテキスト **/
    public void setCsvColumnText(String text) {
        getArguments().putString(CsvColumnTextKey, text);
    }

    private String getCsvColumnText() {
        return getArguments().getString(CsvColumnTextKey);
    }

    /** csv最大項目数 **/
    public void setCsvMaxColumn(int column) {
        getArguments().putInt(CsvMaxColumnKey, column);
        // The field is written as well as the bundle so the picker uses the count even before
        // setDisplay runs.
        mMaxColumn = column;
    }

    private int getCsvMaxColumn() {
        // Bundle.getInt returns 0 for a missing key, which setDisplay treats as no CSV data.
        return getArguments().getInt(CsvMaxColumnKey);
    }

    /** csv現在の項目 **/
    public void setCsvCurrentColumn(int column) {
        getArguments().putInt(CsvCurrentColmnKey, column);
    }

    private int getCsvCurrentColumn() {
        return getArguments().getInt(CsvCurrentColmnKey);
    }

    //**********************************************************************************************
    /** PUBLIC **/
    //**********************************************************************************************

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        setContentResourceId(R.layout.fragment_linear_barcode);
        setHeaderRightButtonType(FragmentBase.HeaderButtonType.Custom);
        // The content resource id and header button type have to be set before the base class
        // inflates the view, because it uses them.
        View view = super.onCreateView(layoutInflater, container, savedInstanceState);
        initViews(view);
        // Runs after initViews so the CSV row is found in the freshly inflated content.
        setDisplay(view);
        return view;
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        mBarcodeTextEdit = (EditText) view.findViewById(R.id.edit_barcode_text);
        mPreviewView = (ImageView) view.findViewById(R.id.image_barcode_preview);
        mCheckDigitCheckBox = (CheckBox) view.findViewById(R.id.checkbox_check_digit);
        mStartCharacterSpinner = (Spinner) view.findViewById(R.id.spinner_start_character);
        mStopCharacterSpinner = (Spinner) view.findViewById(R.id.spinner_stop_character);
        mShowsTextCheckBox = (CheckBox) view.findViewById(R.id.checkbox_displays_text);
        View layoutCheckDigit = view.findViewById(R.id.layout_check_digit);
        View layoutStartCharacter = view.findViewById(R.id.layout_start_character);
        View layoutStopCharacter = view.findViewById(R.id.layout_stop_character);

        // タイトル
        setTitle(getBarcodeTypeName());

        // checkdigitlayout
        mInputSpec = getInputSpec();
        // The check-digit row is shown only when the spec lets the user choose; for forced or
        // disallowed settings usesCheckDigit decides without the checkbox.
        layoutCheckDigit.setVisibility(mInputSpec.checkDigitSetting() == BarcodeInputSpec.CheckDigitSetting.AllowedToSelect ? View.VISIBLE : View.GONE);

        String barcodeText = getBarcodeText();
        // The length filter width starts at the spec's full character count; for types with
        // start/stop characters two are taken off because those characters come from the spinners,
        // not from the text field. For example a count of 20 gives a field limit of 18.
        int countForAdjustingWidth = mInputSpec.maxCharacterCount();
        if (mInputSpec.usesStartCharacter()) {
            countForAdjustingWidth -= 2;
            layoutStartCharacter.setVisibility(View.VISIBLE);
            layoutStopCharacter.setVisibility(View.VISIBLE);

            // Both spinners list the spec's own characters, so a spinner position maps directly to
            // an index in startCharacters() or stopCharacters(), which getInputText relies on.
            ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_start_character, mInputSpec.startCharacters());
            adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item_start_character);
            mStartCharacterSpinner.setAdapter(adapter1);
            mStartCharacterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updatePreviewImage();
                    mStartCharacterSpinner.invalidate();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_start_character, mInputSpec.stopCharacters());
            adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item_start_character);
            mStopCharacterSpinner.setAdapter(adapter2);
            mStopCharacterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updatePreviewImage();
                    mStopCharacterSpinner.invalidate();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // A pre-filled text is treated as already framed: its first and last characters are
            // read as start and stop, the spinners are set to them, and only the inner part goes
            // into the edit box.
            if (!TextUtils.isEmpty(barcodeText)) {
                String start = barcodeText.substring(0, 1);
                String stop = barcodeText.substring(barcodeText.length() - 1);
                // When neither end matches the lists, the default start character is added at both
                // ends. For example, if the first start character is "A", text "123" becomes
                // "A123A", both spinners select "A", and the box shows "123" after the substring
                // below.
                if (!mInputSpec.startCharacters().contains(start) && !mInputSpec.stopCharacters().contains(stop)) {
                    // Neither start nor stop character is present, so wrap the text with the default character.
                    start = mInputSpec.startCharacters().get(0);
                    stop = mInputSpec.startCharacters().get(0);
                    barcodeText = start + barcodeText + stop;
                } else if (!mInputSpec.startCharacters().contains(start) || !mInputSpec.stopCharacters().contains(stop)) {
                    barcodeText = "AXA";
                }
                // ArrayAdapter.getPosition returns -1 for an item that is not in the list.
                mStartCharacterSpinner.setSelection(adapter1.getPosition(start));
                mStopCharacterSpinner.setSelection(adapter2.getPosition(stop));
                barcodeText = barcodeText.substring(1, barcodeText.length() - 1);
            }
        } else {
            layoutStartCharacter.setVisibility(View.GONE);
            layoutStopCharacter.setVisibility(View.GONE);
        }

        // The length filter runs first, then the character filter sees only the inserted chunk
        // (source), not the whole resulting text.
        InputFilter[] filters = new InputFilter[]{
                        new InputFilter.LengthFilter(countForAdjustingWidth),
                        new InputFilter() {

                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // When the chunk holds an invalid character, the alert is raised once, the
                        // box is reset to its previous content (dest), and the spec's returned
                        // text is what the filter hands back in place of the input.
                        BarcodeInputSpec.ValidateResult result = mInputSpec.validate(source.toString());
                        if (result.errors.contains(BarcodeInputSpec.ValidateError.InvalidCharacter)) {
                            if (!mIsShowingInvalidCharacterDialog) {
                                mIsShowingInvalidCharacterDialog = true;
                                AlertDialogFragment dialog = new AlertDialogFragment();
                                dialog.setMessage(getString(R.string.Barcode_Input_Error_Character_Set2, getBarcodeTypeName()));
                                dialog.setPositiveButton(R.string.OK);
                                dialog.setResultCallbackTargetTag(getTag());
                                dialog.show(getParentFragmentManager(), Dialog_InvalidCharacter);
                            }
                            int selectionStart = mBarcodeTextEdit.getSelectionStart();
                            int selectionEnd = mBarcodeTextEdit.getSelectionEnd();
                            mBarcodeTextEdit.setText(dest.toString());
                            // Selection offsets taken before the reset may lie past the restored
                            // text, and EditText.setSelection throws for offsets beyond the
                            // length; for example a selection at 5 with a previous text of length
                            // 3 is clamped to 3.
                            int length = dest.length();
                            selectionStart = Math.min(selectionStart, length);
                            selectionEnd = Math.min(selectionEnd, length);
                            mBarcodeTextEdit.setSelection(selectionStart, selectionEnd);
                            return result.text;
                        }
                        return source;
                    }
                }
        };
        mBarcodeTextEdit.setFilters(filters);
        mBarcodeTextEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mBarcodeTextEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change redraws the preview and refreshes the toolbar, whose state can
                // depend on isContentEmpty and therefore on the bitmap just produced.
                updatePreviewImage();
                updateToolbarButtonStates();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // A numbers-only spec gets a numeric keyboard; the character filter still applies to
        // pasted text.
        if (mInputSpec.acceptsNumberOnly()) {
            mBarcodeTextEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            mBarcodeTextEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
        }
        // The text is set after the filters and watcher are installed, so the pre-filled text also
        // passes through them.
        mBarcodeTextEdit.setText(barcodeText);

        mCheckDigitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updatePreviewImage();
            }
        });
        // The check-digit and shows-text listeners are attached before their initial values are
        // set, so setting the values also triggers a preview update.
        mCheckDigitCheckBox.setChecked(initialCheckDigitFlag());

        mShowsTextCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updatePreviewImage();
            }
        });
        mShowsTextCheckBox.setChecked(initialShowsTextFlag());

        // A tap on the background dismisses the soft keyboard.
        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        // The preview image is sized from the view height, which is 0 until the first layout pass;
        // this listener waits for a positive height, renders once, then removes itself so later
        // layouts do not repeat the work.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                if (mPreviewView.getHeight() > 0) {
                    updatePreviewImage();
                    updateToolbarButtonStates();
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        getHeaderRightButton().setText(R.string.Done);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is moved to the text box and the soft keyboard is requested so typing can start at
        // once.
        mBarcodeTextEdit.requestFocus();
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(mBarcodeTextEdit, 0);
    }

    @Override
    public void onPause() {
        // The keyboard is hidden before the base pause runs, while the edit box still has a window
        // token.
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // getView() is null when the view has not been created, in which case nothing is rebuilt.
        ViewGroup parent = (ViewGroup) getView();
        if (parent != null) {
            // The user's current values are captured first, because initViews below reloads
            // everything from the arguments bundle and would otherwise replace them.
            String barcodeText = mBarcodeTextEdit.getText().toString();
            boolean checkDigitChecked = mCheckDigitCheckBox.isChecked();
            boolean showsTextChecked = mShowsTextCheckBox.isChecked();
            int startCharPosition = mStartCharacterSpinner.getSelectedItemPosition();
            int stopCharPosition = mStopCharacterSpinner.getSelectedItemPosition();
            int selectionStart = mBarcodeTextEdit.getSelectionStart();
            int selectionEnd = mBarcodeTextEdit.getSelectionEnd();

            // The content is re-inflated into the same parent so the new configuration's layout
            // resources are used.
            parent.removeAllViews();
            View view = LayoutInflater.from(getActivity()).inflate(getContentResourceId(), parent, false);
            parent.addView(view);

            setConfigurationChanged(view);
            initViews(view);
            // Restoring after initViews overrides the text and flags that initViews loaded from
            // the arguments.
            mBarcodeTextEdit.setText(barcodeText);
            mBarcodeTextEdit.setSelection(selectionStart, selectionEnd);
            mCheckDigitCheckBox.setChecked(checkDigitChecked);
            mShowsTextCheckBox.setChecked(showsTextChecked);
            mStartCharacterSpinner.setSelection(startCharPosition);
            mStopCharacterSpinner.setSelection(stopCharPosition);
            updateToolbarButtonStates();

            // Re-binds the CSV row, since the old view holding it was removed.
            setDisplay(view);
        }
    }

    //**********************************************************************************************
    /** NumberofLabelDialog.Callback **/
    //**********************************************************************************************
    @Override
    public void onPickNumberOfLabels(int number) {
        // A picked column is reported to the callback target and the screen is closed without
        // running the Done validation.
        notifySelectColumn(number);
        getParentFragmentManager().popBackStack();
    }

    //**********************************************************************************************
    /** VIEWS **/
    //**********************************************************************************************

    /** 表示前処理 **/
    private void setDisplay(View view) {
        mSelectColumn = (LinearLayout) view.findViewById(R.id.layout_barcode_csv);
        // A count of 0, which is also what a missing key returns, hides the CSV row; otherwise the
        // stored text, current column and count are copied into the fields the picker reads.
        if (getCsvMaxColumn() == 0) {
            mSelectColumn.setVisibility(View.GONE); // 非表示
        } else {
            mSelectColumn.setVisibility(View.VISIBLE); // 表示
            mSelectColumn.setOnClickListener(mSelectCsvClickListener);

            // 保持情報の取得
            mColumnsText = getCsvColumnText();
            mCurrentColumn = getCsvCurrentColumn();
            mMaxColumn = getCsvMaxColumn();
        }
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(mBarcodeTextEdit.getWindowToken(), 0);
    }

    private void updatePreviewImage() {
        String barcodeText = getInputText();

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        // The usable height excludes the preview's top and bottom padding, and it is passed to
        // LWPrintBarcode.makeCode together with the screen density.
        int h = mPreviewView.getHeight() - mPreviewView.getPaddingTop() - mPreviewView.getPaddingBottom();
        // getInputText returns null when validation fails, and TextUtils.isEmpty treats null as
        // empty, so invalid text clears the preview exactly as an empty box does.
        if (h <= 0 || TextUtils.isEmpty(barcodeText)) {
            mPreviewView.setImageBitmap(null);
            mPreviewBitmap = null;
        } else {
            Bitmap bitmap =
                    LWPrintBarcode.makeCode(
                            barcodeText.getBytes(),
                            getBarcodeType(),
                            LWPrintBarcode.Width.Standard,
                            LWPrintBarcode.Ratio.Medium,
                            mShowsTextCheckBox.isChecked(),
                            usesCheckDigit(),
                            h,
                            metrics.densityDpi);
            mPreviewView.setImageBitmap(bitmap);
            mPreviewBitmap = bitmap;
        }
    }

    /**
     * ForcedToOn always gives true, AllowedToSelect follows the checkbox, and any other setting
     * gives false.
     */
    private boolean usesCheckDigit() {
        return mInputSpec.checkDigitSetting() == BarcodeInputSpec.CheckDigitSetting.ForcedToOn ? true
                : mInputSpec.checkDigitSetting() == BarcodeInputSpec.CheckDigitSetting.AllowedToSelect ? mCheckDigitCheckBox.isChecked()
                        : false;
    }

    //**********************************************************************************************
    /** OnAlertDialogResult **/
    //**********************************************************************************************
    @Override
    public void onAlertDialogResult(AlertDialogFragment alertDialogFragment, int result) {
        // Only the invalid-character alert clears the flag, so that alert can appear again on the
        // next bad input.
        if (TextUtils.equals(alertDialogFragment.getTag(), Dialog_InvalidCharacter)) {
            mIsShowingInvalidCharacterDialog = false;
        }
    }

    //**********************************************************************************************
    /** ContentPrintFragment **/
    //**********************************************************************************************

    @Override
    protected void onClickHeaderRightButton(Button button) {
        String barcodeText = mBarcodeTextEdit.getText().toString();
        String errorMessage = null;
        // A length error is recorded first; an empty box then overwrites it with the
        // variable-length message, so an empty entry always gets that message even if validation
        // also flags the length.
        if (mInputSpec.validate(barcodeText).errors.contains(BarcodeInputSpec.ValidateError.InvalidLength)) {
            errorMessage = getString(R.string.Barcode_Input_Error_Fixation, mInputSpec.maxCharacterCount(), getBarcodeTypeName());
        }
        if (TextUtils.isEmpty(barcodeText)) {
            errorMessage = getString(R.string.Barcode_Input_Error_Variable, getBarcodeTypeName(), mInputSpec.maxCharacterCount());
        }
        if (!TextUtils.isEmpty(errorMessage)) {
            // Display invalid character length

            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setMessage(errorMessage);
            dialog.setPositiveButton(R.string.OK);
            // This alert is shown with an empty tag and no result callback target, so
            // onAlertDialogResult does not react to it.
            dialog.show(getParentFragmentManager(), "");

        } else {

            // BarcodeTypeListFragmentを表示
            Fragment barcodeTypeListFragment = getParentFragmentManager().findFragmentByTag(BarcodeTypeListFragment.class.getName());
            // The type list fragment's view is made visible again before this screen pops off the
            // back stack.
            if (barcodeTypeListFragment != null && barcodeTypeListFragment.getView() != null) {
                barcodeTypeListFragment.getView().setVisibility(View.VISIBLE);
            }
            // Notifies with getInputText, so the listener receives the converted text including
            // start and stop characters, not the raw box contents.
            notifyChangeLinearBarcode();
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    protected TapeRenderer getContentRenderer() {
        TapeRenderer tapeRenderer = TapeRenderer.createSingleLayoutTapeRenderer(getActivity(), getTapeBreadthMM());
        SingleLayoutRenderer frameRenderer = (SingleLayoutRenderer) tapeRenderer.getFrameRenderer().getContentRenderer();

        // Captured before switching the mode: when the layout was not already in linear mode, the
        // linear renderer is told to reset as it takes the new text.
        boolean needsResetLinearBarcodeRenderer = frameRenderer.getBarcodeMode() != BarcodeRenderer.Mode.Linear;
        frameRenderer.setBarcodeMode(BarcodeRenderer.Mode.Linear);
        LinearBarcodeRenderer linearBarcodeRenderer = frameRenderer.getLinearBarcodeRenderer();

        linearBarcodeRenderer.setType(getBarcodeType());
        linearBarcodeRenderer.setText(getInputText(), needsResetLinearBarcodeRenderer);
        linearBarcodeRenderer.setCheckDigitFlag(usesCheckDigit());
        linearBarcodeRenderer.setShowTextFlag(mShowsTextCheckBox.isChecked());

        // prepare is called after all renderer settings are applied, so it works from the final
        // type, text and flags.
        tapeRenderer.prepare();
        return tapeRenderer;
    }

    @Override
    boolean isContentEmpty() {
        // The content counts as empty whenever the last preview attempt produced no bitmap, which
        // covers empty text, invalid text and a preview with no height yet.
        return mPreviewBitmap == null;
    }

    //**********************************************************************************************
    /** PRIVATE **/
    //**********************************************************************************************

    private void notifyChangeLinearBarcode() {
        // Nothing is sent unless the callback target implements the listener.
        Fragment callbackTarget = getCallbackTarget();
        String barcodeText = getInputText();
        if (callbackTarget instanceof ChangeLinearBarcodeListener) {
            ((ChangeLinearBarcodeListener)callbackTarget).onChangeLinearBarcode(getBarcodeType(), barcodeText, usesCheckDigit(), mShowsTextCheckBox.isChecked());
        }
    }

    private String getInputText() {
        // The box holds only the inner text; the spec validates and converts it, and any error
        // makes the method return null.
        String barcodeText = mBarcodeTextEdit.getText().toString();
        BarcodeInputSpec.ValidateResult result = mInputSpec.validate(barcodeText);
        String convertedText = null;
        if (result.errors.isEmpty()) {
            convertedText = result.text;
            // For types with start/stop characters the spinner selections are added at both ends,
            // so the returned text is the full framed value.
            if (mInputSpec.usesStartCharacter()) {
                int start = mStartCharacterSpinner.getSelectedItemPosition();
                String startText = mInputSpec.startCharacters().get(start);
                int stop = mStopCharacterSpinner.getSelectedItemPosition();
                String stopText = mInputSpec.stopCharacters().get(stop);
                convertedText = startText + convertedText + stopText;
            }
        }
        return convertedText;
    }

    //**********************************************************************************************
    /** LISTENER **/
    //**********************************************************************************************
    public interface ChangeLinearBarcodeListener {

        /**
         * Notifies to callback target that linear barcode has changed.
         * @param barcodeType Barcode Type
         * @param barcodeText
         * @param usesCheckDigit
         * @param showText
         */
        void onChangeLinearBarcode(LWPrintBarcode.Type barcodeType, String barcodeText, boolean usesCheckDigit, boolean showText);
    }

    /** 入力項目選択リスナ **/
    public interface SelectColumnLinearBarcodeListener {
        /**
         * Receives the picked column and, as currentColumn, the column that was current before the
         * pick.
         */
        void onBarcodeSelectColumn(int selectedColmn, int currentColumn, LWPrintBarcode.Type barcodeType, boolean usesCheckDigit, boolean showText);
    }

    /** タッチ機構(CSV) **/
    private View.OnClickListener mSelectCsvClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard();
            Bundle args = new Bundle();
            args.putBoolean("COLUMN_SEL", true); // 項目選択
            args.putInt("MINVAL", 1);
            args.putInt("MAXVAL", mMaxColumn);
            // A current column of -1 falls back to 1, the picker's minimum.
            int current = (mCurrentColumn != -1) ? mCurrentColumn : 1;
            args.putInt("CURVAL", current);
            args.putString("TXTDATA", mColumnsText);
            args.putString("TITLE", getString(R.string.CSV_Data_Select));
            NumberOfLabelDialog numberOfLabelDialog = new NumberOfLabelDialog();
            numberOfLabelDialog.setArguments(args);
            // The picker reports back to this fragment by tag, which ends in onPickNumberOfLabels.
            numberOfLabelDialog.setCallbackTargetTag(getTag());
            numberOfLabelDialog.show(getParentFragmentManager(), numberOfLabelDialog.getClass().getName());
        }
    };

    private void notifySelectColumn(int column) {
        Fragment callbackTarget = getCallbackTarget();
        // Nothing is sent unless the callback target implements the column listener.
        if (callbackTarget instanceof SelectColumnLinearBarcodeListener) {
            ((SelectColumnLinearBarcodeListener)callbackTarget).onBarcodeSelectColumn(column, mCurrentColumn, getBarcodeType(), usesCheckDigit(), mShowsTextCheckBox.isChecked());
        }
    }
}
