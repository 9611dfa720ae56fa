/*
 * Plays a help slideshow in a dialog: a sequence of PNG frames from the app's assets, each shown
 * with two localized caption strings. onCreateDialog loads the frame list from a plist in the Help
 * asset folder and shows the first frame. startAnimation draws the frame at currentIndex, advances
 * the index and arms a one-shot Timer; that timer posts the next startAnimation call back to the
 * main thread after the frame's interval in seconds. Tapping the image skips straight to the next
 * frame, and once the index runs past the list the dialog dismisses itself. onStop cancels the
 * timer and any queued posts, and onResume resumes from the current index only after a stop.
 */
package com.epson.ilabel.handwrite;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.epson.ilabel.R;
import com.epson.ilabel.common.DialogCallback;
import com.epson.ilabel.common.PlistParser;
import com.epson.ilabel.common.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HandWriteAnimationDialog extends DialogFragment {
    /**
     * Asset folder root: the plist sits directly inside it, and the frame images sit one level
     * deeper, under a language subfolder.
     */
    private final String FOLDER_NAME = "Help";
    private final String PLIST_FILE_NAME = "HelpAnimation.plist";
    private final String IMAGE_FILE_NAME_KEY = "kAnimationImage";
    private final String INTERVAL_KEY = "kAnimationInterval";
    /**
     * Caps passed to Utils.getFontSize when fitting the title text and the close-button label into
     * their views.
     */
    private static final int TITLE_MAX_SIZE = 20;
    private static final int CONTROL_MAX_SIZE = 16;
    private final int MAX_WIDTH = 320;
    /**
     * Threshold in dp for the display's shorter side, compared in setDisplayStyle against the
     * density-scaled screen size.
     */
    private final int MAX_HEIGHT = 479;
    private ImageView animationView = null;
    private TextView textView1 = null;
    private TextView textView2 = null;
    private Button closeButton = null;
    private List<Map<String, Object>> animationInfoList;
    /**
     * Index of the next frame to show. It grows by one after each frame that decodes and is never
     * reset here, so a resume after onStop continues where playback left off.
     */
    private int currentIndex = 0;
    private AssetManager  assetManager = null;
    private Timer changeViewTimer = null;
    /**
     * Bound to the main looper so work started on the Timer's background thread can hand frame
     * changes back to the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Seconds to show the current frame, read from the plist entry; it falls back to 1 when the
     * entry has no interval.
     */
    private Integer interval = null;
    /**
     * Row i holds the title key and gesture key for frame i, resolved through
     * Utils.localizableString. It is indexed by the same currentIndex used for animationInfoList,
     * so its 18 rows must follow the plist's frame order.
     */
    private String[][] KeyTable = new String[][]
            {
                    {"Title_Handwrite", "Drag"},
                    {"Title_Handwrite", "Drag"},
                    {"Title_Handwrite", "Drag"},
                    {"Title_Scaling", "Pinch_Out"},
                    {"Title_Scaling", "Pinch_Out"},
                    {"Title_Scaling", "Pinch_Out"},
                    {"Title_Scaling", "Pinch_In"},
                    {"Title_Scaling", "Pinch_In"},
                    {"Title_Scaling", "Pinch_In"},
                    {"Title_Scaling", "Pinch_In"},
                    {"Title_Positioning", "Drag_with_two_fingers"},
                    {"Title_Positioning", "Drag_with_two_fingers"},
                    {"Title_Positioning", "Drag_with_two_fingers"},
                    {"Title_Tape_Length", "Hold"},
                    {"Title_Tape_Length", "Hold"},
                    {"Title_Tape_Length", "Drag"},
                    {"Title_Tape_Length", "Drag"},
                    {"Title_Tape_Length", "Drag"}
            };
    private String languageFolderName = null;
    private TextView titleView = null;
    private DialogCallback callback;
    /**
     * Set by onStop. It tells onResume to restart playback and makes startTimer skip scheduling
     * while the dialog is stopped.
     */
    private boolean isBackground = false;
    private int id;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_hand_animation, null);

        // The asset manager also acts as a liveness flag: onDestroyView clears it, and
        // startAnimation returns early while it is null.
        assetManager = getActivity().getApplicationContext().getResources().getAssets();

        //    縦向き制御
        setDisplayStyle();

        // Must run before setClickListener and startAnimation, which both read the view fields it
        // fills.
        getViewMember(view);

        //    クリックイベントの設定
        setClickListener();

        //    画像ファイルの一覧を読み込み
        readAnimationPlist();

        //    アニメーション画像の表示
        startAnimation();

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        // Font sizes are fitted in onShow, once the dialog is shown, using the title's width and
        // height and the button's size.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Paint paint = new Paint();
                int titleViewWidth = titleView.getWidth();
                int titleViewHeight = titleView.getHeight();
                float fontSize = Utils.getFontSize(titleView.getText().toString(), titleViewWidth, titleViewHeight, TITLE_MAX_SIZE, paint);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

                closeButton.setAllCaps(false);
                String closeStr = closeButton.getText().toString();
                // The button's size comes from its layout params, converted with Utils.pxTodx
                // before fitting, and is capped at CONTROL_MAX_SIZE.
                float controlSize = Utils.getFontSize(closeStr, Utils.pxTodx(getActivity(), closeButton.getLayoutParams().width), Utils.pxTodx(getActivity(), closeButton.getLayoutParams().height), CONTROL_MAX_SIZE, paint);
                closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, controlSize);
            }
        });

        // Only blocks closing by a touch outside. The help button in HandWriteFragment also calls
        // setCancelable(false), so the dialog closes only through closeBtnOnClick.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopTimer();
        // With assetManager null, any startAnimation that still runs returns at its first check
        // without touching the views.
        assetManager = null;
        closeButton.setOnClickListener(null);
        animationView.setOnClickListener(null);

        //  設定した縦向き制御の解除
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onStop() {
        super.onStop();
        isBackground = true;
        stopTimer();
        // Drops a startAnimation already posted by a timer that fired just before cancel, so no
        // frame advances while stopped.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only after an onStop. On first show onCreateDialog has already started
        // playback, and another startAnimation call would jump past the first frame at once.
        if (isBackground) {
            isBackground = false;
            //    アニメーション画像の表示
            startAnimation();
        }
    }



    /**
     *    メンバー変数へViewの紐付け
     *
     */
    private void getViewMember(View view) {
        animationView = view.findViewById(R.id.imageView);
        textView1 = view.findViewById(R.id.textView1);
        textView2 = view.findViewById(R.id.textView2);
        closeButton = view.findViewById(R.id.btn_done);
        titleView = view.findViewById(R.id.title);
    }

    /**
     *    縦サイズと幅サイズから縦表示にするか否かを判断し処理する
     */
    private void setDisplayStyle() {
        Context context = getActivity().getApplicationContext();
        // densityDpi / 160 converts dp to px. For example, at 480 dpi the factor is 3, so the
        // threshold becomes 479 × 3 = 1437 px.
        float density = context.getResources().getDisplayMetrics().densityDpi / 160f;
        WindowManager wm = (WindowManager)context
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);
            float disp_width = size.x;
            float disp_height = size.y;

            // 短辺がMAX_HEIGHT(dp)未満の場合は縦向きに固定する
            int minDp = MAX_HEIGHT;

            // Takes the shorter side, so the check gives the same result in either orientation.
            float checkWidth = disp_width > disp_height ? disp_height : disp_width;

            // Example: a 1080 × 1920 px screen at 480 dpi has a shorter side of 1080, below 1437,
            // so the activity is locked to portrait until onDestroyView releases it.
            if(checkWidth < (density * minDp)) {
                // 縦向きに変更
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     *    クリックされた時の処理
     */
    private void setClickListener() {
        if (animationView != null) {
            animationView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    animationViewOnClick();
                }
            });
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeBtnOnClick();
                }
            });
        }
    }

    /**
     *    アニメーション部分クリック時処理
     *
     */
    private void animationViewOnClick()  {
        // タイマー停止
        stopTimer();

        // データの再読み込みと画像の切り替え
        startAnimation();
    }

    /**
     *    閉じるボタン押下時処理
     *
     */
    private void closeBtnOnClick() {
        // タイマー停止
        stopTimer();

        // The timer is cancelled first, so no scheduled frame change is left pending once the
        // dialog is dismissed.
        dismiss();
    }

    /**
     *    plistファイルの読み込み
     */
    private void readAnimationPlist() {
        InputStream is = null;
        Object obj = null;

        try {
            is = getActivity().getAssets().open(FOLDER_NAME + "/" + PLIST_FILE_NAME);
            // The stream comes from the asset root, under Help/HelpAnimation.plist.
            obj = PlistParser.parse(is, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only an array root is accepted. On a read error or any other root type,
        // animationInfoList stays null and startAnimation does nothing.
        if(obj instanceof List<?>) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) obj;
            animationInfoList = list;
        }

        // 言語設定フォルダ取得
        languageFolderName = getFolderName();
    }

    private void startAnimation()
    {
        // Returns quietly when the views are not bound, the dialog has been torn down, or no plist
        // was loaded.
        if( animationView == null || assetManager == null || animationInfoList == null ) {
            return;
        }

        // True when currentIndex is past the last entry. For example, with 18 entries, showing
        // index 17 moves currentIndex to 18, and the next call closes the dialog.
        if(animationInfoList.size() < (currentIndex + 1)) {
            closeBtnOnClick();
            return;
        }

        Map<String, Object> infoMap = animationInfoList.get(currentIndex);

        if(infoMap == null) {
            closeBtnOnClick();
        }

        String imgaeFileName = (String)infoMap.get(IMAGE_FILE_NAME_KEY);

        // The interval is read as an Integer number of seconds.
        interval = (Integer)infoMap.get(INTERVAL_KEY);
        if(interval == null) {
            interval = 1;
        }

        if(imgaeFileName == null) {
            closeBtnOnClick();
        }

        // The plist holds base names only, so the extension is added here.
        imgaeFileName += ".png";

        try {
            // Builds Help/<language>/<name>.png. getFolderName returns en, so this resolves to
            // Help/en/<name>.png.
            String filePath = FOLDER_NAME + "/" + languageFolderName + "/" + imgaeFileName;
            InputStream imageStream = assetManager.open(filePath);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(imageStream);
            } finally {
                // Closed in finally so the stream is released even when decoding throws.
                imageStream.close();
            }
            // A null decode leaves the index and timer untouched, so playback stays on the current
            // frame until the image is tapped, which retries the same index.
            if (bitmap != null) {
                animationView.setImageBitmap(bitmap);
                textView1.setText(Utils.localizableString(KeyTable[currentIndex][0], getActivity().getApplicationContext()));
                textView2.setText(Utils.localizableString(KeyTable[currentIndex][1], getActivity().getApplicationContext()));
                // The index advances only after a frame is shown, so the timer's next call loads
                // the following entry.
                currentIndex++;

                // タイマー設定
                startTimer();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void startTimer() {
        // Keeps at most one pending frame change by cancelling the previous timer first.
        if (changeViewTimer != null) {
            stopTimer();
        }

        if(isBackground) {
            //   backgroundに入った時は、次のタイマー設定処理に伴う画像切り替えをさせない
            return;
        }

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the view update is posted to
                // mHandler for the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startAnimation();
                    }
                });
            }
        };
        // A fresh Timer is needed per frame because a cancelled java.util.Timer cannot schedule
        // again. The false argument makes its thread non-daemon.
        changeViewTimer = new Timer(false);
        // One-shot delay of interval × 1000 ms; for example, an interval of 2 waits 2000 ms. Each
        // shown frame arms the next.
        changeViewTimer.schedule(task, interval * 1000L);
    }

    private void stopTimer() {
        if (changeViewTimer != null) {
            changeViewTimer.cancel();
            // Nulling the field lets startTimer and repeated stopTimer calls treat the timer as
            // absent.
            changeViewTimer = null;
        }
    }

    private String getFolderName() {
        // Always returns en, so frames load from the en subfolder whatever the device language.
        String strFolderName = "en";

        return strFolderName;
    }
}
