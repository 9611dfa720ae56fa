/*
 * Supplies a request's HTTP method, path-based URL, and Accept, Authorization and Content-Type
 * values.
 */
package com.epson.ilabel.net;

public interface IEpsonWebRequestSpec {

    public HttpMethod getMethod();

    public String getUrl(String string);

    public String getAccept();

    public String getAuthorization();

    public String getContentType();
}
