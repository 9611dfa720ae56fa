/*
 * Holds constants shared across the app: preference keys, version strings, store identifiers, tape
 * width lists, unit conversion factors, timing intervals and printer model names.
 */
package com.epson.ilabel.common;

public class Consts {
    // Preferenceキー
    public static final String PrefKey_DeviceIdentifier    = "DeviceIdentifier";       // デバイスID
    public static final String PrefKey_SelectPrinter       = "SelectPrinter";          // 選択プリンターキー
    public static final String PrefKey_ShowDiscontinuationNoticeDate   = "ShowDiscontinuationNoticeDateTime";   // 廃止通知ダイアログ表示日時
    public static final String PrefKey_SavingFlag          = "SavingFlag";             // 保存フラグ
    public static final String PrefKey_AllowsSendLog          = "AllowsSendLog";          // ログ送信許可フラグ
    public static final String PrefKey_ConfirmLabelEditorDate = "ConfirmLabelEditorModileDateTime";    // LabelEditorMobileに既に存在あるか確認を実施した日付時間
    public static final String PrefKey_ConfirmLabelEditorCheck = "ConfLabelEditorMobileCheckShow"; // LabelEditorMobileに既に存在あるか確認優先キー


    // バージョン・URL
    public static final String CurrentVersion         = "3.0";

    /**
     * Not final, so it stays null until some code assigns it, and that value is then shared by
     * every user of this class.
     */
    public static String PlaceholderText;
    public static final String Version_1_0            = "1.0";
    public static final String EPSON_LABELEDITOR_APP_URL = "https://play.google.com/store/apps/details?id=com.epson.labeleditormobile";
    public static final String EPSON_LABELEDITOR_APP_ID  = "com.epson.labeleditormobile";

    public static final String EPSON_DATACOM_APP_URL = "https://play.google.com/store/apps/details?id=com.epson.printerlabel";
    public static final String EPSON_DATACOM_APP_ID = "com.epson.printerlabel";

    /**
     * Both width lists hold eight comma-separated entries, and the inch list uses fraction and
     * mixed-number notation.
     */
    public static final String TAPE_WIDTH_MM_LIST_All_STR = "4,6,9,12,18,24,36,50";
    public static final String TAPE_WIDTH_INCH_LIST_All_STR = "1/6,1/4,3/8,1/2,3/4,1,1-1/2,2";

    // 定数
    public static final double INCH_TO_MILLI = 25.4;
    /**
     * This is 1/25.4 rounded, so the two factors are not exact inverses: 25.4 multiplied by
     * 0.03937 gives 0.999998.
     */
    public static final double MILLI_TO_INCH = 0.03937;

    // 廃止のお知らせを表示するタイミング
    public static final String DiscontinuationNoticeStartDate = "2024/08/29";
    /**
     * Fourteen days in milliseconds, 1,209,600,000. The first factor is cast to long so the whole
     * product is computed in long arithmetic.
     */
    public static final long IntervalToDiscontinuationNoticeTime = (long)14 * 24 * 60 * 60 * 1000;  // ミリ秒

    public static final int StatusError_OtherUsing_Private = -1000;

    /**
     * Normal polling period of 30,000 ms, while the next constant shortens it to 5,000 ms.
     */
    public static final long StatusUpdateInterval = 30000;    // 30秒間隔
    public static final long StatusUpdateInterval_OtherUsing = 5000;    // 5秒間隔で更新する

    /**
     * Seven days in milliseconds, 604,800,000, computed in long arithmetic like the notice
     * interval above.
     */
    public static final long IntervalToNewAppReleaseTime = (long)7 * 24 * 60 * 60 * 1000;  // ミリ秒

    public static final String EmojiCacheDirName = "Emoji";
    public static final String ANONYMOUS_CATEGORY = "________";

    // 機種名
    public static final String Model_LW_600P        = "LW-600P";
    public static final String Model_LW_OK600P  = "OK600P";
    public static final String Model_LW_1000P       = "LW-1000P";
    public static final String Model_LW_OK1000P = "OK1000P";
    public static final String Model_LW_Z5000       = "LW-Z5000";
    public static final String Model_LW_Z5010   = "LW-Z5010";
    public static final String Model_LW_Z710    = "LW-Z710";
    public static final String Model_LW_PX400   = "LW-PX400";
    public static final String Model_LW_PX800   = "LW-PX800";
    public static final String Model_LW_C410    = "LW-C410";
    public static final String Model_LW_C610    = "LW-C610";
}
