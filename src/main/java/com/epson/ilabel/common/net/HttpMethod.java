/*
 * Lists the four HTTP methods a request spec can report.
 */
package com.epson.ilabel.common.net;

public enum HttpMethod {
	GET,
	POST,
	PUT,
	DELETE;
}
