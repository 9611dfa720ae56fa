/*
 * Callbacks that report how a network call ended: success, timeout or error.
 */
package com.epson.ilabel.net;

public interface INetResult {
    public void onSuccess();
    public void onTimeout();
    public void onError();
}
