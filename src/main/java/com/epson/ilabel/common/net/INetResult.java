package com.epson.ilabel.common.net;

/**
 * getConnection and postConnection call onSuccess or onError at most once and never onTimeout.
 */
public interface INetResult {
	/**
	 * 送信成功
	 * （コールバック）
	 */
	abstract public void onSuccess();
	/**
	 * 送信失敗
	 * （コールバック）
	 */
	abstract public void onError();
	/**
	 * タイムアウト
	 * （コールバック）
	 */
	abstract public void onTimeout();
}
