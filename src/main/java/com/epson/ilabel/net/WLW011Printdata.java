/*
 * Sends a print-data request body as a POST on a background thread that the constructor starts.
 * The URL comes from getUrl with API_METHOD. The body and callback are passed to
 * postEpsonConnection, and caught exceptions are reported through onError.
 */
package com.epson.ilabel.net;

import com.epson.ilabel.common.net.EpsonURL;
import com.epson.ilabel.common.net.INetResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WLW011Printdata extends EpsonURL {
    /**
     * The path passed to getUrl. It is public and non-final, so a new value changes the URL of
     * later requests.
     */
    public static String API_METHOD= "api/v100/printdata";

    /**
     * Returns at once. Any result reaches the callback on the worker thread, not on the caller's
     * thread.
     */
    public WLW011Printdata(final String reqBody, final INetResult resultCallback) {
        // need to thread off for network access
        new Thread(new Runnable() {
            public void run() {
                try {
                    // POST request

                    String url = getUrl(API_METHOD);


                    HttpURLConnection connection = null;
                    connection = EpsonURL.postEpsonConnection(new URL(url), reqBody, resultCallback);
                    // A null result means there is no connection to close.
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (MalformedURLException e) {
                    // Every failure path prints the trace and calls onError when a callback is
                    // given. Nothing is rethrown from the thread.
                    e.printStackTrace();
                    if (resultCallback != null) {
                        resultCallback.onError();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (resultCallback != null) {
                        resultCallback.onError();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (resultCallback != null) {
                        resultCallback.onError();
                    }
                }
            }
        }).start();
    }

    /**
     * only override
     */
    @Override
    public String getUrl(String string) {
        // Passes the call straight to the superclass.
        return super.getUrl(string);
    }
}
