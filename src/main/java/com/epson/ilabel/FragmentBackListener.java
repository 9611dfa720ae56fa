package com.epson.ilabel;

/**
 * フラグメントの戻るイベントリスナー
 */
public interface FragmentBackListener {
    /**
     * 戻るイベント処理
     */
    boolean onBackPressed();
}
