package com.epson.ilabel.net;

/**
 * Request verbs; EpsonURL.getMethod returns none of these, only null.
 */
public enum HttpMethod {
    /** GET */
    GET,
    /** POST */
    POST,
    /** PUT */
    PUT,
    /** DELETE */
    DELETE,
}
