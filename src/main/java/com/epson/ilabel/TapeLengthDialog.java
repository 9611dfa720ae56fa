/*
 * Shows a dialog for choosing a tape length, in millimetres through a NumberPicker or in inches
 * through a decimal text field, depending on Utility.isUSLanguage. onCreateDialog first reads the
 * length and its limits with getParameter, converting to inches in US mode, then inflates the
 * matching layout and sets up its views. Pressing OK turns the entry back into whole millimetres,
 * clamps it to the given limits, stores it in AppData, reports to the callback and dismisses. The
 * fragment is retained, so onSaveInstanceState writes the current entry back into mTapeLength in
 * millimetres for the next onCreateDialog.
 */
package com.epson.ilabel;

import android.app.Dialog;
import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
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

public class TapeLengthDialog extends BaseDialogFragment {

	private Button btnOk;

	private Dialog dialog;
	private DialogCallback callback = null;
	private int id = 0;

	/**
	 * Zero means no length has been loaded yet, so getParameter then reads TAPE_LENGTH from the
	 * arguments. The value is in millimetres when read or saved, and in inches after getParameter
	 * converts it in US mode.
	 */
	private double mTapeLength = 0;
	/**
	 * True selects millimetre mode; false selects the inch text field.
	 */
	private boolean mTapeUnit;
	private int mTapeLengthMin;
	private int mTapeLengthMax;

	EditText inchEditText;
	NumberPicker numberPickerMm;
	NumberPicker numberPickerInchTens;
	NumberPicker numberPickerInchOnes;
	NumberPicker numberPickerInchTenths;

	/**
	 * Used by MaxNumberFilter to accept only input made entirely of digits.
	 */
	private static final String INPUT_ONLY_NUMBER = "[0-9]+$";
	/**
	 * Per-digit limits of the inch value (tens, ones, tenths) that the three inch pickers must not
	 * go above or below.
	 */
	private int maxNumberInchTens = 0;
	private int maxNumberInchOnes = 0;
	private int maxNumberInchTenths = 0;

	private int minNumberInchTens = 0;
	private int minNumberInchOnes = 0;
	private int minNumberInchTenths = 0;

	/**
	 * Mutable int holder, so that filters and text watchers holding the same instance see each
	 * other's updates.
	 */
	class InputNumber {
		private int number;

		InputNumber(int number) {
			this.setNumber(number);
		}

		public void setNumber(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}
	}

	/**
	 * Current upper bound for each inch digit. It starts at 9 and is lowered only while the higher
	 * digits equal the maximum's digits.
	 */
	private InputNumber maxNumberTens = new InputNumber(9);
	private InputNumber maxNumberOnes = new InputNumber(9);
	private InputNumber maxNumberTenths = new InputNumber(9);

	private InputNumber minNumberTens = new InputNumber(0);
	private InputNumber minNumberOnes = new InputNumber(0);
	private InputNumber minNumberTenths = new InputNumber(0);

	/**
	 * Digit currently entered in each inch picker, updated by MaxNumberFilter and read by the
	 * watchers.
	 */
	private InputNumber inputNumberTens = new InputNumber(0);
	private InputNumber inputNumberOnes = new InputNumber(0);
	private InputNumber inputNumberTenths = new InputNumber(0);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeping the instance across configuration changes preserves fields such as mTapeLength
		// and the callback.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message stops the dialog being torn down with the view from
		// dismissing this retained fragment.
		if ((dialog != null) && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Must run before getViewMember, which uses the length and the min/max limits to set up
		// the pickers.
		getParameter(savedInstanceState);
		mTapeUnit = ! Utility.isUSLanguage();

		int dialogTapeLengthId;
		if ( mTapeUnit ) {
			dialogTapeLengthId = R.layout.dialog_tape_length_mm;
		}else{
			dialogTapeLengthId = R.layout.dialog_tape_length_inch_edit;
		}

		View view = inflater.inflate(dialogTapeLengthId, null);
		getViewMember(view);

		setClickListener();

		/*
		 * dialog
		 */
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		// Leaves the keyboard's visibility as it is when the dialog opens.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

		// keyboard auto display begin
		dialog.onWindowFocusChanged(true);
		// keyboard auto display end
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Forces the soft keyboard to show for the millimetre picker.
	 */
	private final Runnable showKey = new Runnable() {
		public void run() {
			InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(
					Service.INPUT_METHOD_SERVICE);
			imm.showSoftInput(numberPickerMm, InputMethodManager.SHOW_FORCED);
		}
	};

	/**
	 * Posts showKey on a Handler for the calling thread, to run 10 ms later.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		// keyboard auto display begin
		new Handler().postDelayed(showKey, 10);
		// keyboard auto display end
	}

	/**
	 * view member
	 */
	private void getViewMember(View view) {
		btnOk = (Button) view.findViewById(R.id.btn_ok);

		if( mTapeUnit ){
			numberPickerMm = (NumberPicker) view.findViewById(R.id.numberPicker_length);
			// The limits come straight from the arguments in millimetres; the current value is the
			// length truncated to an int.
			numberPickerMm.setRange(mTapeLengthMin, mTapeLengthMax);
			numberPickerMm.setCurrent((int) mTapeLength);
		}else{
			inchEditText = (EditText) view.findViewById( R.id.editText );
			inchEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// LengthFilter(4) caps the text at four characters, such as "12.5".
			// DecimalDigitLimitFilter allows at most two digits before the point and one after it.
			InputFilter[] inputFilter = { new InputFilter.LengthFilter(4), new DecimalDigitLimitFilter( 2, 1 ) };
			inchEditText.setFilters( inputFilter );

			// 編集不許可とメニュー非表示
			inchEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
				@Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return false;
				}
				@Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return true;
				}
				@Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}
				@Override public void onDestroyActionMode(ActionMode mode) {
				}
			});

			inchEditText.setText( String.valueOf( mTapeLength ) );
		}
	}

	/**
	 * Sets up the three inch digit pickers as one number. Each picker's text gets a
	 * MaxNumberFilter, and watchers re-tighten the lower digits' bounds when a higher digit
	 * changes. For example, with a maximum of 12.5, tens may reach 1; once tens is 1, ones may
	 * reach 2; once ones is also 2, tenths may reach 5.
	 */
	private void setPickerTextChangedListener() {
		EditText tensET = numberPickerInchTens.getPickerEditText();
		EditText onesET = numberPickerInchOnes.getPickerEditText();
		EditText tenthsET = numberPickerInchTenths.getPickerEditText();

		// Applies the starting bounds from the digits already entered before the filters are
		// installed.
		maxNumberTens.setNumber(maxNumberInchTens);
		if (inputNumberTens.getNumber() == maxNumberInchTens) {
			maxNumberOnes.setNumber(maxNumberInchOnes);
			if (inputNumberOnes.getNumber() == maxNumberInchOnes) {
				maxNumberTenths.setNumber(maxNumberInchTenths);
			}
		}

		minNumberTens.setNumber(minNumberInchTens);
		if (inputNumberTens.getNumber() == minNumberInchTens) {
			minNumberOnes.setNumber(minNumberInchOnes);
			if (inputNumberOnes.getNumber() == minNumberInchOnes) {
				minNumberTenths.setNumber(minNumberInchTenths);
			}
		}

		tensET.setFilters(new InputFilter[] { new MaxNumberFilter(maxNumberTens, minNumberTens, inputNumberTens,
				numberPickerInchTens) });
		onesET.setFilters(new InputFilter[] { new MaxNumberFilter(maxNumberOnes, minNumberOnes, inputNumberOnes,
				numberPickerInchOnes) });
		tenthsET.setFilters(new InputFilter[] { new MaxNumberFilter(maxNumberTenths, minNumberTenths, inputNumberTenths,
				numberPickerInchTenths) });

		tensET.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				Log.e("TapeLengthDialog", "after: " + s.toString());

				// Empty text is skipped because Integer.parseInt would throw on it.
				if (s.toString().length() != 0) {
					if (Integer.parseInt(s.toString()) == maxNumberInchTens) {
						maxNumberOnes.setNumber(maxNumberInchOnes);
						if (inputNumberOnes.getNumber() > maxNumberInchOnes) {
							numberPickerInchOnes.setCurrent(maxNumberInchOnes);
							inputNumberOnes.setNumber(maxNumberInchOnes);
						} else if (inputNumberOnes.getNumber() == maxNumberInchOnes) {
							maxNumberTenths.setNumber(maxNumberInchTenths);
							if (inputNumberTenths.getNumber() > maxNumberInchTenths) {
								numberPickerInchTenths.setCurrent(maxNumberInchTenths);
								inputNumberOnes.setNumber(maxNumberInchOnes);
							}
						}
					} else {
						// Tens below the maximum leaves the lower digits free, so their bounds go
						// back to 9.
						maxNumberOnes.setNumber(9);
						maxNumberTenths.setNumber(9);
					}

					// Mirrors the maximum logic for the minimum: when tens equals the minimum's
					// tens digit, ones may not go below its ones digit, and so on.
					if (Integer.parseInt(s.toString()) == minNumberInchTens) {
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
						minNumberOnes.setNumber(0);
						minNumberTenths.setNumber(0);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Log.e("TapeLengthDialog", "before: " + s.toString());
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// Re-evaluates the tenths bounds whenever the ones digit changes, given the current tens
		// digit.
		onesET.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() != 0) {
					if (inputNumberTens.getNumber() == maxNumberTens.getNumber()) {
						if (Integer.parseInt(s.toString()) == maxNumberOnes.getNumber()) {
							maxNumberTenths.setNumber(maxNumberInchTenths);
							if (inputNumberTenths.getNumber() > maxNumberInchTenths) {
								numberPickerInchTenths.setCurrent(maxNumberInchTenths);
								inputNumberTenths.setNumber(maxNumberInchTenths);
							}
						} else {
							maxNumberTenths.setNumber(9);
						}
					} else {
						maxNumberTenths.setNumber(9);
					}

					if (inputNumberTens.getNumber() == minNumberTens.getNumber()) {
						if (Integer.parseInt(s.toString()) == minNumberOnes.getNumber()) {
							minNumberTenths.setNumber(minNumberInchTenths);
							if (inputNumberTenths.getNumber() < minNumberInchTenths) {
								numberPickerInchTenths.setCurrent(minNumberInchTenths);
								inputNumberTenths.setNumber(minNumberInchTenths);
							}
						} else {
							minNumberTenths.setNumber(0);
						}
					} else {
						minNumberTenths.setNumber(0);
					}

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// Snaps tenths to the limit digit when tens and ones sit at the maximum's (or minimum's)
		// digits and the typed tenths go past it.
		tenthsET.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() != 0) {
					if ((inputNumberTens.getNumber() == maxNumberInchTens)
							&& (inputNumberOnes.getNumber() == maxNumberInchOnes)
							&& (Integer.parseInt(s.toString()) >= maxNumberInchTenths)) {
						numberPickerInchTenths.setCurrent(maxNumberInchTenths);
						inputNumberTenths.setNumber(maxNumberInchTenths);
					} else {
						maxNumberTenths.setNumber(9);
					}

					if ((inputNumberTens.getNumber() == minNumberInchTens)
							&& (inputNumberOnes.getNumber() == minNumberInchOnes)
							&& (Integer.parseInt(s.toString()) < minNumberInchTenths)) {
						numberPickerInchTenths.setCurrent(minNumberInchTenths);
						inputNumberTenths.setNumber(minNumberInchTenths);
					} else {
						minNumberTenths.setNumber(0);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

	}

	/**
	 * Reads the current value first and re-applies it after changing the range.
	 */
	private void setNumberPickerOnesRange(int min, int max) {
		int currentOnes = numberPickerInchOnes.getCurrent();
		numberPickerInchOnes.setRange(min, max);
		numberPickerInchOnes.setCurrent(currentOnes);
	}

	private void setNumberPickerTenthsRange(int min, int max) {
		int currentTenths = numberPickerInchTenths.getCurrent();
		numberPickerInchTenths.setRange(min, max);
		numberPickerInchTenths.setCurrent(currentTenths);
	}

	/**
	 * Keeps a single-digit picker field within the current min/max digit
	 */
	class MaxNumberFilter implements InputFilter {

		private InputNumber maxNumber;
		private InputNumber minNumber;
		private InputNumber inputNumber;
		private NumberPicker numberPicker;
		/**
		 * Last value pushed to the picker. It starts at 999, outside any digit range, so the first
		 * accepted digit is always pushed.
		 */
		private int setNumber;

		MaxNumberFilter(InputNumber maxNumber, InputNumber minNumber, InputNumber inputNumber, NumberPicker numberPicker) {
			this.maxNumber = maxNumber;
			this.minNumber = minNumber;
			this.inputNumber = inputNumber;
			this.numberPicker = numberPicker;
			setNumber = 999;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Empty source means a deletion, which passes unchanged.
			if (source.toString().length() == 0) {
				return source;
			}

			if (source.toString().matches(INPUT_ONLY_NUMBER)) {
				int checkTemp = 0;
				// The existing text plus the new input must be a single character, so each picker
				// field holds one digit.
				String str = dest.toString() + source.toString();
				if (str.length() > 1) {
					return "";
				} else {
					checkTemp = Integer.parseInt(str);
				}
				// An out-of-range digit is replaced by the last accepted digit, and the picker is
				// resynced to it. For example, with max 2 and previous digit 1, typing 5 yields
				// "1".
				if ((checkTemp > maxNumber.getNumber()) || (checkTemp < minNumber.getNumber())) {
					if (inputNumber.getNumber() != setNumber) {
						setNumber = inputNumber.getNumber();
						numberPicker.setCurrent(inputNumber.getNumber());
					}
					return "" + inputNumber.getNumber();
				}
				// An in-range digit becomes the new entered digit and is pushed to the picker only
				// if it differs from the last push.
				inputNumber.setNumber(Integer.parseInt(source.toString()));
				if (inputNumber.getNumber() != setNumber) {
					setNumber = inputNumber.getNumber();
					numberPicker.setCurrent(inputNumber.getNumber());
				}
			} else {
				// Non-digit input is dropped and the picker is reset to the last accepted digit.
				numberPicker.setCurrent(inputNumber.getNumber());
				return "";
			}

			return source;
		}
	}

	private void setClickListener() {

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnOkOnClick();
			}
		});
	}

	/**
	 * setting dialog when ok pressed
	 */
	private void btnOkOnClick() {
		int intValue;
		if( mTapeUnit ){
			//'mm単位'
			intValue = numberPickerMm.getCurrent();
		}else{
			//'inch単位'
			String inchStr = inchEditText.getText().toString();
			// An empty field or a lone point counts as zero, which the clamp below raises to
			// mTapeLengthMin.
			if( inchStr.equals("") || inchStr.equals(".") ){
				intValue = 0;
			}else{
				float value = Float.parseFloat( inchStr );
				// Converts the typed inches to whole millimetres for storage.
				intValue = Utility.inchToMm( value );
			}
		}

		AppData appData = ((BaseActivity) getActivity()).getApp();

		// Clamps to the millimetre limits from the arguments, whichever unit was used for entry.
		if (intValue < mTapeLengthMin) {
			intValue = mTapeLengthMin;
		}
		if (intValue > mTapeLengthMax) {
			intValue = mTapeLengthMax;
		}

		appData.setTapeLength(intValue);
		
		// setDialogCallback must be called before OK is pressed, since callback starts as null.
		callback.onDialogOK(id, null);

		dismiss();
	}

	private void getParameter(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// On the first creation the length comes from the arguments. A retained fragment keeps the
		// millimetre value written by onSaveInstanceState instead.
		if (mTapeLength == 0) {
			String length = bundle.getString("TAPE_LENGTH");
			// TAPE_LENGTH is passed as a string; a non-integer value makes parseInt throw.
			mTapeLength = Integer.parseInt(length);
		}

		// Inch形式
		if( Utility.isUSLanguage() ) {
			// The millimetre value becomes inches for the text field.
			mTapeLength = Utility.mmToInch( (int) mTapeLength );
		}

		mTapeLengthMin = bundle.getInt("TAPE_LENGTH_MIN");
		mTapeLengthMax = bundle.getInt("TAPE_LENGTH_MAX");
	}

	/**
	 * set callback
	 */
	public void setDialogCallback(DialogCallback callback, int id) {
		this.callback = callback;
		this.id = id;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Converts the typed inches back to millimetres, so the conversion in getParameter on the
		// next onCreateDialog starts from millimetres again.
		if( ! mTapeUnit ) {
			//'inch単位'
			String inchStr = inchEditText.getText().toString();
			float value = 0.0f;
			if( !inchStr.equals("") && !inchStr.equals(".") ) {
				value = Float.parseFloat(inchStr);
			}
			int intValue = Utility.inchToMm(value);
			mTapeLength=intValue;

		}else{
			//'mm単位'
			mTapeLength = numberPickerMm.getCurrent();
		}
	}

	/**
	 * Built on a DigitsKeyListener without sign and with decimal point, so super.filter drops
	 * characters other than digits and a single point. A null result means the change is accepted
	 * as typed.
	 */
	private class DecimalDigitLimitFilter extends DigitsKeyListener {

			private final int UPPER_POINT_DIGITS_NUM;
			private final int LOWER_POINT_DIGITS_NUM;

			public DecimalDigitLimitFilter(int upperDigitsNum, int lowerDigitsNum) {
				super(false, true);
				// Negative digit counts are treated as zero.
				UPPER_POINT_DIGITS_NUM = (upperDigitsNum < 0) ? 0 : upperDigitsNum;
				LOWER_POINT_DIGITS_NUM = (lowerDigitsNum >= 0) ? lowerDigitsNum : 0;
			}

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				CharSequence cs = super.filter(source, start, end, dest, dstart, dend);

				// Only a change that super accepted unchanged is checked further.
				if (cs == null) {
					String s = dest.toString();
					String changeBeforeString = s.substring(dstart, dend);

					String left = s.substring(0, dstart);
					String right = s.substring(dend);
					// Rebuilds the text as it would look after the edit, so digit counts can be
					// checked on the full result.
					String after = left + source + right;

					int i = after.indexOf(".");
					// Without a point, at most UPPER_POINT_DIGITS_NUM digits are allowed. For
					// example, "12" plus "3" gives "123", which is too long, so the replaced text
					// (here empty) is returned and the insertion is dropped.
					if (i < 0) {
						// ピリオドが存在しない
						if (after.length() <= UPPER_POINT_DIGITS_NUM) {
							// 許容
							cs = null;
						} else {
							// 不許容
							cs = changeBeforeString;
						}
					} else {
						// ピリオドが存在する
						left = after.substring(0, i);
						// With a point, each side is checked separately. For example, "12.3" plus
						// "4" gives "12.34", whose two fractional digits exceed the limit of one,
						// so "" is returned.
						right = after.substring(i + 1);
						if ((left.length() <= UPPER_POINT_DIGITS_NUM) && (right.length() <= LOWER_POINT_DIGITS_NUM)) {
							// 許容
							cs = null;
						} else {
							// 不許容
							cs = "";
						}
					}
				}
				return cs;
			}
		}

}
