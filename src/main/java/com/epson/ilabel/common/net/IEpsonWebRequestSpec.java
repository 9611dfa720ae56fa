/*
 * Describes a web request: its URL from a path, headers and method.
 */
package com.epson.ilabel.common.net;

public interface IEpsonWebRequestSpec {
	public String getUrl(String aPathAndQuery);
	public String getAccept();
	public String getAuthorization();
	public String getContentType();
	public HttpMethod getMethod();
}
