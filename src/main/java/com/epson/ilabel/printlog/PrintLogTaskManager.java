/*
 * Keeps unsent print logs in the SQLite table tbl_pending and uploads them one at a time. Each row
 * holds a query string and a status: 0 for waiting, 1 for being sent. send marks one waiting row
 * as 1 and passes it to WLW011Printdata; on success the row is deleted and send runs again, while
 * an error or timeout resets it to 0 and stops the chain. When no waiting row remains or a send
 * fails, close shuts the database and clears the static isBusy flag that PrintLog checks before
 * starting a drain.
 */
package com.epson.ilabel.printlog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.epson.ilabel.net.INetResult;
import com.epson.ilabel.net.WLW011Printdata;
import com.epson.ilabel.utility.LogUtils;

public class PrintLogTaskManager {
	private Context context;
	private SQLiteDatabase db;
	private PrintLogSQLiteOpenHelper dbHelper;

	/**
	 * Shared by all instances; the caller sets it before send and only close clears it.
	 */
	public static boolean isBusy = false;
	/**
	 * Counts sends across all instances for log messages only.
	 */
	private static int taskIndex = 0;
	
	public PrintLogTaskManager(Context context) {
		this.context = context;
	}

	public void send() {
		final String queryString = selectQueryString();
		if (queryString != null) {
			LogUtils.d("PrintLog Task [ " + queryString + " ] ");
			taskIndex++;
			LogUtils.d("PrintLog Task #" + taskIndex + " start.");
			
			// 実行中ステータスに変更
			update(queryString, 1);
			
			// 送信実行
			new WLW011Printdata(queryString, new INetResult() {

				public void onSuccess() {
					// 完了処理を実行する
					PrintLogTaskManager.this.onFinish(queryString);
				}

				public void onError() {
					// 保留ステータスに戻す
					PrintLogTaskManager.this.update(queryString, 0);
					// 完了処理を実行する
					PrintLogTaskManager.this.onFinish(null);
				}

				public void onTimeout() {
					// 保留ステータスに戻す
					PrintLogTaskManager.this.update(queryString, 0);
					// 完了処理を実行する
					PrintLogTaskManager.this.onFinish(null);
				}
			});
		} else {
			close();
		}

	}

	public void onFinish(final String queryString) {
		LogUtils.d("PrintLog Task #" + taskIndex + " end.");
		// Null means failure: the row was already reset to 0, so the chain stops and the row waits
		// for the next PrintLog to restart sending.
		if(queryString != null){
			LogUtils.d("PrintLog Task success.");
			delete(queryString);
			send();
		}else{
			LogUtils.d("PrintLog Task feiled.");
			close();
		}
	}

	public PrintLogSQLiteOpenHelper getDbHelper() {
		if (dbHelper == null) {
			dbHelper = new PrintLogSQLiteOpenHelper(context);
		}
		return dbHelper;
	}

	/**
	 * Opened lazily on first use and reused until close.
	 */
	public SQLiteDatabase getDB() {
		if (db == null) {
			db = getDbHelper().getWritableDatabase();
		}
		return db;
	}

	public void close() {
		LogUtils.d("PrintLog Task Complete.");
		if (db != null)
			db.close();

		if (dbHelper != null)
			dbHelper.close();

		isBusy = false;
	}

	/**
	 * 保留テーブルの件数を返す
	 * 
	 * @return
	 */
	public long selectCount() {
		StringBuffer sql = null;
		Cursor c = null;

		/*
		 * select処理 テーブル：tbl_pending
		 */
		sql = new StringBuffer();
		sql.append("select count(*) from ").append(
				"tbl_pending").append(";");

		c = getDB().rawQuery(sql.toString(), null);

		long returnValue = 0;
				
		if (c == null) {
			return 0;
		}

		// count(*) always yields exactly one row, so moving to the last row reads that count.
		c.moveToLast();
		returnValue = c.getLong(0);

		// カーソルのクローズ
		c.close();
		
		return returnValue;
	}

	/**
	 * 保留中のクエリ文字列を1件取得する
	 * 
	 * @return
	 */
	public String selectQueryString() {
		StringBuffer sql = null;
		Cursor c = null;

		/*
		 * select処理 テーブル：tbl_pending
		 */
		sql = new StringBuffer();
		sql.append("select ").append("* ").append(" from ").append(
				"tbl_pending");
		sql.append(" where ").append("status")
				.append("=").append(0).append(
						" limit 1;");
		c = getDB().rawQuery(sql.toString(), null);

		if (c == null)
			return null;
		if (c.getCount() <= 0) {
			c.close();
			return null;
		}

		String returnString = null;
		
		c.moveToFirst();
		// Because no order is requested, limit 1 takes whichever waiting row SQLite returns first.
		returnString = c.getString(c.getColumnIndex("querystring"));

		// カーソルのクローズ
		c.close();
		
		return returnString;

	}

	
	/**
	 * Keeps only the limit rows with the highest _id and deletes the rest, e.g. with 150 rows and
	 * limit 100 the 50 lowest _id rows go.
	 */
	private void logLimit(int limit){

		StringBuffer sql = new StringBuffer();
		sql.append("delete from ").append(
				"tbl_pending");
		sql.append(" where ").append("_id")
			.append(" not in (");
		sql.append("select ").append("_id")
			.append(" from ").append("tbl_pending")
			.append(" order by ").append("_id")
			.append(" desc limit " + limit)
			.append(");");
		getDB().execSQL(sql.toString());
	}
	
	/**
	 * テーブルに送信待ちデータを追加する
	 * 
	 * @param queryString
	 */
	public void add(String queryString) {

		// Trimming runs before the insert, so the table can hold 101 rows afterwards.
		this.logLimit(100);
		
		StringBuffer sql = new StringBuffer();
		sql.append("insert into ").append("tbl_pending")
				.append(" ");
		sql.append("('").append("status").append("',");
		sql.append("'").append("querystring").append(
				"')");
		sql.append(" values ");
		sql.append("(").append(0).append(",");
		sql.append("?);");
		// The query string is bound as a parameter, so its contents need no escaping.
		getDB().execSQL(sql.toString(), new Object[] { queryString });

	}

	/**
	 * テーブルにupdateする
	 * 
	 * @param queryString
	 * @param status
	 */
	public void update(String queryString, int status) {

		StringBuffer sql = new StringBuffer();
		sql.append("update ").append("tbl_pending").append(
				" ");
		sql.append(" set ").append("status").append(
				"=").append(status);
		sql.append(" where ");
		sql.append("querystring").append("=")
				.append("?;");

		// Rows are matched by query string, so every row with an identical string changes
		// together; delete matches the same way.
		getDB().execSQL(sql.toString(), new Object[] { queryString });

	}

	public void delete(String queryString) {

		StringBuffer sql = new StringBuffer();
		sql.append("delete from ").append("tbl_pending")
				.append(" where ");
		sql.append("").append("querystring").append(
				"");
		sql.append("=");
		sql.append("?;");
		getDB().execSQL(sql.toString(), new Object[] { queryString });

	}


}
