/*
 * Extra keys for passing a response string, a message, a request type and a requested category
 * name and ID in intents.
 */
package com.epson.ilabel.form;

/**
 *　Intentで渡すのに使用する定数
 */
public class CommonServiceParameters {
    public static final String RESPONSE_STRING = "WebUpdateServiceResponse";
    public static final String RESPONSE_MESSAGE = "WebUpdateServiceMessage";
    public static final String REQUEST_TYPE = "RequestType";
    public static final String REQUEST_CATEGORY_NAME = "RequestCategoryName";
    public static final String REQUEST_CATEGORY_ID = "RequestCategoryId";
}
