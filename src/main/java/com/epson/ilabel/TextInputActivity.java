/*
 * Lets the user edit the text of one label item and writes it back to the current tape. onCreate
 * fills the field from the PARAM extra, or finishes at once when the app requires it. OK picks the
 * target item by the tape's layout type, stores the text as both text and display text and returns
 * RESULT_OK; Cancel finishes without changes. When the window gains focus, the cancel button's
 * text size is refit and the keyboard is shown.
 */
package com.epson.ilabel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeItem;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.tape.TextItem;

public class TextInputActivity extends BaseActivity {

	public static final String PARAM = "TextInputActivity.Param";
	EditText etText;
	private TapeManager tapeManager;
	private boolean isDestroySkip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When isRequireFinish is set no layout is loaded and etText stays null, so the view code
		// below never runs.
		if( m_App.isRequireFinish() ){
			isDestroySkip = true;
			finish();
		}
		else{
			tapeManager = TapeManager.getInstance();

			// 表示を更新
			setContentView(R.layout.activity_textinput);

			etText = (EditText)findViewById(R.id.et_text);
			// A missing PARAM extra gives null, which the EditText shows as empty text.
			String text = getIntent().getStringExtra(PARAM);
			etText.setText(text);
			setButtonOnClickListener();

			// Focusing the field here lets onWindowFocusChanged see etText as the focused view and
			// open the keyboard.
			etText.requestFocus();

		}
	}


	/**
	 * A button's width and height are zero until layout, so this runs from onWindowFocusChanged;
	 * the size from Utility.getFontSize is applied in pixels.
	 */
	private void setControlStringSize(){

		Paint paint = new Paint();

		Button btnCancel = (Button)findViewById(R.id.btn_cancel);
		float stringSize = Utility.getFontSize(btnCancel.getText().toString(), btnCancel.getWidth(), btnCancel.getHeight(), 16, paint);
		btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, stringSize);
	}


	private void setButtonOnClickListener() {
		Button btn = (Button)findViewById(R.id.btn_cancel);

		btn.setOnClickListener(new View.OnClickListener() {
		 	@Override
			public void onClick(View v) {
					btnCancelOnClick();
			}
		});

		btn = (Button)findViewById(R.id.btn_ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnOkOnClick();
			}
		});
	}


	private void btnCancelOnClick() {

		// 変更せずに終了

		finish();
	}


	private void btnOkOnClick() {
		// 文字列を設定
		String str = etText.getText().toString();

		Tape tape = tapeManager.getCurrentTape();
        TapeItem tapeItem;

        // Layout type 1 edits the selected item, searched among the top frame's children, and
        // flags a font-size recalculation only when the text changed; other layouts always edit
        // the item with ID CTID-1.
        if(1 == tape.getLayoutType()){

        	//現在選択しているTapeItem取得
    		tapeItem = tape.getTapeItemWithID(tape.getSelectedItemID(), tape.getTopFrameItem().getChildItem());

			//前回入力されたtextと比べて、もし変異があるであれば、recalcさせる
			if(!str.equals(((TextItem)tapeItem).getText())){
				((TextItem)tapeItem).setRecalcFontSize(true);
			}

        }
        else{
		// Tapeの先頭TapeItem取得
        	tapeItem = tape.getTapeItemWithID("CTID-1");
        }

        // An item that is not a TextItem is left unchanged, yet the activity still returns
        // RESULT_OK.
        if(tapeItem instanceof TextItem){
        	((TextItem)tapeItem).setText(str);
			((TextItem)tapeItem).setDisplayText(str);
        }



		// 戻る
		Intent intent = new Intent();
		// The result carries no data; the text is already stored on the tape item.
		setResult(RESULT_OK, intent);
		finish();
	}

	// テキスト入力時に自動でキーボードを呼び出す
	private final Runnable showKeyBoardDelay = new Runnable() {
		@Override
		public void run() {
			InputMethodManager in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			in.showSoftInput(etText, 0);
		}
	};


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus) {
        	setControlStringSize();

        	// The keyboard is requested 10 ms later through the Handler, and only when the text
        	// field holds focus.
        	if(etText == getCurrentFocus()) {
                Handler handler = new Handler();
                handler.postDelayed(showKeyBoardDelay, 10);
            }
        }
    }

}
