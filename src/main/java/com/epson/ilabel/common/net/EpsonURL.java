/*
 * Holds the template server endpoints and opens HTTP connections to them with retry. Every URL_W
 * field is built from URL_SCHEME_AND_FQDN when the class loads, and SetStaging or SetCommerical
 * rebuilds them all against the chosen base. getConnection keeps the connection on 200 or 201 and
 * retries on 202, 408, 504 or an exception. postConnection sends form data and retries on the same
 * codes but rethrows IOException. Results go to INetResult through onSuccess or onError.
 */
package com.epson.ilabel.common.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class EpsonURL implements IEpsonWebRequestSpec {
	/**
	 * The commercial base can be replaced by the "ilabel.template.server" system property, read
	 * once at class load.
	 */
	private final static String URL_SCHEME_AND_FQDN_COMMERCIAL =
			System.getProperty("ilabel.template.server", "https://api.printhost.example");
	private final static String URL_SCHEME_AND_FQDN_STAGING =
			"https://stg.api.printhost.example";
	/**
	 * Assigning this directly leaves the URL_W fields unchanged; SetStaging and SetCommerical keep
	 * them all in step.
	 */
	public static String URL_SCHEME_AND_FQDN = URL_SCHEME_AND_FQDN_COMMERCIAL;

	public static String URL_W001 =
			URL_SCHEME_AND_FQDN + "/api/v100/category/num?application=Epson%20iLabel(Android)";
	public static String URL_W002 =
			URL_SCHEME_AND_FQDN + "/api/v100/content/num?application=Epson%20iLabel(Android)";
	public static String URL_W003 =
			URL_SCHEME_AND_FQDN + "/api/v100/category/list?application=Epson%20iLabel(Android)";
	public static String URL_W004 =
			URL_SCHEME_AND_FQDN + "/api/v100/content/list?application=Epson%20iLabel(Android)";
	public static String URL_W006 =
			URL_SCHEME_AND_FQDN + "/api/v100/renew/category?application=Epson%20iLabel(Android)";
	public static String URL_W009 =
			URL_SCHEME_AND_FQDN + "/api/v100/address/content?application=Epson%20iLabel(Android)";

	/**
	 * Unlike the other endpoints this one carries no application query.
	 */
	public static String URL_W011 = URL_SCHEME_AND_FQDN + "/api/v100/printdata";

	public static final void SetStaging() {
		URL_SCHEME_AND_FQDN = URL_SCHEME_AND_FQDN_STAGING;
		URL_W001 = URL_SCHEME_AND_FQDN + "/api/v100/category/num?application=Epson%20iLabel(Android)";
		URL_W002 = URL_SCHEME_AND_FQDN + "/api/v100/content/num?application=Epson%20iLabel(Android)";
		URL_W003 = URL_SCHEME_AND_FQDN + "/api/v100/category/list?application=Epson%20iLabel(Android)";
		URL_W004 = URL_SCHEME_AND_FQDN + "/api/v100/content/list?application=Epson%20iLabel(Android)";
		URL_W006 = URL_SCHEME_AND_FQDN + "/api/v100/renew/category?application=Epson%20iLabel(Android)";
		URL_W009 = URL_SCHEME_AND_FQDN + "/api/v100/address/content?application=Epson%20iLabel(Android)";
		URL_W011 = URL_SCHEME_AND_FQDN + "/api/v100/printdata";
	}

	public static final void SetCommerical() {
		URL_SCHEME_AND_FQDN = URL_SCHEME_AND_FQDN_COMMERCIAL;
		URL_W001 = URL_SCHEME_AND_FQDN + "/api/v100/category/num?application=Epson%20iLabel(Android)";
		URL_W002 = URL_SCHEME_AND_FQDN + "/api/v100/content/num?application=Epson%20iLabel(Android)";
		URL_W003 = URL_SCHEME_AND_FQDN + "/api/v100/category/list?application=Epson%20iLabel(Android)";
		URL_W004 = URL_SCHEME_AND_FQDN + "/api/v100/content/list?application=Epson%20iLabel(Android)";
		URL_W006 = URL_SCHEME_AND_FQDN + "/api/v100/renew/category?application=Epson%20iLabel(Android)";
		URL_W009 = URL_SCHEME_AND_FQDN + "/api/v100/address/content?application=Epson%20iLabel(Android)";
		URL_W011 = URL_SCHEME_AND_FQDN + "/api/v100/printdata";
	}

	/**
	 * After a direct assignment of some other base, both this and IsCommerical return false.
	 */
	public static final boolean IsStaging() {
		return URL_SCHEME_AND_FQDN.equals(URL_SCHEME_AND_FQDN_STAGING);
	}

	public static final boolean IsCommerical() {
		return URL_SCHEME_AND_FQDN.equals(URL_SCHEME_AND_FQDN_COMMERCIAL);
	}

	// 接続タイムアウト(mSec)
	private static final int CONNECTION_TIMEOUT = 18000;

	/**
	 * 通信処理を実行
	 * @param aUrl	通信先
	 * @param result	処理結果の通知先
	 * @return	接続
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public static final HttpURLConnection getEpsonConnection(URL aUrl, INetResult result)
			throws InterruptedException, IOException
	{
		return getConnection(aUrl, result, 3);
	}


	public static final HttpURLConnection getAkamaiConnection(URL aUrl, INetResult result)
			throws InterruptedException, IOException
	{
		// With 0 there is one attempt, and any failure goes straight to onError.
		return getConnection(aUrl, result, 0);
	}


	private static final HttpURLConnection getConnection(URL aURL, INetResult result, int retryMax)
			throws InterruptedException, IOException
	{
		// Each wait is 5000 plus nextInt(1000), so 5000 to 5999 ms.
		final int kRetryDealyMinSec = 5*1000; // ms
		final int kRetryDealyMaxSec = 6*1000; // ms
		int retryDelay = 0;
		int retryAttempts = 0;
		int retryAttemteMax = retryMax;
		HttpURLConnection conn = null;

		while (true) {

			if (retryDelay > 0) {
				// Retry Interval if enabled
				Thread.sleep(retryDelay);
			}
			try {
				// 接続情報を取得
				conn = (HttpURLConnection)aURL.openConnection();


				// 接続タイムアウト設定
				conn.setConnectTimeout(CONNECTION_TIMEOUT);
				conn.setReadTimeout(CONNECTION_TIMEOUT);
				// No request method is set, so the default GET is used; getResponseCode performs
				// the request.
				int resCode = conn.getResponseCode();

				// A negative code means no valid HTTP response; this returns null without calling
				// onError.
				if (resCode < 0) {return null;}

				// client / gateway timeout: retry if enabled.
				if (resCode != HttpURLConnection.HTTP_CLIENT_TIMEOUT &&
						resCode != HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
					// Only codes other than 408 and 504 reach this switch; those two, like any
					// exception caught below, retry with the budget unchanged.
					switch (resCode) {
						case HttpURLConnection.HTTP_OK:   // 200
						case HttpURLConnection.HTTP_CREATED: // 201
							if (result != null) {result.onSuccess();}
							return conn;
						case HttpURLConnection.HTTP_ACCEPTED: // 202 -> retry
							break;
						default:
							// Any other code clears the budget, so the loop ends after this
							// attempt.
							retryAttemteMax = 0;
							break;
					}
				}
			}
			catch (Exception e) {e.printStackTrace();}

			conn.disconnect();
			if (retryAttemteMax >= 1) {
				retryAttempts ++;
				retryDelay = (kRetryDealyMinSec) + (new Random().nextInt(kRetryDealyMaxSec-kRetryDealyMinSec));
				// With retryMax 3 the counter reaches 1 and 2 and loops, then 3 < 3 fails, so
				// there are three attempts in all.
				if (retryAttempts < retryAttemteMax) {continue;}
			}

			if (result != null) {result.onError();} // error called after retry failed.
			return null;
		}
	}

	public static final HttpURLConnection postEpsonConnection(URL aURL, String aParam, INetResult result)
			throws InterruptedException, IOException
	{
		return postConnection(aURL, aParam, result, 3);
	}

	private static final HttpURLConnection postConnection(URL aURL, String aParam, INetResult result, int retryMax)
			throws InterruptedException, IOException
	{
		// Each wait is 1 plus nextInt(5000), so 1 to 5000 ms.
		final int kRetryDealyMinSec = 1; // ms
		final int kRetryDealyMaxSec = 5000; // ms
		int retryDelay = 0;
		int retryAttempts = 0;
		int retryAttemteMax = retryMax;
		do {
			if (retryDelay > 0) {
				// Retry Interval if enabled
				Thread.sleep(retryDelay);
			}

			HttpURLConnection conn = (HttpURLConnection)aURL.openConnection();
			// 書き込み -パラメータ-
			conn.setDoOutput(true);
			// 読み取り -戻り値-
			conn.setDoInput(true);
			// URLの自動転送設定
			conn.setInstanceFollowRedirects(false);
			// キャッシュ設定
			conn.setUseCaches(false);
			/** HTTPメソッドをPOSTに設定 */
			conn.setRequestMethod("POST");
			/** Content-Typeを設定 */
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// タイムアウト設定
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(CONNECTION_TIMEOUT);
			/** Content-Lengthを設定 */
			String tContentLength = "" + Integer.toString(aParam.getBytes().length);
			// Content-Length must be set before the body is written.
			conn.setRequestProperty("Content-Length", tContentLength);

			BufferedWriter pWriter = null;

			try {
			pWriter = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(),"UTF-8"));
			pWriter.write(aParam);
			pWriter.flush();

			// getResponseCode sends the written body and reads the status.
			switch (conn.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:   // 200
					Log.i("IlabelUrlConection", "**** OK ****");
					// On 200 the body is read to the end and closed before success is reported; a
					// 201 returns without reading it.
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					while (br.readLine() != null) {
						// drain the response body
					}
					br.close();
					if (result != null) {result.onSuccess();}
					return conn;

				case HttpURLConnection.HTTP_CREATED: // 201
					Log.i("IlabelUrlConection", "**** Created ****");
					if (result != null) {result.onSuccess();}
					return conn;

				case HttpURLConnection.HTTP_ACCEPTED: // 202
					Log.i("IlabelUrlConection", "**** Accepted -> retry ****");
					break;
				case HttpURLConnection.HTTP_CLIENT_TIMEOUT: // 408
					Log.i("IlabelUrlConection", "**** Client timeout -> retry ****");
					break;
				case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: // 504
					Log.i("IlabelUrlConection", "**** Gateway timeout -> retry ****");
					break;
				default: {
					Log.i("IlabelUrlConection", "**** ResponseCode : " + conn.getResponseCode() + ", retry exceeded. ****");
					retryAttemteMax = 0;
				}
				break;
			}
			} catch (IOException e) {
				// An IOException closes the connection and goes to the caller without onError
				// being called.
				conn.disconnect();
				throw e;
			}
			conn.disconnect();

			// A cleared budget leaves the loop at once, so an unexpected code gives one attempt
			// and then onError.
			if (retryAttemteMax < 1) {break;}
			retryAttempts ++;
			Log.w("IlabelUrlConection", "Failed retry"+retryAttempts+"/"+retryAttemteMax);
			// The delay is set here but used at the top of the next pass.
			retryDelay = (kRetryDealyMinSec) + (new Random().nextInt(kRetryDealyMaxSec));
		} while (retryAttempts < retryAttemteMax);

		if (result != null) {result.onError();}
		Log.i("IlabelUrlConection", "Aborting download of dataset.");
		return null;
	}

	/**
	 * Uses the base current at call time, so it follows SetStaging and SetCommerical.
	 */
	public String getUrl(String aPathAndQuery) {return URL_SCHEME_AND_FQDN+"/"+aPathAndQuery;}
	public String getAccept()                 {return "text/xml;charset=utf-8";}
	/**
	 * This spec gives no Authorization value and no method.
	 */
	public String getAuthorization()          {return null;}
	public String getContentType()            {return "text/xml;charset=utf-8";}
	public HttpMethod getMethod()             {return null;}
}
