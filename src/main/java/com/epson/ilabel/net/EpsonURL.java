package com.epson.ilabel.net;

import android.util.Log;

import com.epson.ilabel.utility.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Holds the service endpoints and the GET/POST helpers with retry. The URL fields are static, so
 * switching environment changes them for every caller.
 */
public class EpsonURL implements IEpsonWebRequestSpec {
    // Connection timeout in milliseconds.
    private static final int CONNECTION_TIMEOUT = 30 * 600;

    /** 本番 URL. The first half part. */
    private static final String URL_SCHEME_AND_FQDN_COMMERCIAL = "https://api.service.example";
    /** 確認用 URL. The first half part. */
    private static final String URL_SCHEME_AND_FQDN_STAGING = "https://stg.api.service.example";

    /** The first half part currently in use. */
    public static String URL_SCHEME_AND_FQDN = URL_SCHEME_AND_FQDN_COMMERCIAL;

    /** カテゴ リ 総 数の Get */
    public static String URL_W001 = URL_SCHEME_AND_FQDN + "/api/v100/category/num?application=Sample%20App(Android)";
    /** of the コ ン テ ン の総 Get */
    public static String URL_W002 = URL_SCHEME_AND_FQDN + "/api/v100/content/num?application=Sample%20App(Android)";
    /** カテゴ リ ー リ ス Get */
    public static String URL_W003 = URL_SCHEME_AND_FQDN + "/api/v100/category/list?application=Sample%20App(Android)";
    /** の コ ン テ ン tsu リ ス Get */
    public static String URL_W004 = URL_SCHEME_AND_FQDN + "/api/v100/content/list?application=Sample%20App(Android)";
    /** カテゴ リ をDO WNLOAD use W006*/
    public static String URL_W006 = URL_SCHEME_AND_FQDN + "/api/v100/renew/category?application=Sample%20App(Android)";
    /** コ ン テ ン データ の DO WNLOAD W009*/
    public static String URL_W009 = URL_SCHEME_AND_FQDN + "/api/v100/address/content?application=Sample%20App(Android)";
    /** PRINT データ の UP LOAD W011*/
    public static String URL_W011 = URL_SCHEME_AND_FQDN + "/api/v100/printdata";

    /**
     * 確認用の URL
     */
    public static final void SetStaging() {
        // Each URL_W constant was joined with the old base at class load, so each one must be
        // rebuilt here or it keeps the previous host.
        URL_SCHEME_AND_FQDN = URL_SCHEME_AND_FQDN_STAGING;
        /** カテゴ リ 総 数の Get */
        EpsonURL.URL_W001 = EpsonURL.URL_SCHEME_AND_FQDN + "/api/v100/category/num?application=Sample%20App(Android)";
        /** of the コ ン テ ン の総 Get */
        EpsonURL.URL_W002 = EpsonURL.URL_SCHEME_AND_FQDN + "/api/v100/content/num?application=Sample%20App(Android)";
        /** カテゴ リ ー リ ス Get */
        EpsonURL.URL_W003 = EpsonURL.URL_SCHEME_AND_FQDN + "/api/v100/category/list?application=Sample%20App(Android)";
        /** の コ ン テ ン tsu リ ス Get */
        EpsonURL.URL_W004 = EpsonURL.URL_SCHEME_AND_FQDN + "/api/v100/content/list?application=Sample%20App(Android)";
        /** カテゴ リ をDO WNLOAD use W006*/
        EpsonURL.URL_W006 = EpsonURL.URL_SCHEME_AND_FQDN + "/api/v100/renew/category?application=Sample%20App(Android)";
        /** コ ン テ ン データ の DO WNLOAD W009*/
        EpsonURL.URL_W009 = EpsonURL.URL_SCHEME_AND_FQDN + "/api/v100/address/content?application=Sample%20App(Android)";
        /** PRINT データ の UP LOAD W011*/
        EpsonURL.URL_W011 = EpsonURL.URL_SCHEME_AND_FQDN + "/api/v100/printdata";
    }

    /**
     * Commerical URL
     */
    public static final void SetCommerical() {
        // Mirrors SetStaging; every endpoint must be rebuilt to follow the new base.
        URL_SCHEME_AND_FQDN = URL_SCHEME_AND_FQDN_COMMERCIAL;
        /** カテゴ リ 総 数の Get */
        EpsonURL.URL_W001 = EpsonURL.URL_SCHEME_AND_FQDN + "/api/v100/category/num?application=Sample%20App(Android)";
        /** of the コ ン テ ン の総 Get */
        EpsonURL.URL_W002 = EpsonURL.URL_SCHEME_AND_FQDN + "/api/v100/content/num?application=Sample%20App(Android)";
        /** カテゴ リ ー リ ス Get */
        EpsonURL.URL_W003 = EpsonURL.URL_SCHEME_AND_FQDN + "/api/v100/category/list?application=Sample%20App(Android)";
        /** の コ ン テ ン tsu リ ス Get */
        EpsonURL.URL_W004 = EpsonURL.URL_SCHEME_AND_FQDN + "/api/v100/content/list?application=Sample%20App(Android)";
        /** カテゴ リ をDO WNLOAD use W006*/
        EpsonURL.URL_W006 = EpsonURL.URL_SCHEME_AND_FQDN + "/api/v100/renew/category?application=Sample%20App(Android)";
        /** コ ン テ ン データ の DO WNLOAD W009*/
        EpsonURL.URL_W009 = EpsonURL.URL_SCHEME_AND_FQDN + "/api/v100/address/content?application=Sample%20App(Android)";
        /** PRINT データ の UP LOAD W011*/
        EpsonURL.URL_W011 = EpsonURL.URL_SCHEME_AND_FQDN + "/api/v100/printdata";
    }

    /**
     * 現在の URL の確認
     * @return true = 確認用URL
     */
    public static final boolean IsStaging() {
        return(URL_SCHEME_AND_FQDN.equals(URL_SCHEME_AND_FQDN_STAGING));
    }

    /**
     * 現在の URL の確認
     * @return true = 本番用URL
     */
    public static final boolean IsCommerical() {
        return(URL_SCHEME_AND_FQDN.equals(URL_SCHEME_AND_FQDN_COMMERCIAL));
    }

    /**
     *
     * Http connection to Epson.
     *
     * W001 and others are defined as the URL.
     * Retries on status code "202", "408", "504" up to "3" times.
     *
     * @param url
     * @param callback
     * @return HttpURLConnection or null
     */
    public static final HttpURLConnection getEpsonConnection(URL url, INetResult callback)
        throws InterruptedException, IOException {
        // retry 3 means up to three attempts in all, with two pauses between them.
        return getConnection(url, callback, 3);
    }

    /**
     *
     * Http connection to AKAMAI.
     *
     * No retry is done.
     *
     * @param url
     * @param callback
     * @return HttpURLConnection or null
     */
    public static final HttpURLConnection getAkamaiConnection(URL url, INetResult callback)
            throws InterruptedException, IOException {
        // retry 0 breaks after the first attempt, so any non-success status calls onError at once.
        return getConnection(url, callback, 0);
    }

    /**
     * It does Http connection of W001 and others
     *
     * @param url URL which you use
     * @param callback INetResult It is called according to a result.
     * @param retry cnt
     * @return HttpURLConnection or null
     * @throws InterruptedException
     */
    private static final HttpURLConnection getConnection(URL url, INetResult callback, int retry)
            throws InterruptedException, IOException {
        // Retries only on 202, 408 and 504, or after an exception. Returns the open connection on
        // 200 or 201 after onSuccess. Otherwise returns null after onError.
        int retry_counter = 0;
        int delay = 0;
        HttpURLConnection connection = null;
        do {
            if (delay > 0) {
                // Pauses 5000 to 5999 ms before each attempt after the first.
                Thread.sleep(delay);
            }
            try{
                connection = (HttpURLConnection)url.openConnection();
                // 30 * 600 = 18000 ms connect and read timeouts.
                connection.setConnectTimeout( CONNECTION_TIMEOUT );
                connection.setReadTimeout( CONNECTION_TIMEOUT );
                int responseCode = connection.getResponseCode();
                // getResponseCode gives -1 for a reply that is not valid HTTP. This returns null
                // without calling either callback.
                if (responseCode<0){ return null;}
                switch( responseCode ){
                    case HttpURLConnection.HTTP_ACCEPTED:
                        break;
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        break;
                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                        break;
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        if (callback != null) { callback.onSuccess(); }
                        return connection;
                    default:
                        // Any other status ends the loop after this attempt, with no further
                        // retry.
                        retry=0;
                }
            }
            catch (Exception e){
                // The exception is only printed. The attempt then counts as a retry, like 202, 408
                // or 504.
                e.printStackTrace();
            }
            connection.disconnect();
            if ( retry < 1 ) break;
            retry_counter++;
            // The delay is set after the counter check, so the final failed attempt does not
            // sleep.
            delay = new Random().nextInt( 1000 )+5000;
        } while ( retry_counter < retry );

        if (callback != null) { callback.onError(); }
        return null;
    }

    /**
     * Post to EPSON site.
     *
     * @param url
     * @param postData
     * @param callback
     * @return HttpURLConnection instance
     * @throws InterruptedException
     * @throws IOException
     */
    public static final HttpURLConnection postEpsonConnection(URL url, String postData , INetResult callback)
            throws InterruptedException, IOException {
        // Up to three POST attempts in all, with 1 to 5000 ms pauses between them.
        return postConnection(url, postData, callback, 3);
    }

    /**
     *
     * It does Http connection of POST and others. W011 PRINTDATA SUPPORT
     *
     * @param url URL which you use
     * @param postData Data of POST.
     * @param callback INetResult It is called according to a result.
     * @param retry cnt
     * @return HttpURLConnection or null
     * @throws InterruptedException
     */
    private static final HttpURLConnection postConnection(URL url, String postData, INetResult callback, int retry)
            throws InterruptedException, IOException {
        // Unlike getConnection, exceptions from opening or writing are not caught. They reach the
        // caller before any callback runs. postData must not be null.
        int retry_counter = 0;
        int delay = 0;
        LogUtils.d("postConnection()");
        do {
            if (delay > 0) {
                Thread.sleep(delay);
            }
            HttpURLConnection con = null;
            con = (HttpURLConnection) url.openConnection();
            // no auth(W011)
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setInstanceFollowRedirects(false);
            con.setUseCaches(false);
            // W011
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setConnectTimeout(EpsonURL.CONNECTION_TIMEOUT);
            con.setReadTimeout(EpsonURL.CONNECTION_TIMEOUT);
            // The length is set explicitly before getOutputStream, because headers cannot change
            // once output has started.
            con.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes().length));
            int responseCode;
            try {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"));
                writer.write(postData);
                writer.flush();
                // Reading the status here also completes the write.
                responseCode = con.getResponseCode();
            } catch (IOException e) {
                con.disconnect();
                throw e;
            }
            switch( responseCode ){
                case HttpURLConnection.HTTP_ACCEPTED:
                    Log.i("IlabelUrlConection", "**** Accepted -> retry ****");
                    break;
                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    Log.i("IlabelUrlConection", "**** Client timeout -> retry ****");
                    break;
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    Log.i("IlabelUrlConection", "**** Gateway timeout -> retry ****");
                    break;
                // 201 returns without reading the body, so the caller can still read it.
                case HttpURLConnection.HTTP_CREATED:
                    Log.i("IlabelUrlConection", "**** Created ****");
                    if (callback != null) { callback.onSuccess(); }
                    return(con);
                case HttpURLConnection.HTTP_OK:
                    Log.i("IlabelUrlConection", "**** OK ****");
                    // Read through and discard the response body.
                    BufferedReader reader = null;
                    // On 200 the body is read to the end and the stream is closed. The returned
                    // connection has no readable body left.
                    reader =new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String str;
                    for(;;) {
                        str = reader.readLine();
                        if(str==null) break;
                    }
                    reader.close();
                    if (callback != null) { callback.onSuccess(); }
                    return(con);
                default:
                    retry = 0;
                    // getResponseCode is called again only for this log; the first reply is reused
                    // and no new request is sent.
                    Log.i("IlabelUrlConection", "**** ResponseCode : " + con.getResponseCode() + ", retry exceeded. ****");
                    break;
            }
            con.disconnect();
            if ( retry < 1 ) break;
            retry_counter++;
            Log.w("IlabelUrlConection", "Failed retry" + retry_counter + "/" + retry );
            // Only the last pause is random, 1 to 5000 ms, shorter than the GET back-off.
            delay = new Random().nextInt( 5000 ) + 1;
        } while ( retry_counter < retry );

        if (callback != null) { callback.onError(); }
        Log.i("IlabelUrlConection", "Aborting download of dataset.");
        return(null);
    }

    @Override
    public HttpMethod getMethod() {
        // No method is given; callers get null and must choose GET or POST themselves.
        return null;
    }

    @Override
    public String getUrl(String string) {
        // Built from the base in use when called, so it follows SetStaging and SetCommerical.
        return URL_SCHEME_AND_FQDN+"/"+string;
    }

    @Override
    public String getAccept() {
        String accept = "text/xml;charset=utf-8";
        return accept;
    }

    @Override
    public String getAuthorization() {
        // No Authorization header value is supplied.
        return null;
    }

    @Override
    public String getContentType() {
        String contentType= "text/xml;charset=utf-8";
        return contentType;
    }
}
