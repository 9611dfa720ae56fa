/*
 * Shows a settings dialog for the current tape's text item (font, size step, bold, italic and
 * auto-fit) and writes the choices into AppData when OK is pressed. When a font map is available,
 * from AppData or FontManager, fonts are picked from a spinner of font files with "Default" first.
 * Otherwise they are picked from an expandable list of five resource names, and bold and italic
 * are shown. Starting values come from the target text item, or from the saved bundle after
 * recreation, and then static fields can override them. onCreateDialog must find the views, attach
 * listeners and load parameters before building either picker, because both pickers read
 * fontSelectedIndex.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.epson.ilabel.font.FontManager;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeItem;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.tape.TextItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * フォント設定ダイアログ
 */
public class FontSettingDialog extends BaseDialogFragment implements OnOffButtonCallback{

	/**
	 * Label for slot 0 of the spinner lists, which is paired with AppData's default system font
	 * path.
	 */
	private static final String FONT_SELECT_NAME_DEFAULT = "Default";

	/**
	 * A Boolean object, so null means nothing is saved. It is set in onSaveInstanceState, and
	 * getParameter reads it and resets it to null only on the path with no saved bundle.
	 */
	private static Boolean mSavedAutoFit;	// オートフィットモード
	/**
	 * Static and reset to -1 in onCreate. The spinner listener sets it, and getParameter applies
	 * it over any item or bundle value when it is 0 or more.
	 */
	private static int mSavedFontSelectedIndex; // 選択しているフォント
	/**
	 * Static and reset to -1 in onCreate. setFontSize sets it, and getParameter applies it when it
	 * is greater than 0.
	 */
	private static int mSavedFontSize;    // 選択しているフォントサイズ

	private Dialog dialog;
	private Button btnOk;	// OKボタン
	private ExpandableListView listView; // フォント選択
	private MyExpandableListAdapter adapter;

	// サイズ選択
	private SegmentedSeekbar segmentedSeekbar = null;

	// 太字・イタリック設定
	private OnOffButton onoffBtnBold;	// 太字
	private OnOffButton onoffBtnItalic; // イタリック
	private OnOffButton onoffBtnAutoFit; // オートフィット

	// フォントの情報
	String[] fontName;
	String[] fontPath;
	Map<String, String> mFonts;
	private LinearLayout mFontLayout;
	private Spinner mSpinnerFonts;
	private LinearLayout mBoldLayout;
	private LinearLayout mItalicLayout;
	private View mDummyView;

	/**
	 * True when a font map was found, which selects spinner mode; false selects list mode with
	 * bold and italic.
	 */
	private boolean mFontMode;

	/**
	 * Index into fontName and fontPath in spinner mode, or into the five resource names in list
	 * mode.
	 */
	int fontSelectedIndex;	// 選択しているフォント
	/**
	 * Holds one of the codes 11, 12, 13, 1, 2 or 3 that setFontSize and changeSeekBarState convert
	 * to and from seekbar positions.
	 */
	private int fontSize;	// 選択しているフォントサイズ
	private DialogCallback callback;	// コールバック
	private int id;
	/**
	 * When true, btnOkOnClick takes its callback from AppData instead of the callback field. It is
	 * set on restore from a bundle and in onSaveInstanceState.
	 */
	boolean isRotation;

	private final String TAG = this.getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained fragment keeps its fields across configuration changes, so onCreate, and
		// the -1 resets below, run once per dialog instance.
		setRetainInstance(true);

		// -1 marks that no choice has been made yet; getParameter only applies an index of 0 or
		// more and a size above 0.
		mSavedFontSelectedIndex = -1;
		mSavedFontSize = -1;
	}

	@Override
	public void onDestroyView() {
		// The retained fragment outlives its view, so the Dialog it built is dismissed here.
		// Clearing the dismiss message first keeps this dismiss from sending the dialog's dismiss
		// notification.
		if (dialog != null && getRetainInstance()) {
			// SpinnerのonDetachedFromWindowを強制的に呼び出す
			try {
				// onDetachedFromWindow is protected on Spinner, so reflection is used. Any
				// exception is only logged and the dismissal still goes ahead.
				Method m = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
				m.setAccessible(true);
				m.invoke(mSpinnerFonts);
			} catch (Exception e) {
				Log.w(TAG, "onDetachedFromWindow" + e.getMessage());
			}

			dialog.setDismissMessage(null);
			dialog.dismiss();
		}
		super.onDestroyView();
	}

	/**
	 * フォント設定ダイアログ　デフォルト処理
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated with no parent because a plain Dialog, not a container, hosts the view.
		View view = inflater.inflate(R.layout.dialog_font_setting, null);
		getViewMember(view);

		// フォント一覧の取得
		AppData app = ((BaseActivity) getActivity()).getApp();
		// A map stored in AppData by an earlier OK in spinner mode is reused; otherwise
		// FontManager supplies one. If both are null, list mode is used.
		if (app.getFonts() == null) {
			mFonts = FontManager.getSystemFonts();
		} else {
			mFonts = app.getFonts();
		}

		// フォント　オプションレイアウト切り替え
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

		// Listeners are attached before getParameter. If changeSeekBarState's setProgress reaches
		// the listener, setFontSize maps the position back to the same code and stops. For
		// example, 12 gives position 1, which gives 12 again, which is unchanged.
		setClickListener();
		getParameter(savedInstanceState);

		// Both pickers read fontSelectedIndex, so they must be built after getParameter.
		if (mFontMode) {
			initSpinner();
		} else {
			initExpandableListView();
		}

		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		// Touches outside the dialog do not close it.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	private void initSpinner() {

		getSystemFontInformation();

		// The adapter gets copies of the two arrays as lists. Their indexes stay aligned, so a
		// position names both a font name and its path.
		CustomSpinnerAdapter btfAdapter = new CustomSpinnerAdapter(
				getActivity(),
				new ArrayList<String>(Arrays.asList(fontName)),
				new ArrayList<String>(Arrays.asList(fontPath)));
		mSpinnerFonts.setAdapter(btfAdapter);
		// The selection is set before the listener exists. The spinner's first selection event is
		// then swallowed by the focusable check below.
		mSpinnerFonts.setSelection(fontSelectedIndex);

		OnItemSelectedListener listener = new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
				// 初期表示時に呼び出し
				if (!mSpinnerFonts.isFocusable()) {
					// 初回の選択イベントは無視する
					mSpinnerFonts.setFocusable(true);
					return;
				}
				Spinner spinner = (Spinner) adapter;
				int selected = spinner.getSelectedItemPosition();
				// Because the first event is skipped, only picks made by the user reach here. Each
				// pick is stored both in the field and in the static copy that getParameter
				// applies after recreation.
				fontSelectedIndex = selected;

				mSavedFontSelectedIndex = selected;

				Log.d(TAG, "onItemSelected["+fontSelectedIndex+"]: " + fontPath[selected] + " - " + fontName[selected]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		};
		mSpinnerFonts.setOnItemSelectedListener(listener);
		// Non-focusable acts as a one-shot flag. The listener turns it back on when it drops the
		// first event.
		mSpinnerFonts.setFocusable(false);
	}

	private void getSystemFontInformation() {

		AppData ad = ((BaseActivity)getActivity()).getApp();
		// The arrays are one longer than the map so that slot 0 holds the default. For example, a
		// map of 2 fonts gives arrays of length 3, with the map entries at 1 and 2.
		fontName = new String[mFonts.size()+1];
		fontName[0] = FONT_SELECT_NAME_DEFAULT;
		fontPath = new String[mFonts.size()+1];
		fontPath[0] = ad.getDefaultSystemFontPath();

		int index = 1;
		for (Entry<String, String> e: mFonts.entrySet()) {
			// Map values are display names and keys are file paths. Each font's index follows the
			// map's iteration order, so a stored index only matches while that order stays the
			// same.
			fontName[index] = e.getValue();
			fontPath[index] = e.getKey();
			index ++;
		}
	}

	/**
	 * フォント設定　初期表示
	 */
	private void initExpandableListView() {
		listView.setGroupIndicator(null);
		getFontName();
		// The adapter captures fontName when it is built, so getFontName must run first.
		adapter= new MyExpandableListAdapter(fontSelectedIndex);
		listView.setAdapter(adapter);

	}

	/**
	 * フォント名の取得
	 */
	private void getFontName() {
		Resources r = getResources();
        // The five fixed names, indexes 0 to 4, that list mode's fontSelectedIndex refers to.
        this.fontName=new String[5];
        this.fontName[0]=r.getString(R.string.Font1_A);
        this.fontName[1]=r.getString(R.string.Font2_A);
        this.fontName[2]=r.getString(R.string.Font3_A);
        this.fontName[3]=r.getString(R.string.Font4_A);
        this.fontName[4]=r.getString(R.string.Font5_A);
	}

	/**
	 * フォント設定ダイアログ	表示メンバの設定
	 * @param view
	 */
	private void getViewMember(View view){

		onoffBtnBold = (OnOffButton)view.findViewById(R.id.onoffbtn_bold);
		onoffBtnItalic = (OnOffButton)view.findViewById(R.id.onoffbtn_italic);

		// Six labels, one for each seekbar position 0 to 5 that setFontSize maps.
		List<String> intervals = getIntervals();

		segmentedSeekbar = (SegmentedSeekbar)view.findViewById(R.id.segmentedSeekbar);
		segmentedSeekbar.setIntervals(intervals);

		onoffBtnAutoFit = (OnOffButton)view.findViewById(R.id.onoffbtn_autofit);
		onoffBtnAutoFit.setCallback(this, R.id.onoffbtn_autofit);

		btnOk = (Button)view.findViewById(R.id.btn_ok);
		listView = (ExpandableListView)view.findViewById(R.id.expandableListView);

		mFontLayout = (LinearLayout)view.findViewById(R.id.fontLayout);
		mSpinnerFonts = (Spinner)view.findViewById(R.id.spinnerFonts);
		mBoldLayout = (LinearLayout)view.findViewById(R.id.boldLayout);
		mItalicLayout = (LinearLayout)view.findViewById(R.id.italicLayout);
		mDummyView = view.findViewById(R.id.dummyView);
	}

	/**
	 * セグメントのラベル取得
	 * @return
	 */
	private List<String> getIntervals() {
		// An anonymous ArrayList subclass that fills itself: a letter at both ends and blank
		// labels in between.
		List<String> intervals = new ArrayList<String>(){{
			add("A");
			add(""); add(""); add("");
			add(""); add("A");
		}};
		return intervals;
	}

	/**
	 * クリック処理の設定
	 */
	private void setClickListener() {
		segmentedSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUseer) {

				Log.d("FontSettingDialog#SeekBarChangeListener", "progress:" + progress);
				// Every progress change, from the user or from setProgress, goes through
				// setFontSize.
				setFontSize(progress);
			}
		});

		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnOkOnClick();
			}
		});
	}

	/**
	 * フォントサイズの設定
	 * @param progress
	 */
	private void setFontSize(int progress) {
		int size;
		// Positions 0 to 2 map to 11 to 13 and positions 3 to 5 map to 1 to 3; any other position
		// gives 3. For example, progress 4 gives 2. changeSeekBarState holds the inverse table.
		switch (progress) {
		case 0:
			size = 11;
			break;
		case 1:
			size = 12;
			break;
		case 2:
			size = 13;
			break;
		case 3:
			size = 1;
			break;
		case 4:
			size = 2;
			break;
		case 5:
			size = 3;
			break;
		default:
			size = 3;
			break;
		}

		// Only a real change updates the field and the static copy and moves the seekbar. This
		// stops the round trip through setProgress from looping.
		if (fontSize != size) {
			fontSize = size;

			mSavedFontSize = size;

			changeSeekBarState();
		}
	}

	/**
	 * OKボタンの処理
	 */
	private void btnOkOnClick() {
		AppData app = ((BaseActivity) getActivity()).getApp();

		// All choices are written to AppData before the text item is touched, so they are stored
		// even when no text item is found.
		app.setFont(fontSelectedIndex);
		app.setFontSize(fontSize);
		app.setFontBold(onoffBtnBold.isStateOn());
		app.setFontItalic(onoffBtnItalic.isStateOn());

		// フォントモードの設定
		app.setFontMode(mFontMode);
		// In spinner mode, the map is also stored so the next dialog reuses it. fontSelectedIndex
		// must be within the arrays built by getSystemFontInformation.
		if (mFontMode) {
			app.setFonts(mFonts);
			app.setSelectedFontPath(fontPath[fontSelectedIndex]);
			app.setSelectedFontName(fontName[fontSelectedIndex]);

			// The list is built only to report the font count in the log.
			List<Entry<String, String>> list = new ArrayList<Entry<String, String>>(mFonts.entrySet());
			Log.d(TAG, "OK: Fonts=" + list.size() + ", FontPath=" + app.getSelectedFontPath() + ", FontName=" + app.getSelectedFontName());
		}

		// テープ全体またはテープアイテムに設定する
		TextItem tapeItem = null;
		// The target is resolved the same way as in getParameter. Layout type 0 uses the item
		// "CTID-1"; otherwise the selected item is searched among the top frame's children and
		// kept only if it is a TextItem.
		Tape tape = TapeManager.getInstance().getCurrentTape();
		// レイアウト種別で対象のアイテムを決める
		if(tape.getLayoutType() == 0)
		{
			tapeItem = (TextItem)tape.getTapeItemWithID("CTID-1");
		}
		else
		{
			TapeItem tapeitem = tape.getTapeItemWithID(tape.getSelectedItemID(), tape.getTopFrameItem().getChildItem());
			if(tapeitem instanceof TextItem)
				tapeItem = (TextItem)tapeitem;
		}

		// For items rotated 90 or 270 degrees nothing is applied, and AppData's auto-fit mode
		// stays as it was.
		if(tapeItem != null){
			// 回転が90度または270度の場合
			if(tapeItem.getRotateDegree()==90||tapeItem.getRotateDegree()==270){
			}
			else{
				// オートフィットがOFFからONになった時だけフォントサイズを設定
				if(!app.isTapeAutoFitMode() && onoffBtnAutoFit.isStateOn()){
					// AppData still holds the previous mode here. For example, a stored false with
					// the button on means auto-fit was just turned on, so the item gets the chosen
					// size code.
					tapeItem.setFontSize(fontSize);
				}
				app.setTapeAutoFitMode(onoffBtnAutoFit.isStateOn());
			}
		}

		// 回転のときはコールバックを取得する
		if(isRotation){
			// After recreation the callback is taken from AppData rather than from the field.
			callback = app.getDialogCallback();
		}
		// コールバック
		if (callback != null) {
			callback.onDialogOK(id, null);
		}
		// Dismissal comes after the callback, so the callback runs while the dialog is still
		// showing.
		dismiss();

	}

	/**
	 * サイズの選択状態の更新
	 */
	private void changeSeekBarState() {

		// The inverse of setFontSize. An unknown code, such as 0 from an unset field, is changed
		// to 3 and shown at position 5. The static size copy is left unchanged.
		switch (fontSize) {
		case 11:
			segmentedSeekbar.setProgress(0);
			break;
		case 12:
			segmentedSeekbar.setProgress(1);
			break;
		case 13:
			segmentedSeekbar.setProgress(2);
			break;
		case 1:
			segmentedSeekbar.setProgress(3);
			break;
		case 2:
			segmentedSeekbar.setProgress(4);
			break;
		case 3:
			segmentedSeekbar.setProgress(5);
			break;
		default:
			fontSize = 3;
			segmentedSeekbar.setProgress(5);
			break;
		}
	}

	/**
	 * Fragmentが保持しているパラメータの取得
	 * @param savedInstanceState
	 */
	private void getParameter(Bundle savedInstanceState) {
		// These defaults stay in place when the target is not a TextItem, so the toggles start
		// off.
		boolean isBold = false;
		boolean isItalic = false;
		boolean rotated = false;
		// フラグメントが動作開始する時
		if(savedInstanceState==null){

			TapeItem tapeItem;
			TapeManager tm = TapeManager.getInstance();
			Tape tape = tm.getCurrentTape();
			// レイアウト種別で対象のアイテムを決める
			if(tape.getLayoutType() == 0)
			{
				tapeItem = tape.getTapeItemWithID("CTID-1");
				fontSelectedIndex = ((TextItem)tapeItem).getFont();
				if(((TextItem)tapeItem).isAutoFitMode()){
					// For an item in auto-fit mode, the size comes from getDialogAutoFontSize
					// rather than getFontSize.
					fontSize = ((TextItem)tapeItem).getDialogAutoFontSize();
				}
				else{
					fontSize = ((TextItem)tapeItem).getFontSize();
				}
				isBold = ((TextItem)tapeItem).getIsBold();
				isItalic = ((TextItem)tapeItem).getIsItalic();

				// 回転が90度または270度の場合
				if(((TextItem)tapeItem).getRotateDegree()==90||((TextItem)tapeItem).getRotateDegree()==270){
					onoffBtnAutoFit.setEnabled(false);
				}
				else {
					// With no saved auto-fit state, an auto tape forces the item's auto-fit off.
					// This changes the item itself. The button then mirrors the item and is
					// disabled on an auto tape.
					if (mSavedAutoFit == null) {
						((TextItem)tapeItem).setAutoFitMode(tape.getIsTapeAuto() ? false : ((TextItem)tapeItem).isAutoFitMode());
						onoffBtnAutoFit.setStateOn(((TextItem) tapeItem).isAutoFitMode());
						onoffBtnAutoFit.setEnabled(!tape.getIsTapeAuto());
					}
				}
			}
			else
			{
				tapeItem = tm.getCurrentTape().getTapeItemWithID(tape.getSelectedItemID(),tape.getTopFrameItem().getChildItem());
				if(tapeItem instanceof TextItem) {
					fontSelectedIndex = ((TextItem)tapeItem).getFont();
					if(((TextItem)tapeItem).isAutoFitMode()){
						fontSize = ((TextItem)tapeItem).getDialogAutoFontSize();
					}
					else{
						fontSize = ((TextItem)tapeItem).getFontSize();
					}
					isBold = ((TextItem)tapeItem).getIsBold();
					isItalic = ((TextItem)tapeItem).getIsItalic();

					// 回転が90度または270度の場合
					if(((TextItem)tapeItem).getRotateDegree()==90||((TextItem)tapeItem).getRotateDegree()==270){
						onoffBtnAutoFit.setEnabled(false);
					}
					else {
						if (mSavedAutoFit == null) {
							((TextItem)tapeItem).setAutoFitMode(tape.getIsTapeAuto() ? false : ((TextItem)tapeItem).isAutoFitMode());
							onoffBtnAutoFit.setStateOn(((TextItem) tapeItem).isAutoFitMode());
							onoffBtnAutoFit.setEnabled(!tape.getIsTapeAuto());
						}
					}
				}
			}

			// The target is resolved again only to work out the rotated flag, and to restore a
			// saved auto-fit state on unrotated items.
			TextItem tapeTextItem;
			// レイアウト種別で対象のアイテムを決める
			if(tape.getLayoutType() == 0)
			{
				tapeTextItem = (TextItem)tape.getTapeItemWithID("CTID-1");
			}
			else
			{
				TapeItem tapeItemCheck = tape.getTapeItemWithID(tape.getSelectedItemID(), tape.getTopFrameItem().getChildItem());
				if(tapeItemCheck instanceof TextItem)
					tapeTextItem = (TextItem)tapeItemCheck;
				else
					tapeTextItem = null;
			}

			if(tapeTextItem != null && (tapeTextItem.getRotateDegree()==90||tapeTextItem.getRotateDegree()==270)){
					onoffBtnAutoFit.setEnabled(false);
					rotated = true;
			}
			else {
				if (mSavedAutoFit != null) {
					onoffBtnAutoFit.setStateOn(mSavedAutoFit);
				}
			}
			// Cleared so a saved auto-fit state is applied at most once.
			mSavedAutoFit = null;
		}
		// 画面の回転時
		else{
			isRotation = true;
			// The keys match those written in onSaveInstanceState.
			id = savedInstanceState.getInt("ID");
			fontSelectedIndex = savedInstanceState.getInt("FONT");
			fontSize = savedInstanceState.getInt("FONT_SIZE");
			isBold = savedInstanceState.getBoolean("BOLD");
			isItalic = savedInstanceState.getBoolean("ITALIC");
		}

		// Choices made earlier in this dialog instance override both the item and the bundle.
		if (mSavedFontSelectedIndex >= 0) {
			fontSelectedIndex = mSavedFontSelectedIndex;
		}
		if (mSavedFontSize > 0) {
			fontSize = mSavedFontSize;
		}

		// Must follow the overrides above so the seekbar shows the final size code.
		changeSeekBarState();

		onoffBtnBold.setStateOn(isBold);
		onoffBtnItalic.setStateOn(isItalic);

		// テープがオートの場合はオートフィットを無効にする
		TapeManager tm = TapeManager.getInstance();
		Tape tape = tm.getCurrentTape();
		// This runs last, so it sets the final enabled state of the auto-fit button: disabled
		// whenever the tape is auto or the item is rotated 90 or 270 degrees.
		onoffBtnAutoFit.setEnabled((tape.getIsTapeAuto() || rotated)?false:true);

	}

	/**
	 * 画面表示のインスタンスに対するコールバック呼び出し設定
	 * @param callback
	 * @param id
	 */
	public void setDialogCallback(DialogCallback callback ,int id){
		// The id is passed back unchanged in onDialogOK.
		this.callback = callback;
		this.id = id;
	}

	/**
	 * 状態の保存
	 */
	@SuppressLint("UseValueOf")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ID", id);
		outState.putInt("FONT", fontSelectedIndex);
		outState.putInt("FONT_SIZE", fontSize);
		outState.putBoolean("BOLD", onoffBtnBold.isStateOn());
		outState.putBoolean("ITALIC", onoffBtnItalic.isStateOn());
		// Wrapped as an object so null can still mean nothing is saved. isRotation then makes OK
		// fetch its callback from AppData.
		mSavedAutoFit = new Boolean(onoffBtnAutoFit.isStateOn());
		isRotation = true;
	}

	@Override
	public void onOnClick(int id, Object Param) {
		// Turning auto-fit on resets the size to code 3, which is position 5. The id parameter is
		// ignored.
		fontSize = 3;
		changeSeekBarState();
	}

	@Override
	public void onOffClick(int id, Object Param) {
		// Turning auto-fit off resets the size the same way, to code 3 and position 5.
		fontSize = 3;
		changeSeekBarState();
	};

	/**
	 * フォント選択 フォント表示用アダプタ
	 *
	 */
	public class CustomSpinnerAdapter extends ArrayAdapter<String> {

	    private Context mContext;
	    private ArrayList<String> mFontName;
	    private ArrayList<String> mFontPath;

	    private int defaultPosition;

	    public CustomSpinnerAdapter(Context context, ArrayList<String> fontNames, ArrayList<String> fontPaths)
	    {
	    	super(context, 0, fontNames);
	    	this.mContext = context;
            this.mFontName = fontNames;
            this.mFontPath = fontPaths;
	    }

        public int getDefaultPosition() {
            return defaultPosition;
        }

        public void setDefaultPostion(int defaultPosition) {
            this.defaultPosition = defaultPosition;
        }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        return getCustom(position, convertView, parent);
	    }


	    /**
	     * A new row is inflated on every call and convertView is ignored. A typeface is created
	     * from the row's font file each time, so every name is drawn in its own font.
	     */
	    public View getCustom(int position, View convertView, ViewGroup parent) {
	           // スピナー用のレイアウトファイルからViewを作成
	    	   LayoutInflater inflater = LayoutInflater.from(mContext);
	    	   View row = inflater.inflate(R.layout.spinner_item, parent, false);

			   // 表示項目（TextView）を設定するtvの作成
	           TextView label = (TextView) row.findViewById(R.id.textView1);

	           Typeface tf = FontManager.createTypefaceFromFile(mFontPath.get(position));
	           label.setTypeface(tf);
	           label.setText(mFontName.get(position));

	           return row;
	       }

	    @Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    	return getCustomView(position, convertView, parent);
	    }

	    public View getCustomView(int position, View convertView, ViewGroup parent) {
	    	LayoutInflater inflater = LayoutInflater.from(mContext);
	    	View row = inflater.inflate(R.layout.spinner_dropdown_item, parent, false);

	    	// The dropdown layout's root view must itself be a CheckedTextView, or this cast
	    	// fails.
	    	CheckedTextView label = (CheckedTextView) row;

	    	Typeface tf = FontManager.createTypefaceFromFile(mFontPath.get(position));
	        label.setTypeface(tf);
	        label.setText(mFontName.get(position));

	        return row;
	    }
	}

	/**
	 * フォント選択肢 部品
	 *
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter{
		private String[] children;
		private LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private int selectedIndex;

		public MyExpandableListAdapter(int selectedIndex) {
			this.selectedIndex = selectedIndex;
			this.setChildText();
		}

		private void setChildText() {
			// The adapter shares the dialog's fontName array object.
			this.children = FontSettingDialog.this.fontName;
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

		public void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return children[childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// A final copy so the click listener can capture the row's position.
			final int childPos = childPosition;

			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.expand_child_contacts_setting, null);
			}

			TextView tv = (TextView) convertView.findViewById(R.id.tv_child);
			tv.setText(this.children[childPosition]);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

			RadioButton rdo = (RadioButton) convertView.findViewById(R.id.rdo_child);
			// Only the row at selectedIndex is checked. A click updates both the adapter's index
			// and the dialog's fontSelectedIndex, then notifyDataSetChanged redraws the rows,
			// clearing the other radios and updating the group header.
			rdo.setChecked(selectedIndex == childPosition);

			rdo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					RadioButton rdo = (RadioButton)v;
					selectedIndex = childPos;
					fontSelectedIndex = childPos;
					notifyDataSetChanged();
				}
			});

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return this.children.length;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// The single group header shows the selected font's name, so selectedIndex must lie
			// from 0 to 4.
			return this.children[selectedIndex];
		}

		@Override
		public int getGroupCount() {
			// One group whose children are all the fonts.
			return 1;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.expand_group_font_setting, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
			tv.setText(getGroup(groupPosition).toString());

			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)tv.getLayoutParams();
			// Right-aligns the selected name inside the group row.
			param.gravity = Gravity.RIGHT;
			tv.setLayoutParams(param);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions in a fixed array, so they do not change.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}


	}
}
