/*
 * Builds the WLW011 print-data request. The constructor fills application, version, UUID and
 * device name from WebApiAppendixHelper and stamps pdate and ptime with the current moment;
 * callers fill in language, content, printer, copies, tape sizes and category. getKeyValue then
 * turns every field declared in this class into one name=value string joined by &.
 */
package com.epson.ilabel.net.entity.request;

import android.content.Context;

import com.epson.ilabel.net.entity.BaseEntity;
import com.epson.ilabel.utility.DateTimeUtils;
import com.epson.ilabel.utility.WebApiAppendixHelper;

import java.lang.reflect.Field;
import java.util.Date;

public class WLW011RequestPrintdataEntity extends BaseEntity {
    public String language;
    public String content;
    public String printer;
    public String application;
    public String app_version;
    public String os_version;
    public int copies = 0;
    public int tape_width = 0;
    public int tape_length = 0;
    public String uuid;
    public String device_name;
    public String pdate;
    public String ptime;
    public String category;

    public WLW011RequestPrintdataEntity(Context context) {
        application = WebApiAppendixHelper.getApplication(context);
        app_version = WebApiAppendixHelper.getAppVersion(context);
        os_version = WebApiAppendixHelper.getOSVersion();
        uuid = WebApiAppendixHelper.getUUID(context);
        device_name = WebApiAppendixHelper.getDeviceModelName();
        // 現在日時を保持しておく
        Date date = new Date();
        // pdate and ptime are both taken from the same Date, so the date and the time always
        // describe one instant.
        pdate = DateTimeUtils.getDateString(date); // 印刷日付 初期値:現在日付
        ptime = DateTimeUtils.getTimeString(date); // 印刷時刻 初期値:現在時刻
    }

    public String getKeyValue() {
        StringBuffer result = new StringBuffer();
        try {
            // Reflection reads only the fields declared in this class, not the ones inherited from
            // BaseEntity. Ints print as digits and unset strings print as null, e.g.
            // copies=2&language=null.
            Field[] flds = this.getClass().getDeclaredFields();
            for( Field fld : flds ) {
                // フィールド名=値 を & で連結する
                result.append(fld.getName()).append("=").append(fld.get(this)).append("&");
            }
        } catch (java.lang.IllegalAccessException iacce) {
            iacce.printStackTrace();
        } catch( java.lang.IllegalArgumentException iarge) {
            iarge.printStackTrace();
        }
        // Cuts off the & that was appended after the last pair.
        return result.toString().substring(0, result.toString().length() - 1);
    }
}
