/*
 * Lists barcode types for the user to pick and opens the parameter screen for the chosen type. The
 * call_dashboard extra decides what is listed and what a row index means. From the main screen, QR
 * Code heads the list and the other rows are shifted down by one before being sent as the type.
 * From the dashboard, QR Code is left out and the flag is passed on. A flag blocks a second launch
 * until onActivityResult runs.
 */
package com.epson.ilabel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class BarCodeSelectActivity extends BaseActivity {

	/**
	 * Stays null when onCreate finishes early, which is why onDestroy must skip its cleanup in
	 * that case.
	 */
	ListView m_listView;
    //吹き出し表示中フラグ
    boolean isShowBarcode;
    /**
     * Set only on that early finish; onDestroy checks it once and then resets it.
     */
    private boolean isDestroySkip;
    /**
     * True when started from the dashboard; it decides whether QR Code is listed and how a row
     * maps to a type index.
     */
    boolean isDash = false;

    //■ライフサイクル
    //----------------------------------------------------------------------------------------------------
    //バーコード選択画面 : 初期表示
    //----------------------------------------------------------------------------------------------------
    @Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode_select);

        //----------------------------------------
        //iLabelアプリ終了判断
        //----------------------------------------
        //吹き出し表示フラグOFF
        isShowBarcode = false;

        // Leaves at once when the app is shutting down; the list is never built, so onDestroy is
        // told not to touch it.
        if(m_App.isRequireFinish()) {
            isDestroySkip = true;
            finish();

            return;
        }
        //----------------------------------------
        //バーコード種別一覧リスト作成
        //----------------------------------------
		ArrayAdapter<String> adapter = 
			new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
		{
			@Override
			public View getView(
                        final int position,
                        final View convertView,
                        final ViewGroup parent) {
				// Recolors each row; the cast relies on simple_list_item_1 having a TextView as
				// its root.
				TextView view = (TextView)super.getView(position, convertView, parent);
				view.setTextColor(
                        BarCodeSelectActivity.this.getResources().getColor(R.color.text_off_white));
				return view;
			}
		};

        //--------------------------------------------------
		//引数の取得
        //--------------------------------------------------
        Intent intent = this.getIntent();
        // Defaults to false, which means main-screen behaviour, when the extra is absent.
        isDash = intent.getBooleanExtra(getString(R.string.call_dashboard), false);

        //--------------------------------------------------
		//バーコードリスト作成(静的定義)
        //--------------------------------------------------
	    if(!isDash) {
    		//QRCode
    		adapter.add(this.getString(R.string.BarcodeType_QRCode));
	    }
	    //1次元
	    adapter.add(this.getString(R.string.BarcodeType_CODE39));
	    // The order of the one-dimensional entries fixes the type index that is sent: CODE39 is 0
	    // and EAN13 is 7 in either mode, so reordering them changes what the barcode screen
	    // receives.
	    adapter.add(this.getString(R.string.BarcodeType_CODE128));
	    adapter.add(this.getString(R.string.BarcodeType_ITF));
	    adapter.add(this.getString(R.string.BarcodeType_CODABAR));
	    adapter.add(this.getString(R.string.BarcodeType_UPCA));
	    adapter.add(this.getString(R.string.BarcodeType_UPCE));
	    adapter.add(this.getString(R.string.BarcodeType_EAN8));
	    adapter.add(this.getString(R.string.BarcodeType_EAN13));

        //リスト選択コントロール取得
	    m_listView = (ListView)findViewById(R.id.listView);
		m_listView.setAdapter(adapter);

        // イベント設定
        setButtonOnClickListener();
	}

    //----------------------------------------------------------------------------------------------------
    //バーコード選択画面 : 終了処理
    //----------------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		super.onDestroy();

        // True only after an early finish in onCreate, when m_listView was never assigned.
        if (isDestroySkip) {

            isDestroySkip = false;
            return;
        }

		ArrayAdapter adapter = (ArrayAdapter)m_listView.getAdapter();
		// Detaching the adapter and listeners drops the list's references to this activity's
		// anonymous classes.
		m_listView.setAdapter(null);
        m_listView.setOnItemClickListener(null);
        m_listView.setOnItemSelectedListener(null); //OnItemSelectedListnerのremove処理

	}

	//-----------------------------------------------------------------------------------------------
	//・setButtonOnClickListener : AdapterViewイベント登録
	//-----------------------------------------------------------------------------------------------
	private void setButtonOnClickListener() {

        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    final View view, final int position, final long id) {

                clickList(view, position, id);
            }
        });

        m_listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view,
                    final int position, final long id) {

                selectList(view, position, id);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                //処理なし
            }
        });
	}

	//---------------------------------------------------------------------------------------
	//・選択アイテムクリック : パラメータ選択画面起動
	//---------------------------------------------------------------------------------------
	private void clickList(final View view, int position, final long id) {

	    //********************************************************************************
	    //吹き出し表示中フラグ
	    //********************************************************************************
	    if (isShowBarcode) {
	        // Ignores taps while a parameter screen is already being launched or shown, so a quick
	        // double tap opens only one.
	        return;
	    }

        //フラグ：吹き出し表示中に設定
        isShowBarcode = true;

	    //----------------------------------------
		//選択アイテム文字列取得
	    //----------------------------------------
		String itemstr = (String) m_listView.getItemAtPosition(position);

		//----------------------------------------
		//バーコードインテント生成
		//----------------------------------------
		Intent intent;

		// Matching by label instead of by position works in both modes, because QR Code is at row
		// 0 only when it is listed.
		if(itemstr.equals(this.getString(R.string.BarcodeType_QRCode))) {

			//QRコード選択時
			intent = new Intent(this, QRCodeActivity.class);

		} else {

			//その他のバーコード選択時
			intent = new Intent(this, BarCodeActivity.class);

			//引数の加工
            if(!isDash) {
                //メイン画面からの呼び出し時
                //  指定位置は指定値-1
                position--;
            } else {
                //ダッシュボードからの呼び出し時
                intent.putExtra(getString(R.string.call_dashboard), true);
            }
            // For example, CODE128 is row 2 from the main screen and becomes 1, and it is row 1
            // from the dashboard and stays 1, so both modes send the same type index.
            intent.putExtra(getString(R.string.call_barcode_type), position);
		}

        //----------------------------------------
		//バーコードパラメータ選択画面起動
        //----------------------------------------
		startActivityForResult(intent, 0);
	}

	private void selectList(final View itemSelected, final int selectedItemPosition,
                            final long selectedId) {
	}

    //--------------------------------------------------
    //バーコードイメージ挿入後の戻り
    //  フラグ：吹き出し表示中OFF
    //--------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag is cleared on every result, including a cancel, so the list accepts taps again.
        super.onActivityResult(requestCode, resultCode, data);
        //フラグ：吹き出し表示中OFF
        isShowBarcode = false;

        // From the main screen this screen closes after one pick, even a cancelled one, and passes
        // data back only when it is non-null. From the dashboard it stays open for more picks.
        if(!isDash) {
            //--------------------------------------------------
            //　メイン画面からの呼び出し時
            //--------------------------------------------------
            //イメージデータの親画面への伝達
            if (data != null) {
                setResult(RESULT_OK, data);
            }
            //自身の終了
            finish();
        }
    }
}
