/*
 * Lets the user choose a photo and preview it as a two-tone label image before it is handed back
 * for printing. The image comes from one of three places: the system image picker, a file named by
 * a cloud request, or the image item already on the current tape. It is shrunk, capped to the
 * printer's printable height, rotated if needed, and kept in selectImg, with a copy stored in
 * m_App. DispImage makes a smaller copy that fits the view and renders it in one of three
 * binarization modes. On completion the image, the mode ordinal and the threshold go to m_App, and
 * the activity either returns RESULT_OK or starts MainActivity.
 */
package com.epson.ilabel;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.RemoteException;
import androidx.fragment.app.FragmentManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.epson.ilabel.printer.IPrintService;
import com.epson.ilabel.tape.ImageItem;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeItem;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.utility.LogUtils;
import com.epson.ilabel.utility.TiffHelper;
import com.epson.lwprint.sdk.LWPrintBitmapBinarizer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PhotoSelectActivity extends BaseActivity {

    /**
     * Request codes checked in onActivityResult; both cloud codes take the same load path as the
     * picker, but read the file named by the LOCAL_FILE_PATH extra through openFileInput.
     */
    private static final int REQUEST_GALLARY = 10;
    public static final int REQUEST_DROPBOX = 11;
    public static final int REQUEST_GOOGLE_DRIVE = 12;

    /**
     * The ordinal of each constant is saved in instance state and passed to setBinarizationType,
     * and getButtonType and onRestoreInstanceState map 0, 1 and 2 to these constants in this
     * order, so the order must not change.
     */
    public enum ButtonType
    {
        ThresholdType,
        MarginType,
        ScreenType,
    }

    private boolean fromOnlineService = false; // Cloud連携の選択画像か
    private String localFilePath; // ローカル画像のパス

    private Button thresholdBtn = null;
    private Button marginBtn = null;
    private Button screenBtn = null;
    private TextView seekValueText = null;
    private SeekBar thresholdSeekBar = null;

    /**
     * Starting slider position: taken from the tape item's threshold, set to 128 by binarization,
     * and restored from saved state once the first display has run.
     */
    private int defaultThreshold = 128;

    /**
     * selectImg is the full working image; DispImg is its copy sized to the view; disp_wi and
     * disp_hi are DispImg's size, and a disp_wi of 0 makes DispImage rebuild DispImg.
     */
    private Bitmap selectImg = null;
    private Bitmap DispImg = null;
    private ImageView imageView;
    private int disp_wi;
    private int disp_hi;
    /**
     * Makes the one-time setup in onWindowFocusChanged run only on the first focus; saved across
     * recreation.
     */
    private boolean isFirstDisp = false;
    private boolean isControllVisible = false;
    /**
     * Set when completion starts so DispImage returns at once after DispImg has been recycled;
     * cleared when a new image loads.
     */
    private boolean b_finish;
    private ButtonType selectButtonType = ButtonType.ThresholdType;
    /**
     * Result code sent to the caller when a cloud file can no longer be decoded.
     */
    public static final int UNABLE_TO_LOAD_ERROR = 999;
    private boolean isShowGallary = true;
    private boolean isDestroySkip;
    /**
     * Set when loading runs out of memory; the dialog is shown in onResume, which runs after
     * onActivityResult.
     */
    private boolean isShowDialog = false;

    /**
     * 画面生成時に呼び出されるコールバック関数
     * @param saveInstanceState 以前のインスタンスの状態が渡される
     */
    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // When the app asks for a finish, none of the views are set up, so nothing below may run.
        if(m_App.isRequireFinish()){
            isDestroySkip = true;
            finish();
        }else{
            LogUtils.d(LogUtils.m()+":"+saveInstanceState);
            setTitle(R.string.Binarization);
            setContentView(R.layout.activity_photoselect);
            // Must run before the code below, because getImageDataForTape and
            // setControllVisibility use the buttons, text and slider it looks up.
            setupAllItems();
            imageView = (ImageView)findViewById(R.id.imgview_photo);
            // A photo already held by m_App, such as one stored by onActivityResult before the
            // activity was recreated, is reused, and the picker and tape lookup are skipped.
            selectImg = m_App.getPhotoImage();
            if(selectImg == null){
                Intent intent = getIntent();
                if(intent != null){
                    fromOnlineService = false;
                    // A LOCAL_FILE_PATH extra marks a cloud file; it is not decoded here but by
                    // binarization on the first focus in onWindowFocusChanged.
                    localFilePath = intent.getExtras().getString("LOCAL_FILE_PATH");
                    if (localFilePath != null) {
                        isShowGallary = false; // ギャラリーを表示しない
                        fromOnlineService = true;
                        LogUtils.d(LogUtils.m()+":"+defaultThreshold);
                    }else
                    {
                        isShowGallary = intent.getBooleanExtra("IS_SHOW_GALLARY",true);
                    }
                }
                // Either open the picker and wait for onActivityResult, or take the image already
                // on the tape and show the controls at once.
                if(isShowGallary){
                    callGallary();
                }else{
                    getImageDataForTape();
                    setControllVisibility(View.VISIBLE);
                    isControllVisible = true;
                }
            }
            //  画面回転時には以前の状態を復元
            if(null != saveInstanceState){
                // After recreation the saved flag decides visibility, so the controls stay hidden
                // until an image has actually been loaded.
                isControllVisible = saveInstanceState.getBoolean("CONTROLL_VISIBLE");
            }
            //  コントロールが非表示の場合
            if(!isControllVisible){
                setControllVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * コントロール表示設定
     */
    private void setControllVisibility(int visible){
        // The image and every control are shown or hidden together.
        imageView.setVisibility(visible);
        thresholdBtn.setVisibility(visible);
        marginBtn.setVisibility(visible);
        screenBtn.setVisibility(visible);
        seekValueText.setVisibility(visible);
        thresholdSeekBar.setVisibility(visible);
    }

    @Override
    protected void onResume() {
        // メモリ不足時のダイアログを表示
        super.onResume();
        if(isShowDialog){
            isShowDialog = false;
            FragmentManager fm = getSupportFragmentManager();
            Bundle args = new Bundle();
            args.putString("MESSAGE", getString(R.string.Out_of_memory));
            NormalAlertDialog dialog = new NormalAlertDialog();
            dialog.setArguments(args);
            // Out-of-memory message shown without an OK button.
            dialog.setOkButtonDisplay(false);
            dialog.show(fm, "dialog");
        }
    };

    /**
     * ギャラリー起動
     */
    private void callGallary(){
        // The flag held by m_App prevents a second picker launch while one is already shown, for
        // example after the activity is recreated. It is cleared when the picker returns.
        if(!m_App.getDispGallary()){
            // Clears any stored photo before the picker opens, so that onCreate does not reuse an
            // old image.
            m_App.ClearPhotoSelected();
            m_App.setDispGallary(true);
            Intent intent  = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(intent, REQUEST_GALLARY);
        }
    }

    /**
     * テープに設定された画像データ取得
     */
    private void getImageDataForTape(){
        LogUtils.d(LogUtils.m()+":" );

        int imageType;
        TapeItem tapeItem = null;

        TapeManager tapeManager = TapeManager.getInstance();
        Tape tape = tapeManager.getCurrentTape();

        // Layout type 0 always uses the item with ID CTID-2. Other layouts use the selected child
        // of the top frame, but not for cloud files, so a cloud file in those layouts finds no
        // item here.
        if(tape.getLayoutType()==0){
            //  左右レイアウト
            tapeItem = tape.getTapeItemWithID("CTID-2");
        }
        else if(!fromOnlineService){
            //  上下レイアウト(クラウド連携除く)
            tapeItem = tape.getTapeItemWithID(tape.getSelectedItemID(),tape.getTopFrameItem().getChildItem());
        }

        if (tapeItem != null) {
            // The item found is assumed to be an ImageItem.
            ImageItem imageItem = (ImageItem) tapeItem;
            Bitmap bmp = imageItem.getImage();
            if (bmp != null) {
                selectImg = bmp;
                imageType = imageItem.getType();
                // Copies the item's mode and threshold into the controls. The slider listener is
                // attached only later in onWindowFocusChanged, so setProgress here does not
                // render.
                ButtonType btnType = getButtonType(imageType);
                defaultThreshold = imageItem.getThreshold();
                thresholdSeekBar.setProgress(defaultThreshold);
                seekValueText.setText(String.valueOf(defaultThreshold));
                updateButtonStatus(btnType);
            }
        }
    }

    /**
     * 画像のタイプから待編集用のボタンのタイプを返す
     */
    private ButtonType getButtonType(int imageType){
        // Unknown types fall back to threshold mode; for example, type 5 gives ThresholdType.
        ButtonType buttonType = ButtonType.ThresholdType;
        switch(imageType)
        {
        case 0:
            buttonType = ButtonType.ThresholdType;
            break;
        case 1:
            buttonType = ButtonType.MarginType;
            break;
        case 2:
            buttonType = ButtonType.ScreenType;
            break;
        }
        return buttonType;
    }

    /**
     * デフォルトのボタン設定
     */
    private void updateButtonStatus(ButtonType btnType){
        // Any type other than margin or screen selects threshold mode.
        if(btnType == ButtonType.MarginType){
            updateMarginBtn();
        }else if(btnType == ButtonType.ScreenType){
            updateScreenBtn();
        }else{
            updateThresholdBtn();
        }
    }

    /**
     * 画面項目の初期化
     */
    private void setupAllItems() {
        //  ツールバーボタン設定
        setToolBarButtonItem();
        // Assigns thresholdBtn, marginBtn and screenBtn, which other setup steps and DispImage's
        // callers depend on.
        setMatrixButtonItem();
        //  スライダー設定
        setSliderItem();
    }

    /**
     * ツールバーボタン設定
     */
    private void setToolBarButtonItem(){
        // Both the layout and the button inside it call the same handler, so a tap anywhere on the
        // area works.
        LinearLayout cancelLl = (LinearLayout)findViewById(R.id.ll_photocancel);
        cancelLl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelButtonOnClick();
            }
        });

        Button cancelBtn = (Button)findViewById(R.id.btn_photocancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelButtonOnClick();
            }
        });

        LinearLayout completionLl = (LinearLayout)findViewById(R.id.ll_photoclose);
        completionLl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                completionButtonOnClick();
            }
        });

        Button completionBtn = (Button)findViewById(R.id.btn_photoclose);
        completionBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                completionButtonOnClick();
            }
        });
    }

    /**
     * ボタン設定
     */
    private void setMatrixButtonItem() {

        thresholdBtn = (Button)findViewById(R.id.btn_threshold);
        marginBtn = (Button)findViewById(R.id.btn_margin);
        screenBtn = (Button)findViewById(R.id.btn_screen);

        thresholdBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnThresholdOnClick();
            }
        });

        marginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnMarginOnClick();
            }
        });

        screenBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnScreenOnClick();
            }
        });
    }

    /**
     * スライダーの設定
     */
    private void setSliderItem() {
        seekValueText = (TextView)findViewById(R.id.txt_photoseekvalue);

        thresholdSeekBar = (SeekBar)findViewById(R.id.sb_photoSeek);
        // Limits the slider to 0..255, the threshold range passed to convertByThreshold.
        thresholdSeekBar.setMax(255);
    }

    /**
     * 画像選択後のコールバック
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //  REQUEST_GALLARY又はCloud連携の場合
        if ((requestCode == REQUEST_GALLARY || requestCode == REQUEST_DROPBOX || requestCode == REQUEST_GOOGLE_DRIVE)
        		&& resultCode == RESULT_OK) {
            // Clears the picker flag so the back key can open the picker again.
            m_App.setDispGallary(false);
            setControllVisibility(View.VISIBLE);
            isControllVisible = true;
            // Clearing b_finish lets DispImage render again for the new image.
            b_finish = false;
            try {
                IPrintService service = m_App.getServiceIf();
                int orientation = 0;
                InputStream in = null;
                String localFilePath = null;

                if(requestCode == REQUEST_GALLARY){
                    ContentResolver cr = getContentResolver();
                    // Reads the photo's rotation in degrees from the media store. It is used only
                    // when exactly one row comes back; otherwise it stays 0 and the image is not
                    // rotated.
                    Cursor cursor = cr.query(data.getData(),
                        new String[]{"orientation"}, null, null, null);
                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        orientation = cursor.getInt(0);
                    }
                    cursor.close();
                    in = getContentResolver().openInputStream(data.getData());
                }else{
                    if(data != null){
                        // Cloud results carry a file name that openFileInput resolves inside the
                        // app's private files directory.
                        localFilePath = data.getExtras().getString("LOCAL_FILE_PATH");
                        in = openFileInput(localFilePath);
                    }
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass reads only the width and height, so the size can be checked without
                // loading any pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                in.close();

                //  画像リサイズ
                int ratation  = 1;
                // Images over 1048576 pixels are subsampled. Example: 4000x3000 = 12,000,000
                // pixels, / 1048576 ≈ 11.44, sqrt ≈ 3.38, +1 and truncation give 4.
                if((options.outWidth * options.outHeight) > 1048576) {
                    double out_area = (double)(options.outWidth * options.outHeight) / 1048576;
                    ratation = (int)(Math.sqrt(out_area) + 1.0);
                }

                Bitmap bmp = null;
                //  Imageを取得
                if(requestCode == REQUEST_GALLARY){
                    //  ギャラリーリコード
                    in = getContentResolver().openInputStream(data.getData());
                }else{
                    // A TIFF is decoded by TiffHelper, so the sample size worked out above is not
                    // applied to it.
                    if (TiffHelper.isValidFile(localFilePath)) {
                        // tiffファイルだったら
                        bmp = TiffHelper.decodeFile(this, localFilePath);

                    } else {
                        //  その他リコード
                        in = openFileInput(localFilePath);
                    }
                }

                options.inSampleSize = ratation;
                // Second pass decodes the pixels using the sample size.
                options.inJustDecodeBounds = false;

                // tiffファイルの場合は、bmp取得済み
                if (!TiffHelper.isValidFile(localFilePath)) { // tiffファイルでない場合だけ
                    bmp = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                }

                // Turns the bitmap by the media-store angle, with filtering.
                if (orientation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(orientation);
                    Bitmap bitmap_rot = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    bmp = bitmap_rot;
                }

                int resolution = 360;
                // The service gives the maximum height in pixels at 360 dpi. Example: with a
                // maximum of 512 and a 1000x2000 image, r = 0.256, so the result is 256x512.
                float maxSize = service.GetPrintableSize(7, resolution);

                Bitmap bm;
                if(bmp.getHeight() > maxSize){
                    double r = (double)maxSize / bmp.getHeight();
                    int wi = (int)(bmp.getWidth() * r);
                    int hi = (int)maxSize;
                    bm = Bitmap.createScaledBitmap(bmp, wi, hi, false);
                    // The unscaled bitmap is recycled only when a scaled copy replaced it.
                    bmp.recycle();
                }else{
                    bm = bmp;
                }
                // Zeroing the preview size makes the next DispImage build a new preview from this
                // image.
                disp_hi = 0;
                disp_wi = 0;

                Bitmap.Config config = bm.getConfig();
                // getConfig can return null; ARGB_8888 is used then. Either way the copy is
                // mutable, and the source is recycled after copying.
                if (config == null) {
                    selectImg = bm.copy(Bitmap.Config.ARGB_8888, true);
                } else {
                    selectImg = bm.copy(bm.getConfig(), true);
                }
                bm.recycle();
                // Stored in m_App so that a recreated activity finds the image in onCreate.
                m_App.setPhotoSelected(selectImg);

                LogUtils.d(LogUtils.m()+":"+defaultThreshold+":"+requestCode);
                if(requestCode == REQUEST_GALLARY || requestCode == REQUEST_DROPBOX || requestCode == REQUEST_GOOGLE_DRIVE){
                    // A newly loaded image starts in threshold mode at the current
                    // defaultThreshold.
                    seekValueText.setText(String.valueOf(defaultThreshold));
                    thresholdSeekBar.setProgress(defaultThreshold);
                    selectButtonType = ButtonType.ThresholdType;
                    updateThresholdBtn();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            catch (OutOfMemoryError e) {
                isShowDialog = true;
            }
        }
        else if (requestCode == REQUEST_GALLARY) {
            //  Galleryから戻った場合
            m_App.setDispGallary(false);
            finish();
        }
        else if (requestCode == REQUEST_DROPBOX) {
            finish();
        }
        else if (requestCode == REQUEST_GOOGLE_DRIVE) {
            finish();
        }
    }

    /**
     * Decodes a file from a full path, with FileInputStream rather than openFileInput, through the
     * same pipeline as onActivityResult. Missing-file and I/O errors are rethrown unchecked, and a
     * failed TIFF decode throws NullPointerException, so the caller in onWindowFocusChanged
     * catches all of them and exits with UNABLE_TO_LOAD_ERROR. A RemoteException from the service
     * is only printed.
     */
    private void binarization(String filePath, int orientation) {
        LogUtils.d(LogUtils.m()+":"+defaultThreshold+":"+filePath);
        Bitmap bm;

        IPrintService service = m_App.getServiceIf();
        try
        {
            Bitmap bmp;
            if (TiffHelper.isValidFile(filePath)) {
                // tiffファイルだったら
                bmp = TiffHelper.decodeFile(this, filePath);
                if (bmp == null) {
                    throw new NullPointerException();
                }

            } else {
                FileInputStream in = new FileInputStream(filePath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                in.close();

                //  画像リサイズ
                int ratation  = 1;
                // Same subsampling rule as onActivityResult: over 1048576 pixels, the factor is
                // the truncated square root of the ratio, plus one.
                if((options.outWidth * options.outHeight) > 1048576) {
                    double out_area = (double)(options.outWidth * options.outHeight) / 1048576;
                    ratation = (int)(Math.sqrt(out_area) + 1.0);
                }
                FileInputStream fileIn = new FileInputStream(filePath);
                options.inSampleSize = ratation;
                options.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeStream(fileIn, null, options);

                fileIn.close();
            }

            Bitmap bitmap;

            if (orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(orientation);
                Bitmap bitmap_rot = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                bitmap = bitmap_rot;
            } else {
                bitmap = bmp;
            }

            int resolution = 360;
            float maxSize = service.GetPrintableSize(7, resolution);
            // Caps the height at the printable size, scaling the width by the same ratio.
            if(bitmap.getHeight() > maxSize){
                double r = (double)maxSize / bitmap.getHeight();
                int wi = (int)(bitmap.getWidth() * r);
                int hi = (int)maxSize;
                bm = Bitmap.createScaledBitmap(bitmap, wi, hi, false);
                bitmap.recycle();
            }else{
                bm = bitmap;
            }
            disp_hi = 0;
            disp_wi = 0;

            Bitmap.Config config = bm.getConfig();
            if (config == null) {
                selectImg = bm.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                selectImg = bm.copy(bm.getConfig(), true);
            }
            bm.recycle();
            m_App.setPhotoSelected(selectImg);

            // Unlike the picker path, this always resets the threshold to 128.
            defaultThreshold = 128;
            seekValueText.setText(String.valueOf(defaultThreshold));
            thresholdSeekBar.setProgress(defaultThreshold);
            selectButtonType = ButtonType.ThresholdType;
            updateThresholdBtn();
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Threshold部分表示時の表示項目変更
     */
    private void btnThresholdOnClick(){
        // Acts only when the mode changes, then renders again in the new mode.
        if(selectButtonType != ButtonType.ThresholdType){
            updateThresholdBtn();
            DispImage();
        }
    }
    private void updateThresholdBtn(){
        selectButtonType = ButtonType.ThresholdType;
        // The slider is enabled only in threshold mode, because the other two modes do not read
        // it.
        thresholdSeekBar.setEnabled(true);
        thresholdBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sc_button_l_select));
        marginBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sc_button_m_nomal));
        screenBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sc_button_r_nomal));
    }

    /**
     * Margin部分表示時の表示項目変更
     */
    private void btnMarginOnClick()
    {
        if(selectButtonType != ButtonType.MarginType){
            updateMarginBtn();
            DispImage();
        }
    }
    private void updateMarginBtn(){
        selectButtonType = ButtonType.MarginType;
        // Dither mode ignores the threshold, so the slider is disabled.
        thresholdSeekBar.setEnabled(false);
        thresholdBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sc_button_l_nomal));
        marginBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sc_button_m_select));
        screenBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sc_button_r_nomal));
    }

    /**
     * Screan部表示時の表示項目変更
     */
    private void btnScreenOnClick()
    {
        if(selectButtonType != ButtonType.ScreenType){
            updateScreenBtn();
            DispImage();
        }
    }
    private void updateScreenBtn(){
        selectButtonType = ButtonType.ScreenType;
        // Screen mode ignores the threshold, so the slider is disabled.
        thresholdSeekBar.setEnabled(false);
        thresholdBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sc_button_l_nomal));
        marginBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sc_button_m_nomal));
        screenBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sc_button_r_select));
    }


    /**
     * プログレスバー変更時処理
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener
    = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Every change re-renders, including setProgress calls made after the listener is
            // attached.
            seekValueText.setText(String.valueOf(seekBar.getProgress()));
            DispImage();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs when the window gains focus, after layout, so the view and button sizes that
        // setControlStringSize and DispImage read are available.
        if (hasFocus) {
            //  ボタン表示サイズ調整
            setControlStringSize();
            //選択画像が無かった場合
            if(!isFirstDisp && isShowGallary){
                isFirstDisp = true;
                seekValueText.setText(String.valueOf(defaultThreshold));
                thresholdSeekBar.setProgress(defaultThreshold);
                selectButtonType = ButtonType.ThresholdType;
                updateThresholdBtn();
            }
            //  Cloud連携か
            if(!isFirstDisp && fromOnlineService){
                isFirstDisp = true;
                LogUtils.d(LogUtils.m()+":"+ imageView.getWidth());
                try {
                    // Orientation 0 means the cloud file is never rotated.
                    binarization(localFilePath, 0);
                } catch(Exception e) {
                    //  Cloud連携で昔参照した画像を現在読み込むことができなかった場合は、親画面に戻る。
                    setResult(UNABLE_TO_LOAD_ERROR);
                    finish();
                    return;
                }
                DispImage();
            }
            // The listener is attached only after the setup above, so that setup does not trigger
            // early renders; every focus gain renders again.
            thresholdSeekBar.setOnSeekBarChangeListener(seekBarListener);
            DispImage();
        }
    }

    /**
     * ボタン表示サイズ調整
     */
    private void setControlStringSize() {
        // Each button group gets one shared text size, the smallest of the sizes
        // Utility.getFontSize returns for its labels, so the labels in a group match.
        Paint paint = new Paint();
        float font_size;
        float tmpStrSize;

        int defaultFontSize = 16;
        //  キャンセルボタンとクローズボタン
        Button cancelBtn = (Button)findViewById(R.id.btn_photocancel);
        font_size = Utility.getFontSize(cancelBtn.getText().toString(),
                cancelBtn.getWidth(), cancelBtn.getHeight(), defaultFontSize, paint);
        Button completionBtn = (Button)findViewById(R.id.btn_photoclose);
        //文字列のサイズを計測し、キャンセルと完了の文字小さい方のサイズに合わせる
        tmpStrSize = Utility.getFontSize(completionBtn.getText().toString(),
                completionBtn.getWidth(), completionBtn.getHeight(), defaultFontSize, paint);
        if(font_size > tmpStrSize){
            font_size = tmpStrSize ;
        }
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);
        completionBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);

        //  二値化タイプボタン
        font_size = Utility.getFontSize(
            thresholdBtn.getText().toString(), thresholdBtn.getWidth(), 
            thresholdBtn.getHeight(), defaultFontSize, paint);
        tmpStrSize = Utility.getFontSize(marginBtn.getText().toString(),
            marginBtn.getWidth(), marginBtn.getHeight(), defaultFontSize, paint);
        if (font_size > tmpStrSize) {
            font_size = tmpStrSize;
        }

        tmpStrSize = Utility.getFontSize(screenBtn.getText().toString(),
            screenBtn.getWidth(), screenBtn.getHeight(), defaultFontSize, paint);
        if (font_size > tmpStrSize) {
            font_size = tmpStrSize;
        }
        thresholdBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);
        marginBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);
        screenBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);
    }

    /**
     * 画面表示
     */
    private void DispImage(){
        // Nothing to draw without an image, or after completion has recycled DispImg.
        if (selectImg == null || b_finish) {
            return;
        }
        // The preview is built once per loaded image, with its longer side fitted to the view
        // width. Example with a 400-pixel view: 1000x500 gives r = 0.4 and a 400x200 preview;
        // 500x1000 gives 200x400.
        if(disp_wi == 0){
            int view_w = imageView.getWidth();

            disp_wi = selectImg.getWidth();
            disp_hi = selectImg.getHeight();

            if( disp_wi > disp_hi ){
                double r = (double)view_w / disp_wi;
                disp_hi = (int)(disp_hi*r);
                disp_wi = view_w;
            }
            else{
                double r = (double)view_w / disp_hi;
                disp_wi = (int)(disp_wi*r);
                disp_hi = view_w;
            }

            // When the size already matches, a mutable copy is made instead of a scaled one.
            if(selectImg.getWidth() == disp_wi && selectImg.getHeight() == disp_hi){
                DispImg = selectImg.copy(selectImg.getConfig(),true);
            }else{
                LogUtils.d(LogUtils.m()+":"+disp_wi+":"+disp_hi);
                DispImg = Bitmap.createScaledBitmap(selectImg, disp_wi, disp_hi, false);
            }
        }
        try{
            Bitmap bmp;
            // Each render binarizes the small preview, not selectImg; threshold mode reads the
            // slider position at the moment of the call.
            if(selectButtonType == ButtonType.ThresholdType){
                int threshold = thresholdSeekBar.getProgress();
                bmp = LWPrintBitmapBinarizer.convertByThreshold(DispImg,disp_wi,disp_hi,0xFF000000,threshold);
            }else if(selectButtonType == ButtonType.MarginType){
                bmp = LWPrintBitmapBinarizer.convertByDither(DispImg,disp_wi,disp_hi, 0xFF000000);
            }else{
                bmp = LWPrintBitmapBinarizer.convertByScreen(DispImg,disp_wi,disp_hi, 0xFF000000);
            }
            imageView.setImageBitmap(bmp);
        }catch(OutOfMemoryError e ){
            // メモリエラー
            FragmentManager fm = getSupportFragmentManager();
            Bundle args = new Bundle();
            args.putString("MESSAGE", getString(R.string.Out_of_memory));
            NormalAlertDialog dialog = new NormalAlertDialog();
            dialog.setArguments(args);
            dialog.setOkButtonDisplay(false);
            dialog.show(fm, "dialog");
        }
    }

    /**
     * キャンセルボタン押下時処理
     */
    private void cancelButtonOnClick() {
        // Drops the stored photo and closes without setting a result.
        m_App.ClearPhotoSelected();
        finish();
    }

    /**
     * 完了ボタン押下時処理
     */
    private void completionButtonOnClick() {
        // Set before DispImg is recycled, so that a later render returns early instead of using
        // it.
        b_finish = true;
        if(DispImg!=null){
            DispImg.recycle();
        }
        //  完了ボタンが押された場合
        m_App.ClearPhotoSelected();
        if(selectImg == null){
                finish();
        }else{
            ImageItem imageItem = null;

            //  イメージアイテム取得
            TapeManager tapeManager = TapeManager.getInstance();
            Tape tape = tapeManager.getCurrentTape();

            // Same item lookup as getImageDataForTape, so a cloud file in a non-zero layout gets
            // no item.
            if(tape.getLayoutType()==0){
                //  左右レイアウト
                imageItem = (ImageItem)tape.getTapeItemWithID("CTID-2");
            }
            else if(!fromOnlineService){
                //  上下レイアウト(クラウド連携除く)
                imageItem = (ImageItem)tapeManager.getCurrentTape().getTapeItemWithID(tape.getSelectedItemID(),tape.getTopFrameItem().getChildItem());
            }

            if(imageItem != null){
                // Hands over the full image, the mode ordinal and the slider position; the
                // threshold is stored even in dither and screen modes.
                m_App.setImageBitmap(selectImg);
                m_App.setBinarizationType(selectButtonType.ordinal());
                int threshold = thresholdSeekBar.getProgress();
                m_App.setThreshold(threshold);
                // A cloud file returns through a new MainActivity that carries this class's name
                // and the caller's source and MODE extras; a local image reports RESULT_OK to its
                // caller.
                if(fromOnlineService){
                    LogUtils.d(LogUtils.m()+":"+getIntent().getStringExtra("FROM_ACTIVITY_PHOTOS"));
                    Intent intent = new Intent(PhotoSelectActivity.this, MainActivity.class);
                    intent.putExtra("FROM_ACTIVITY",this.getClass().getSimpleName());
                    intent.putExtra("FROM_ACTIVITY_PHOTOS",getIntent().getStringExtra("FROM_ACTIVITY_PHOTOS"));
                    intent.putExtra("MODE",getIntent().getStringExtra("MODE"));
                    startActivity(intent);
                    finish();
                }else{
                    setResult(RESULT_OK);
                    finish();
                }
            }else{
                // With no matching item, only a cloud file is handed over; for a local image
                // nothing more happens and the screen stays open.
                if(fromOnlineService){
                    m_App.setImageBitmap(selectImg);
                    m_App.setBinarizationType(selectButtonType.ordinal());
                    int threshold = thresholdSeekBar.getProgress();
                    m_App.setThreshold(threshold);
                    LogUtils.d(LogUtils.m()+":"+getIntent().getStringExtra("FROM_ACTIVITY_PHOTOS"));
                    Intent intent = new Intent(PhotoSelectActivity.this, MainActivity.class);
                    intent.putExtra("FROM_ACTIVITY",this.getClass().getSimpleName());
                    intent.putExtra("FROM_ACTIVITY_PHOTOS",getIntent().getStringExtra("FROM_ACTIVITY_PHOTOS"));
                    intent.putExtra("MODE",getIntent().getStringExtra("MODE"));
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * キー押下
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // 戻るキー
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back reopens the picker in picker mode (callGallary ignores the key while the picker
            // is already shown), otherwise it cancels. It returns false without calling super for
            // back.
            if(isShowGallary){
                callGallary();
            }else{
                cancelButtonOnClick();
            }
        }else{
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    // インスタンスの状態保存
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // CONTROLL_VISIBLE is read back in onCreate and the other keys in onRestoreInstanceState.
        outState.putInt("TYPE",selectButtonType.ordinal());
        outState.putInt("THRESHOLD", thresholdSeekBar.getProgress());
        outState.putBoolean("FIRST_DISP", isFirstDisp);
        outState.putBoolean("CONTROLL_VISIBLE",isControllVisible);
        outState.putBoolean("IS_SHOW_GALLARY",isShowGallary);
        outState.putBoolean("fromOnlineService", fromOnlineService);
    }

    /**
     * 画面回転時、インスタンスの状態復元
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Maps the saved ordinal back to a mode, 0 to threshold and 1 to margin, with any other
        // value meaning screen. This runs after onCreate, so the buttons already exist.
        int th = savedInstanceState.getInt("TYPE");
        if(th==0)
        {
            updateThresholdBtn();
        }else if(th == 1){
            updateMarginBtn();
        }else{
            updateScreenBtn();
        }
        isFirstDisp = savedInstanceState.getBoolean("FIRST_DISP");
        // The saved slider value is restored only if the first display had already run; otherwise
        // onWindowFocusChanged sets the controls again.
        if(isFirstDisp){
            defaultThreshold = savedInstanceState.getInt("THRESHOLD");
            seekValueText.setText(String.valueOf(defaultThreshold));
        }
        // Overrides the values onCreate worked out from the intent with the ones saved before
        // recreation.
        isShowGallary = savedInstanceState.getBoolean("IS_SHOW_GALLARY");
        fromOnlineService = savedInstanceState.getBoolean("fromOnlineService");
    }
}
