/*
 * Shows an editable text field whose contents are turned into a live QR preview bitmap, and
 * supplies a tape renderer that prints the same text as a UTF-8 QR code. Callers configure the
 * fragment through setters that write into its argument bundle; onCreateView and setDisplay read
 * those values, bind the views and attach a watcher so every edit regenerates the preview through
 * updateQRCode, which waits for layout when the image view has no width yet. mOriginalText holds
 * the last text that produced a code (or empty after clearing) and is used to roll the field back
 * when generation fails and to redraw after a configuration change. Results go to the fragment
 * returned by getCallbackTarget: the edited text when Done is pressed and the column chosen in the
 * CSV picker dialog, while the contacts screen is stacked on top and returns a vCard string
 * through the listener callbacks.
 */
package com.epson.ilabel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.epson.ilabel.common.AlertDialogFragment;
import com.epson.ilabel.common.NumberOfLabelDialog;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.BarcodeRenderer;
import com.epson.ilabel.draw.renderer.content.QRCodeRenderer;
import com.epson.lwprint.sdk.LWPrintQRCode;

import java.io.UnsupportedEncodingException;

/**
 * Acts as callback target for both the contacts screen (cancel, select, focus callbacks) and the
 * number-picker dialog used for CSV column choice.
 */
public class QRCodeFragment extends ContentPrintFragment
	implements ContactsFragment.CancelVCardInfoListener
	, ContactsFragment.SelectVCardInfoListener
	, ContactsFragment.notFocusableQRCodeListener
	, NumberOfLabelDialog.Callback {

    ImageView imageViewQRCode = null;
    Button buttonContacts = null;
    Button buttonErase = null;
    EditText editTextQRCode;

    /**
     * Last text that rendered successfully, or empty after the field is cleared; null until
     * onCreateView finds a text argument.
     */
    protected String mOriginalText;

    /**
     * True for 500 ms after the contacts screen is added, so repeated taps in that window add
     * nothing.
     */
    private boolean mSuppressesFragmentTransaction;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 16;
    static boolean fostkeybordFlg = true;
    /**
     * Bound to the main looper so the delayed reset of mSuppressesFragmentTransaction runs on the
     * same thread as the click handlers that read it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    int mEditTextFlg=0;

    //==========================CSVデータ対応===========================
    private LinearLayout mSelectColumn;    //ＣＳＶデータ選択ボタンのレイアウト
    /**
     * Overwritten from the arguments in setDisplay only when a nonzero maximum column was set;
     * otherwise it stays at this initial value.
     */
    private int mCurrentColumn = 1;        //1以上（選択されていなければ-1）ＱＲ生成用
    /**
     * Zero means no CSV data: setDisplay then hides the column selector.
     */
    private int mMaxColumn;
    private String mColumnsText;           //ＱＲ生成用

    //引数設定・取得用キー
    private static final String CsvColumnTextKey   = "COLUMNS_TEXT";
    private static final String CsvCurrentColmnKey = "CURRENT_COLUMN";
    private static final String CsvMaxColumnKey    = "MAX_COLUMN";
    //============================================

    // QRCode文字列の変更を呼び出し元に通知するためのinterface
    public interface ChangeQRCodeTextListener {
        public void onChangeQRCodeText(String qrCodetext);
    }

    // SelectColumn用リスナー
    public interface SelectColumnQRCodeListener {
        public void onQrCodeSelectColumn(int selectColumn, int currentColumn);
    }

    // コンストラクタ
    public QRCodeFragment() {
        // An empty bundle is attached at construction so every setter below can write into
        // getArguments() without a null check; values must be set before the view is created,
        // since setDisplay reads them there.
        Bundle args = new Bundle();
        setArguments(args);
    }

    /**
     * setQRCodeText
     * @param text QRCodeに設定する文字列
     */
    public void setQRCodeText(String text)
    {
        // Kept in the arguments rather than a field so the text is still there if the system
        // recreates the fragment; it is read back only in onCreateView.
        getArguments().putString("QRCodeText", text);
    }
    private String getQRCodeText()
    {
        return getArguments().getString("QRCodeText");
    }

    //==========================CSVデータ対応 追加===========================
    /**
     * CSVデータ
     * @param text CSV項目文字列のリスト(,で連結された文字列)
     */
    public void setCsvColumnText(String text)
    {
        getArguments().putString(CsvColumnTextKey, text);
    }
    private String getCsvColumnText()
    {
        return getArguments().getString(CsvColumnTextKey);
    }

    public void setCsvMaxColumn(int maxColumn)
    {
        getArguments().putInt(CsvMaxColumnKey, maxColumn);
        // The field is cached here as well, but setDisplay reloads it from the arguments anyway.
        mMaxColumn = maxColumn;
    }
    private int getCsvMaxColumn()
    {
        // Bundle.getInt returns 0 for a missing key, so the CSV selector stays hidden unless
        // setCsvMaxColumn was called with a nonzero value.
        return getArguments().getInt(CsvMaxColumnKey);
    }

    public void setCsvCurrentColumn(int currentColumn)
    {
        getArguments().putInt(CsvCurrentColmnKey, currentColumn);
    }
    private int getCsvCurrentColumn()
    {
        // Also 0 when never set, which is what mCurrentColumn then receives in setDisplay.
        return getArguments().getInt(CsvCurrentColmnKey);
    }
    //============================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        //ＧＵＩの表示設定
        setContentResourceId(R.layout.fragment_qr_code);
        setTitle(getString(R.string.QR_Code));
        setHeaderRightButtonType(HeaderButtonType.Done);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        /* Viewの生成・設定 */
        mEditTextFlg = 0;
        // Only a present argument replaces mOriginalText; with no argument the previous value,
        // possibly null, is kept.
        String qrCodeText = getQRCodeText();
        if (qrCodeText != null) {
            mOriginalText = qrCodeText;
        }

        setDisplay(view);
        // A null or empty mOriginalText takes the empty branch of doUpdateQRCode and just clears
        // the image.
        updateQRCode(mOriginalText);
        imageViewQRCode.invalidate();

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        //EditText内の編集位置を保持
        EditText editQrCode = editTextQRCode;
        // Caret position is captured before the old views are removed, because editTextQRCode is
        // rebound to a new EditText by setDisplay.
        int editPosition = editQrCode.getSelectionEnd();

        //このフラグメントのビューをいったん破壊し新しく作成しなおす
        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh layout is inflated for the new configuration and swapped into the existing root,
        // so the fragment instance and its fields survive while only the views change.
        View viewSelf = inflater.inflate(R.layout.fragment_qr_code, null);
        View view = getView();
        ViewGroup viewGroup = (ViewGroup) view;
        viewGroup.removeAllViews();
        viewGroup.addView(viewSelf);
        initViews(viewGroup);

        // Rebinds every view field and listener to the new views; the field is refilled from
        // mOriginalText, so the preview is redrawn from that same text.
        setDisplay(viewGroup);
        //Viewを再作成してるのでQRCodeのイメージは現在のキャッシュから再作成する
        updateQRCode(mOriginalText);

        //現在のキャレット位置を再作成したEditTextにセット
        editTextQRCode.setSelection(editPosition);

        //プリント/設定ボタン状態更新
        updateToolbarButtonStates();
    }

    @Override
    public void onResume() {
        super.onResume();
        //Fragement表示直後にキーボードを表示
        editTextQRCode.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first so the soft keyboard attaches to the QR text field.
        inputMethodManager.showSoftInput(editTextQRCode, 0);
    }

    @Override
    public void onPause() {
        //キーボードを隠す
        hideKeyboard();
        // Keyboard is hidden while the window token of the field is still valid, before the base
        // pause handling runs.
        super.onPause();
    }

    @Override
    protected void onClickHeaderRightButton(Button button) {
        //QRCode編集文字列を呼び出し元に通知
        notifyChangeQRCodeText(editTextQRCode.getText().toString());

        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editTextQRCode.getWindowToken(), 0);

        super.onClickHeaderRightButton(button);
    }

    /**
     * Hides the keyboard using the text field's window token; used before the contacts screen is
     * shown.
     */
    protected void onClickHide() {
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editTextQRCode.getWindowToken(), 0);
    }

    /**
     * Looks up every view under the given root and reattaches listeners; runs once from
     * onCreateView and again after each configuration change.
     */
    private void setDisplay(View view) {
        imageViewQRCode = (ImageView) view.findViewById(R.id.imageView_qr_code);

        // Tapping the empty background of the root hides the keyboard.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMgr
                        = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
        imageViewQRCode.setEnabled(true);

        buttonContacts = (Button)view.findViewById(R.id.Contact_Title);

        buttonContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContactsFragment();
            }
        });
        buttonContacts.setEnabled(true);

        buttonErase = (Button)view.findViewById(R.id.button_erase);
        buttonErase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text also fires the watcher; with empty text doUpdateQRCode clears
                // the bitmap and resets mOriginalText to "".
                editTextQRCode.setText("");
                editTextQRCode.invalidate();
                updateQRCode("");
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
        buttonErase.setEnabled(true);

        editTextQRCode = (EditText)view.findViewById(R.id.editText_qr_code);
        if (mOriginalText != null) {
            // The text is restored before the watcher is attached, so restoring it triggers no
            // regeneration or toolbar update; callers redraw explicitly.
            editTextQRCode.setText(mOriginalText);
        }


        editTextQRCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field on every keystroke, so each change regenerates the full
                // code and refreshes the toolbar, whose state depends on isContentEmpty.
                String string = editTextQRCode.getText().toString();
                updateQRCode(string);
                updateToolbarButtonStates();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editTextQRCode.setEnabled(true);

        //==================================CSV対応 ADD===========================
        //CSV選択ボタンの表示設定
        mSelectColumn = (LinearLayout)view.findViewById(R.id.layout_qrcode_csv);
        mMaxColumn = getCsvMaxColumn();
        // With CSV data present, the column text and current column are loaded from the arguments
        // along with the maximum.
        if( mMaxColumn != 0 ) {
            mSelectColumn.setVisibility(View.VISIBLE);
            mSelectColumn.setOnClickListener(mSelectCsvClickListener);
            mColumnsText    = getCsvColumnText();
            mCurrentColumn  = getCsvCurrentColumn();
            mMaxColumn      = getCsvMaxColumn();
        } else {
            mSelectColumn.setVisibility(View.GONE);
        }
        //=========================================================================
    }

    private void showContactsFragment()
    {
        //ランタイムパーミッション対応
        //android.permission.READ_CONTACTSがあるか確認、ない場合はパーミッション申請する
        final String ContactsPermission[] = {
                android.Manifest.permission.READ_CONTACTS
        };

        // With READ_CONTACTS already granted the screen opens at once; otherwise it opens from
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getActivity(), ContactsPermission[0])
                == PackageManager.PERMISSION_GRANTED) {
            //連絡先画面を表示する
            showContactsFragmentSub();
        } else {
            //READ_CONTACTS のパーミッションを要求する
            requestPermissions(ContactsPermission, MY_PERMISSIONS_REQUEST_READ_CONTACTS );
        }
    }

    private void showContactsFragmentSub()
    {
        // 二重表示チェック
        ContactsFragment contactsFragment = new ContactsFragment();
        // The tag checked here is the class name, the same tag used when adding the fragment
        // below, so a second contacts screen is not stacked while one exists.
        if ( isDuplicationFragment(contactsFragment.getClass().getName()) ) {
            return;
        }

        // Blocks a second add within 500 ms even before the first transaction has committed and
        // become findable by tag.
        if (mSuppressesFragmentTransaction == false) {
            InputMethodManager inputMethodManager= (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(buttonContacts.getWindowToken(), 0);
            onClickHide();

            //次のFragment表示
            contactsFragment.setContentResourceId(R.layout.fragment_contacts);
            contactsFragment.setSourceIdentifier("QRCodeFragment");

            contactsFragment.setHeaderRightButtonType(HeaderButtonType.Custom);
            mSuppressesFragmentTransaction = true;

            contactsFragment.setTitle(getString(R.string.Contact_Title));

            // 結果の送り返し先を設定
            contactsFragment.setCallbackTargetTag(getTag());

            FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
            // Added rather than replaced, so this fragment and its views stay alive underneath and
            // can receive the vCard callback.
            fragmentTransaction.add(R.id.view_root_container, contactsFragment, contactsFragment.getClass().getName());
            fragmentTransaction.addToBackStack("ContacsBackStack");
            fragmentTransaction.commit();

            // 連打による多重表示を防ぐため一定時間トランザクションを抑止
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSuppressesFragmentTransaction = false;
                }
            }, 500);
        }
    }

    private boolean isDuplicationFragment(String name) {
        FragmentManager fm = getParentFragmentManager();
        // A missing fragment manager is treated as a duplicate, so nothing is shown.
        if (fm == null) {
            return true;
        }
        Fragment existFragment = fm.findFragmentByTag(name);
        boolean ret = (existFragment != null);
        return ret;
    }

    @Override //requestPermissions(.)のコールバック処理部
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // リクエストがキャンセルされると結果の配列は空になります。
                if (grantResults != null && grantResults.length >= 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        showContactsFragmentSub();
                    } else {
                        // 許可されなかった場合も連絡先画面を表示する
                        showContactsFragmentSub();
                    }
                }
            }
        }
    }

    /**
     * Nothing is sent when the callback target is absent or does not implement the listener.
     */
    private void notifyChangeQRCodeText(String string) {
        Fragment targetFragment = getCallbackTarget();
        if (targetFragment instanceof ChangeQRCodeTextListener) {
            ((ChangeQRCodeTextListener) targetFragment).onChangeQRCodeText(string);
        }
    }

    /**
     * Generation needs a pixel width: before the first layout getWidth() is 0, so a one-shot
     * layout listener waits until the width is known, renders, then removes itself; each call made
     * before layout registers its own listener.
     */
    private void updateQRCode(final String text) {
        if (imageViewQRCode.getWidth() > 0) {
            doUpdateQRCode(text);
        } else {
            // レイアウト確定後に幅が決まってから生成する
            imageViewQRCode.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (imageViewQRCode.getWidth() > 0) {
                        doUpdateQRCode(text);
                        imageViewQRCode.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    private void doUpdateQRCode(String text) {
        // Null or empty text clears the image and records the empty state without calling the
        // encoder.
        if (TextUtils.isEmpty(text)) {
            imageViewQRCode.setImageBitmap(null);
            mOriginalText = text;
            return;
        }

        byte[] data = null;
        try {
            // UTF-8 is always supported on Android, so the catch is not expected to run; a null
            // data array would lead to the failure path below.
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Bitmap qrCodeBmp = null;
        if (data != null) {
            // The bitmap is sized to the image view's current width in pixels with low error
            // correction, which allows the most data per code.
            qrCodeBmp = LWPrintQRCode.makeCodePrivate(data, imageViewQRCode.getWidth(), LWPrintQRCode.DataCorrectQuality.Low, false);
        }

        if (qrCodeBmp != null) {
            imageViewQRCode.setImageBitmap(qrCodeBmp);
            // mOriginalText advances only on success, so it always holds text known to encode.
            mOriginalText = text;
        } else {
            // 生成できなかった場合は直前の文字列に戻す
            if (!TextUtils.equals(editTextQRCode.getText().toString(), mOriginalText)) {
                editTextQRCode.setText(mOriginalText);
            }

            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitle(R.string.QR_Error_);                    //エラー
            dialog.setMessage(R.string.QR_Error_Msg_);
            dialog.setPositiveButton(android.R.string.ok);
            dialog.show(getParentFragmentManager(), "");
        }
    }
    /**
     * Clears the bitmap and hides the image view.
     */
    private void QRCodeDisplayClr()
    {
        imageViewQRCode.setImageBitmap(null);
        imageViewQRCode.setVisibility(imageViewQRCode.INVISIBLE);
        imageViewQRCode.invalidate();
    }

    /**
     * Makes the field editable and visible again after the contacts screen; the keyboard is
     * requested whether or not focus is taken.
     */
    private void focusableEditTextQRCode(boolean setFocus)
    {
        editTextQRCode.setFocusable(true);
        editTextQRCode.setFocusableInTouchMode(true);
        editTextQRCode.setEnabled(true);
        mEditTextFlg = 0;

        editTextQRCode.setVisibility(EditText.VISIBLE);
        if( setFocus == true) {
            editTextQRCode.requestFocus();
        }

        InputMethodManager inputMethodManager;
        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editTextQRCode, 0);
    }

    @Override
    public void onCancelVCardInfo() {
        focusableEditTextQRCode(true);
    }

    @Override
    public void onSelectVCardInfo(String string)
    {
        // A null result leaves the field and preview unchanged.
        if( string == null )
        {
            return;
        }

        // setText already fires the watcher; the explicit update below runs only when
        // mOriginalText still differs from the field, for example when the watcher's generation
        // was deferred until layout.
        editTextQRCode.setText(string);
        editTextQRCode.invalidate();
        focusableEditTextQRCode(false);
        if (!TextUtils.equals(mOriginalText, editTextQRCode.getText().toString())) {
            updateQRCode(string);
        }
    }

    @Override
    protected TapeRenderer getContentRenderer() {
        // Builds the printable tape from the current field text, not mOriginalText, with the
        // barcode set to QR mode and UTF-8 encoding; prepare is called last, after all settings
        // are applied.
        TapeRenderer tapeRenderer = TapeRenderer.createSingleLayoutTapeRenderer(getActivity(), getTapeBreadthMM());
        SingleLayoutRenderer frameRenderer = (SingleLayoutRenderer)tapeRenderer.getFrameRenderer().getContentRenderer();
        //ＱＲコードをモードに設定
        frameRenderer.setBarcodeMode(BarcodeRenderer.Mode.QRCode);
        //QRコードを設定する
        frameRenderer.getQRCodeRenderer().setEncodeType(QRCodeRenderer.EncodeType.UTF8);
        frameRenderer.getQRCodeRenderer().setText(editTextQRCode.getText().toString(), true);
        tapeRenderer.prepare();
        return tapeRenderer;
    }

    @Override
    boolean isContentEmpty() {
        // An empty field counts as no content.
        return TextUtils.isEmpty(editTextQRCode.getText().toString());
    }


    //====================   Keyboard  ============================
    private void hideKeyboard()
    {
        // Same as onClickHide; used on pause and before opening the CSV dialog.
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editTextQRCode.getWindowToken(), 0);
    }
    //============================================================


    //============================  CSV対応  ==========================================
    //SelectCsvColumn用リスナー
    private View.OnClickListener mSelectCsvClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {

            // ＣＳＶ選択ボタン押下時の処理
            // キーボード等が出ている場合にはここでしまう
            hideKeyboard();
            //CSVデータ選択Dialog生成
            Bundle args = new Bundle();
            // The picker covers 1 to mMaxColumn; a current column of -1 starts it at 1, so with
            // five columns and none selected the dialog opens at 1.
            args.putBoolean("COLUMN_SEL", true);
            args.putInt("MINVAL", 1);
            args.putInt("MAXVAL", mMaxColumn);
            args.putInt("CURVAL", (mCurrentColumn != -1) ? mCurrentColumn : 1);
            args.putString("TXTDATA", mColumnsText);
            args.putString("TITLE",   getString(R.string.CSV_Data_Select));
            NumberOfLabelDialog d = new NumberOfLabelDialog();
            d.setArguments(args);
            // The dialog finds this fragment by tag and answers through onPickNumberOfLabels.
            d.setCallbackTargetTag(getTag());
            d.show(getParentFragmentManager(), d.getClass().getName());
        }
    };

    //SelectCsvColumn用ダイアログCallBack
    @Override
    public void onPickNumberOfLabels(int labels) {
        // The caller is notified before the back stack is popped.
        notifySelectColumn(labels);

        //ダイアログを閉じる
        FragmentManager fm = getParentFragmentManager();
        fm.popBackStack();
    }

    //選択列を呼び出し元に通知
    private void notifySelectColumn(int selectedIndex) {
        Fragment targetFragment = getCallbackTarget();
        // Passes both the newly picked column and mCurrentColumn, which is not updated here, so
        // the listener sees old and new values together.
        if (targetFragment instanceof SelectColumnQRCodeListener) {
            ((SelectColumnQRCodeListener)targetFragment).onQrCodeSelectColumn(selectedIndex, mCurrentColumn);
        }
    }
    //=================================================================================

    @Override
    public void notFocusableEditTextQRCode(){
    }
}
