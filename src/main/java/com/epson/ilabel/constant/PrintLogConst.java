/*
 * Holds shared string and integer constants: the local database name and version, the pending
 * table with its query-string and status columns, the queue data kinds, a log file name, an
 * update-flag value and the Bundle keys for a queued item.
 */
package com.epson.ilabel.constant;

/**
 * 印刷系のDB
 *
 */
public class PrintLogConst {
    public static final String DB_NAME = "ilabel.db";
    public static final int DB_VERSION = 1;


    public static final String DB_TABLE_PENDING = "tbl_pending";
    public static final String DB_COLUMN_QUERYSTRING = "querystring";
    public static final String DB_COLUMN_STATUS = "status";
    /**
     * The two values the status column can hold: 0 for a ready row and 1 for a working row.
     */
    public static final int STATUS_READY = 0;
    public static final int STATUS_WORKING = 1;

                              //印刷キューのデータの種類
    public static final String DATA_KIND_CATALOG = "Catalog";
    public static final String DATA_KIND_LAYOUT = "Layout";

    public static final String LOG_FILE_NAME = "pending.log";

    /**
     * アップデートフラグ
     */
    public static final String EXTENTION_UPDATE_FLAG = "UF1";

    //キューに登録するデータのBundle内キー構成
    //カテゴリの名前
    public static final String KEY_CATEGORY_NAME = "categoryName";
    //CATALOGかLAYOUTか
    public static final String KEY_TEPLATE_TYPE = "templateType";
    //テンプレートのファイル名（URI)
    public static final String KEY_TEMPLATE_FILE_NAME = "templateFileName";
    //アップデートフラグ
    public static final String KEY_IS_UPDATE = "isUpdate";

}
