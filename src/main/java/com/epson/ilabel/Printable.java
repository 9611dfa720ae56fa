package com.epson.ilabel;

import com.epson.ilabel.printer.PrinterStatus;

/**
 * Implemented by screens that host a Print job. The job calls back into the screen through these
 * methods.
 */
public interface Printable {
	/**
	 * 印刷の準備をします。<br>
	 * <br>
	 * 印刷処理のメインスレッド中で実行されるため、重い処理は不可
	 */
	public void preparePrint();
	/**
	 * プレビューの準備をします。<br>
	 * <br>
	 * 印刷処理のメインスレッド中で実行されるため、重い処理は不可
	 * @return プレビューページ総数
	 */
	public int preparePreview();
	/**
	 * ツールバーのインスタンスを返します。<br>
	 * @return ツールバー
	 */
	public ToolBar getToolBar();
	/**
	 * プリントする対象が存在しているかを返します。<br>
	 * @return true: 存在している、false: 存在していない
	 */
	public boolean existPrintData();
	/**
	 * プリントステータスを取得しました。
	 */
	public void onGetPrinterStatus(PrinterStatus status);
	/**
	 * 終了イベント用
	 */
	public void onPrintEnd();

}
