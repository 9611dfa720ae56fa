/*
 * Lets the user choose a tape length in a modal dialog, either in millimetres on a number picker
 * or in inches in a text field, depending on Utils.isUSLanguage. The current length and its limits
 * come from the fragment arguments. In inch mode the length is converted from mm for display and
 * back to mm on OK, then clamped to the min..max range and posted to the parent fragment manager
 * as a fragment result before the dialog closes. The instance is retained across recreation, and
 * onSaveInstanceState stores the current entry in mm so getParameter can reuse it. Inner filters
 * limit the inch text and keep three single-digit inch pickers within bounds that tighten when the
 * higher digits sit at their limits.
 */
package com.epson.ilabel.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.epson.ilabel.R;

/**
 * テープ長指定ダイアログ。
 */

public class
TapeLengthDialog extends DialogFragment
{
    /**
     * Matches a non-empty run of ASCII digits only; MaxNumberFilter rejects any inserted text that
     * contains another character.
     */
    private static final String INPUT_ONLY_NUMBER = "[0-9]+$";

    /**
     * Built in onCreateDialog; onDestroyView and the showKey runnable both reach the window
     * through it.
     */
    private Dialog dialog;

    private DialogCallback callback = null;
    private int id = 0;

    /**
     * Mutable int box shared by reference between the dialog fields and each MaxNumberFilter, so
     * when a watcher moves a bound, the filter sees it on the next keystroke without new filters
     * being installed.
     */
    class InputNumber {
        private int number;

        InputNumber (int s)
        {
            setNumber(s);
        }

        public void setNumber(int s) {
            number = s;
        }

        public int getNumber() {
            return number;
        }
    }

    // ====== 基本UI ==========
    private Button btnOk;
    /**
     * Only one input path is inflated: numberPickerMm in millimetre mode and inchEditText in inch
     * mode; the three inch digit pickers are read by setPickerTextChangedListener and the range
     * helpers.
     */
    NumberPicker numberPickerMm;                       // mm
    NumberPicker numberPickerInchTens;                 // 10's
    NumberPicker numberPickerInchOnes;                 // 1's
    NumberPicker numberPickerInchTenths;               // 0.1's
    EditText inchEditText;

    // ==== 変数 ====
    private double mTapeLength = 0.0;                        // テープ長現在値(mmまたはinch)
    /**
     * Both limits are in millimetres in both modes; they set the mm picker range and the final
     * clamp in btnOkOnClick, while mTapeLength holds inches in inch mode.
     */
    private int mTapeLengthMin;                              // テープ長最小値
    private int mTapeLengthMax;                              // テープ長最大値
    /**
     * Per-digit limits for the inch pickers; a limit such as 39.5 would split into tens 3, ones 9
     * and tenths 5.
     */
    private int maxNumberInchTens = 0;                       // 設定できる Tens のMax値
    private int maxNumberInchOnes = 0;                       // 設定できる Ones のMax値
    private int maxNumberInchTenths = 0;                     // 設定できる Tenths のMax値
    private int minNumberInchTens = 0;                       // 設定できる Tens のMin値
    private int minNumberInchOnes = 0;                       // 設定できる Ones のMin値
    private int minNumberInchTenths = 0;                     // 設定できる Tenths のMin値
    private boolean mTapeUnit;                                      // テープ単位（true:mm, false:inch）

    /**
     * Current bounds that the digit filters enforce; they start at the full 0..9 range and narrow
     * only while every higher digit sits on its own limit.
     */
    private InputNumber maxNumberTens = new InputNumber(9);              // Tens inputValueのフィルタ
    private InputNumber maxNumberOnes = new InputNumber(9);              // Ones inputValueのフィルタ
    private InputNumber maxNumberTenths = new InputNumber(9);            // Tenths inputValueのフィルタ
    private InputNumber minNumberTens = new InputNumber(0);              // Tens inputValueのフィルタ
    private InputNumber minNumberOnes = new InputNumber(0);              // Ones inputValueのフィルタ
    private InputNumber minNumberTenths = new InputNumber(0);            // Tenths inputValueのフィルタ
    /**
     * Last digit accepted for each picker; the filters and watchers update these values and
     * compare them against the limits.
     */
    private InputNumber inputNumberTens = new InputNumber(0);            // Tens inputValue
    private InputNumber inputNumberOnes = new InputNumber(0);            // Ones inputValue
    private InputNumber inputNumberTenths = new InputNumber(0);          // Tenths inputValue

    /**
     * コンストラクタ。
     */
    public
    TapeLengthDialog()
    {
        // An empty bundle is set so callers can fill getArguments() before showing; getParameter
        // needs TAPE_LENGTH as a digit string, since parseInt throws on anything else, plus
        // TAPE_LENGTH_MIN and TAPE_LENGTH_MAX.
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // 画面回転時の再生成をおさえる
    }

    @Override
    public void onDestroyView()
    {
        // Clearing the dismiss message keeps the retained fragment's dialog from closing itself
        // when its view is destroyed for a configuration change.
        if (dialog != null  &&  getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public Dialog
    onCreateDialog(Bundle data)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Has to run before getViewMember, which configures the inputs from mTapeLength and the
        // min/max values.
        getParameter(data);

        // テープ単位がInchなら、NumberPickerでなくeditTextを利用する。
        mTapeUnit = !Utils.isUSLanguage();

        View content_view;
        // getViewMember branches on the same flag, so the inflated layout and the fields it looks
        // up always match.
        if (mTapeUnit)
            content_view = inflater.inflate(R.layout.dialog_tape_length_mm, null);
        else
            content_view = inflater.inflate(R.layout.dialog_tape_length_inch_edit, null);
        // Views are bound first, because setClickListener dereferences btnOk.
        getViewMember(content_view);
        setClickListener();

        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content_view);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        dialog.onWindowFocusChanged(true);
        dialog.setCanceledOnTouchOutside(false); // ダイアログの外をタッチしても閉じないようにする
        return dialog;
    }

    /**
     * Runs showKey 10 ms later on the main looper instead of calling it inline.
     */
    public void
    onWindowFocusChanged(boolean hasFocus) {
        // 少し間を空けてからソフトキーボードを表示する。
        (new Handler(Looper.getMainLooper())).postDelayed(showKey, 10);
    }
    /**
     * Reads the dialog's context, so onCreateDialog must have run before the runnable fires.
     */
    private final Runnable showKey = new Runnable() {
        public void run() {
            InputMethodManager imm = (InputMethodManager)(dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
            imm.showSoftInput(numberPickerMm,0);
        }
    };

    /**
     *	VIEWの変数にViewを設定する。
     */
    private void
    getViewMember(View base) {

        // ==== テープ長 ====
        btnOk = (Button) base.findViewById(R.id.btn_ok);

        if (mTapeUnit) {
            numberPickerMm = (NumberPicker) base.findViewById(R.id.numberPicker_length);
            // The range is set before the current value so that setCurrent works within the new
            // bounds; the cast drops any fraction, e.g. 120.0 becomes 120.
            numberPickerMm.setRange(mTapeLengthMin, mTapeLengthMax);
            numberPickerMm.setCurrent((int) mTapeLength);
        } else {

            inchEditText = (EditText) base.findViewById(R.id.editText);
            inchEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            InputFilter[] filters = new InputFilter[2];
            // The 4-character cap together with two integer digits and one fractional digit allows
            // values up to "99.9".
            filters[0] = new InputFilter.LengthFilter(4);
            filters[1] = new DecimalDigitLimitFilter(2, 1);
            inchEditText.setFilters(filters);
            // onCreateActionMode returns false, so the text-selection action mode never starts on
            // this field.
            inchEditText.setCustomSelectionActionModeCallback(
                    new ActionMode.Callback() {
                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            return false;
                        }
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            return false;
                        }
                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                        }
                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            return true;
                        }
                    }
            );
            // The double is shown as String.valueOf renders it, e.g. 4.0 becomes "4.0"; the
            // filters set above also apply to text set this way.
            inchEditText.setText(String.valueOf(mTapeLength));
        }
    }

    /**
     * 画面入力コントロールのテキスト変更リスナー登録。
     */
    private void
    setPickerTextChangedListener() {
        // TENS
        EditText tens_view = numberPickerInchTens.getPickerEditText();
        // ONES
        EditText ones_view = numberPickerInchOnes.getPickerEditText();
        // TENTHS
        EditText tenths_view = numberPickerInchTenths.getPickerEditText();

        // The bounds tighten in a cascade before the filters are attached. The ones maximum takes
        // its limit only when tens already equals the tens maximum, and tenths only when ones
        // matches too; the minimum side works the same way. With limits 3/9/5 and current 3/9, the
        // tenths maximum becomes 5, but with current 2/9 every bound stays at 9.
        maxNumberTens.setNumber(maxNumberInchTens);
        if (inputNumberTens.getNumber() == maxNumberTens.getNumber()) {
            maxNumberOnes.setNumber(maxNumberInchOnes);
            if (inputNumberOnes.getNumber() == maxNumberOnes.getNumber()) {
                maxNumberTenths.setNumber(maxNumberInchTenths);
            }
        }

        minNumberTens.setNumber(minNumberInchTens);
        if (inputNumberTens.getNumber() == minNumberTens.getNumber()) {
            minNumberOnes.setNumber(minNumberInchOnes);
            if (inputNumberOnes.getNumber() == minNumberOnes.getNumber()) {
                minNumberTenths.setNumber(minNumberInchTenths);
            }
        }

        // Filterを設定する
        tens_view.setFilters(new InputFilter[] { new MaxNumberFilter(maxNumberTens, minNumberTens, inputNumberTens, numberPickerInchTens) });
        // Each filter receives the same boxes its watcher updates, so bounds changed later take
        // effect without calling setFilters again.
        ones_view.setFilters(new InputFilter[] { new MaxNumberFilter(maxNumberOnes, minNumberOnes, inputNumberOnes, numberPickerInchOnes) });
        tenths_view.setFilters(new InputFilter[] { new MaxNumberFilter(maxNumberTenths, minNumberTenths, inputNumberTenths, numberPickerInchTenths) });
        // Listener追加

        // TENS INCH入力
        tens_view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.e("TapeLengthDialog", "before: " + s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.e("TapeLengthDialog", "after: " + editable.toString());

                // Clearing the field changes no bounds and also keeps parseInt away from an empty
                // string.
                if (editable.toString().length() == 0) {
                    return;
                }

                // TensがMax値の場合はOnesのMax値を設定する
                if (Integer.parseInt(editable.toString()) == maxNumberInchTens) {
                    // Tens at its maximum tightens the ones bound, and an ones digit already above
                    // it is pulled down; with limits 3/5 and current tens 3 and ones 8, ones
                    // becomes 5.
                    maxNumberOnes.setNumber(maxNumberInchOnes);
                    // 現在の値が超えている場合Maxに強制する
                    if (inputNumberOnes.getNumber() > maxNumberInchOnes) {
                        numberPickerInchOnes.setCurrent(maxNumberInchOnes);
                        inputNumberOnes.setNumber(maxNumberInchOnes);
                        // ちょうどMax値の場合はさらに
                    } else if (inputNumberOnes.getNumber() == maxNumberInchOnes) {
                        // Tenthを設定する
                        maxNumberTenths.setNumber(maxNumberInchTenths);
                        // Ones sitting exactly on its maximum tightens tenths in turn, and the
                        // tenths picker is pulled down to its limit if it is above it.
                        if (inputNumberTenths.getNumber() > maxNumberInchTenths) {
                            numberPickerInchTenths.setCurrent(maxNumberInchTenths);
                            inputNumberOnes.setNumber(maxNumberInchOnes);
                        }
                    }
                } else {
                    // Max値でないのでOnes/TenthsのMax値を最大に解放する
                    maxNumberOnes.setNumber(9);
                    // Tens below its limit releases both lower digits back to the full 0..9 range.
                    maxNumberTenths.setNumber(9);
                }

                // 最小値指定
                if (Integer.parseInt(editable.toString()) == minNumberInchTens) {
                    // Mirror of the maximum case: tens at its minimum raises the ones floor and
                    // lifts a smaller ones digit up to it.
                    minNumberOnes.setNumber(minNumberInchOnes);

                    if (inputNumberOnes.getNumber() < minNumberInchOnes) {

                        numberPickerInchOnes.setCurrent(minNumberInchOnes);
                        inputNumberOnes.setNumber(minNumberInchOnes);
                    } else if (inputNumberOnes.getNumber() == minNumberInchOnes) {
                        minNumberTenths.setNumber(minNumberInchTenths);
                        if (inputNumberTenths.getNumber() < minNumberInchTenths) {
                            numberPickerInchTenths.setCurrent(minNumberInchTenths);

                            inputNumberOnes.setNumber(minNumberInchOnes);
                        }
                    }
                } else {
                    // Tens above its minimum releases both lower floors to 0.
                    minNumberOnes.setNumber(0);
                    minNumberTenths.setNumber(0);
                }
            }
        });

        // ONES INCH入力
        ones_view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text leaves the bounds as they are and keeps parseInt from seeing "".
                if (editable.toString().length() == 0) {
                    return;
                }

                // 現在の状態が上限の時のみ
                if (inputNumberTens.getNumber() == maxNumberTens.getNumber() &&
                        Integer.parseInt(editable.toString()) == maxNumberOnes.getNumber()) {
                    // Tenths設定している
                    maxNumberTenths.setNumber(maxNumberInchTenths);
                    // 現在の値が超えている場合Maxに強制する
                    if (inputNumberTenths.getNumber() > maxNumberInchTenths) {
                        // Tenths is capped only when tens and the new ones digit both sit on their
                        // maxima; a larger tenths value is clamped down to the limit.
                        numberPickerInchTenths.setCurrent(maxNumberInchTenths);
                        inputNumberTenths.setNumber(maxNumberInchTenths);
                    }
                } else {
                    // 上限でないのでTenthsMax値を最大に解放する
                    maxNumberTenths.setNumber(9);
                }

                // 最小値指定
                if (inputNumberTens.getNumber() == minNumberTens.getNumber() &&
                        Integer.parseInt(editable.toString()) == minNumberOnes.getNumber()) {
                    // At the lower corner, a tenths value below its minimum is raised to the
                    // minimum.
                    minNumberTenths.setNumber(minNumberInchTenths);
                    if (inputNumberTenths.getNumber() < minNumberInchTenths) {
                        numberPickerInchTenths.setCurrent(minNumberInchTenths);

                        inputNumberTenths.setNumber(minNumberInchTenths);
                    }
                } else {
                    // Any other combination releases the tenths floor to 0.
                    minNumberTenths.setNumber(0);
                }
            }
        });

        // TENTHS INCH入力
        tenths_view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Deleting the digit skips both checks.
                if (editable.toString().length() == 0) {
                    return;
                }

                // 現在の状態が上限の時
                if (inputNumberTens.getNumber() == maxNumberInchTens &&
                        inputNumberOnes.getNumber() == maxNumberInchOnes &&
                        Integer.parseInt(editable.toString()) >= maxNumberInchTenths) {
                    // The test uses >=, so a typed tenths digit at or above the limit, with tens
                    // and ones on their maxima, is forced to the limit; e.g. limit 5 and typed 7
                    // becomes 5.
                    numberPickerInchTenths.setCurrent(maxNumberInchTenths);

                    inputNumberTenths.setNumber(maxNumberInchTenths);

                } else {
                    maxNumberTenths.setNumber(9);
                }

                // 最小値指定
                if (inputNumberTens.getNumber() == minNumberInchTens &&
                        inputNumberOnes.getNumber() == minNumberInchOnes &&
                        Integer.parseInt(editable.toString()) < minNumberInchTenths) {
                    // The minimum test is strict, so a digit exactly equal to the tenths minimum
                    // is kept as typed.
                    numberPickerInchTenths.setCurrent(minNumberInchTenths);

                    inputNumberTenths.setNumber(minNumberInchTenths);
                } else {
                    minNumberTenths.setNumber(0);
                }
            }
        });
    }


    /**
     * INCH各桁の入力制限フィルタ。
     */
    class MaxNumberFilter implements InputFilter
    {

        private InputNumber maxNumber = null;
        private InputNumber minNumber = null;
        private InputNumber inputNumber = null;
        private NumberPicker numberPicker = null;
        /**
         * Last value pushed to the picker; starting at 999, outside 0..9, makes the first accepted
         * digit always update it, and later equal digits skip the redundant setCurrent.
         */
        private int setNumber = 999;

        MaxNumberFilter(InputNumber max, InputNumber min, InputNumber input, NumberPicker picker) {
            maxNumber = max;
            minNumber = min;
            inputNumber = input;
            numberPicker = picker;

            setNumber = 999;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {


            // An empty source is a deletion and passes through unchanged.
            if(source.toString().length() == 0){
                // 文字数がないときはそのまま
                return source;
            }

            // On a non-digit, the picker goes back to the last accepted digit and the insertion is
            // dropped.
            if(!source.toString().matches(INPUT_ONLY_NUMBER)){
                // 数字以外を入力すると現在のピッカーの値に戻す
                numberPicker.setCurrent(inputNumber.getNumber());
                return "";
            }

            // 編集後の文字列
            String lastOne = dest.toString() + source.toString();

            // 長さだけ２桁だと駄目
            if (lastOne.length() > 1) {
               // The whole current text is prepended whatever range is being replaced, so any
               // result longer than one character is refused, e.g. "3" plus "4" gives "34".
               return "";
            }

            // A digit inside the shared bounds is recorded and mirrored to the picker, then
            // inserted as typed.
            int chara = Integer.parseInt(lastOne);

            // 正しい文字はそのまま
            if (chara <= maxNumber.getNumber() && chara >= minNumber.getNumber())
            {
                inputNumber.setNumber(Integer.parseInt(source.toString()));
                if(inputNumber.getNumber() != setNumber){
                    setNumber = inputNumber.getNumber();
                    numberPicker.setCurrent(inputNumber.getNumber());
                }
                return source;
            }

            // 間違っている数字は前のものに戻す
            if(inputNumber.getNumber() != setNumber){
                setNumber = inputNumber.getNumber();
                numberPicker.setCurrent(inputNumber.getNumber());
            }
            // An out-of-range digit is replaced by the last accepted one; with bounds 0..5 and
            // last value 3, typing 8 inserts "3".
            String input_number = "" + inputNumber.getNumber();
            return input_number;
        }
    }


    /**
     * INCH入力制限フィルタ。
     */
    private class DecimalDigitLimitFilter extends DigitsKeyListener {
        /**
         * Maximum digit counts before and after the decimal point; the constructor turns negative
         * arguments into 0.
         */
        private final int UPPER_POINT_DIGITS_NUM;
        private final int LOWER_POINT_DIGITS_NUM;

        public DecimalDigitLimitFilter(int upperPointDigitsNum, int lowerPointDigitsNum) {
            // An unsigned key listener that allows a decimal point, so letters, signs and extra
            // points are handled by the parent filter.
            super(false, true);
            UPPER_POINT_DIGITS_NUM = (upperPointDigitsNum < 0) ? 0 : upperPointDigitsNum;
            LOWER_POINT_DIGITS_NUM = (lowerPointDigitsNum < 0) ? 0 : lowerPointDigitsNum;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // A non-null result means the parent filter has already changed the input, so its
            // result is returned as is.
            CharSequence cs = super.filter(source, start, end, dest, dstart, dend);
            if (cs != null) {
                return cs;
            }
            // Rebuilds the text as it would be after the edit by putting source in place of
            // dest[dstart, dend).
            String sourceText = dest.toString();
            // 編集する前の状態
            String beforeEditedText = sourceText.substring(dstart, dend);
            // 編集箇所より前の文字列
            String beforeText = sourceText.substring(0, dstart);
            // 編集箇所より後の文字列
            String afterText = sourceText.substring(dend);
            // 編集後の状態
            String afterEditedText = beforeText + source + afterText;

            int pointIndex = afterEditedText.indexOf(".");
            // Without a point, only the integer digit count matters. With an upper limit of 2,
            // "123" returns the replaced text so the field stays as it was, while "12" returns
            // null and is accepted.
            if (pointIndex < 0) {
                if (afterEditedText.length() > UPPER_POINT_DIGITS_NUM) {
                    return beforeEditedText;
                } else {
                    return null;
                }
            }
            // With a point, both sides are checked; "1.5" is accepted, while "12.34" has two
            // fractional digits and the insertion becomes "".
            String upperDigits = afterEditedText.substring(0, pointIndex);
            String lowerDigits = afterEditedText.substring(pointIndex + 1);
            if (upperDigits.length() <= UPPER_POINT_DIGITS_NUM
                    && lowerDigits.length() <= LOWER_POINT_DIGITS_NUM) {
                return null;
            } else {
                return "";
            }
        }
    }

    private void
    setNumberPickerOnesRange(int min,int max) {
        // The current value is saved before setRange and written back afterwards.
        int curValue = numberPickerInchOnes.getCurrent();
        numberPickerInchOnes.setRange(min,max);
        numberPickerInchOnes.setCurrent(curValue);
    }

    private void
    setNumberPickerTenthsRange(int min,int max) {
        int curValue = numberPickerInchTenths.getCurrent();
        numberPickerInchTenths.setRange(min, max);
        numberPickerInchTenths.setCurrent(curValue);
    }

    /**
     *	クリックリスナー登録。
     */
    private void
    setClickListener() {

        btnOk.setOnClickListener(new View.OnClickListener() {
            public void
            onClick(View v) {
                btnOkOnClick();
            }
        });
    }

    /**
     *	OKボタンのクリックリスナー。
     */
    private void
    btnOkOnClick() {
        // The value is always in millimetres here, whichever unit was shown.
        int data;  // テープ長(mm)
        if (mTapeUnit) {
            data = numberPickerMm.getCurrent();
        } else {
            String value_str = inchEditText.getText().toString();
            // Empty text or a lone point counts as 0, which avoids Float.parseFloat throwing; the
            // clamp below then raises it to mTapeLengthMin.
            if (value_str.equals("")  ||  value_str.equals(".")) {
                data = 0;
            } else {
                data = Utils.inchToMm(Float.parseFloat(value_str));

            }
        }
        // The clamp holds for both modes, e.g. an inch entry that converts below the minimum is
        // delivered as the minimum.
        if (data < mTapeLengthMin) data = mTapeLengthMin;
        if (data > mTapeLengthMax) data = mTapeLengthMax;
        Bundle bundle = new Bundle();
        bundle.putInt("value", data);
        // Listeners that the parent fragment manager registered for "REQUEST_TAPE_LENGTH" receive
        // the value under key "value"; the result is posted before dismiss.
        getParentFragmentManager().setFragmentResult("REQUEST_TAPE_LENGTH", bundle);
        dismiss();
    }

    /**
     * 引数からテープ長のパラメータを取得する。
     */
    private void
    getParameter(Bundle bundle) {
        Bundle args = getArguments();
        // Zero means no length is held yet, so the argument is read; otherwise the value kept by
        // the retained instance from onSaveInstanceState is used, and a saved 0 falls back to the
        // argument.
        if (mTapeLength == 0.0) {
            mTapeLength = Integer.parseInt(args.getString("TAPE_LENGTH"));
        }
        if (Utils.isUSLanguage()) {
            // mTapeLength is in mm at this point and becomes inches for US language; the cast only
            // drops a fraction an mm value would not have.
            mTapeLength = Utils.mmToInch((int) mTapeLength);
        }
        // Limits stay in mm in both modes and are used by the mm picker and the clamp in
        // btnOkOnClick.
        mTapeLengthMin = args.getInt("TAPE_LENGTH_MIN");
        mTapeLengthMax = args.getInt("TAPE_LENGTH_MAX");
    }

    /**
     * コールバックを設定します。
     * @param callback コールバック
     * @param id ダイアログID
     */
    public void
    setDialogCallback(DialogCallback callback, int id)
    {
        this.callback = callback;
        this.id = id;
    }


    @Override
    public void
    onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Inch mode stores the typed text converted to mm (empty or "." becomes 0), and mm mode
        // stores the picker value. On the next onCreateDialog, getParameter then skips the
        // argument and, for US language, converts this mm value back to inches.
        if (mTapeUnit == false) {
            String value_str = inchEditText.getText().toString();
            int data;  // テープ長(mm)
            float inch = (value_str.equals("") || value_str.equals(".")) ? 0 : Float.parseFloat(value_str);
            data = Utils.inchToMm(inch);
            mTapeLength = data;
        } else {
            mTapeLength = numberPickerMm.getCurrent();
        }
    }
}
