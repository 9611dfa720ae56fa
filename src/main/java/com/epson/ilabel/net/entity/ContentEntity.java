/*
 * Plain holder for one content item: public string fields, plus a publish flag that defaults to
 * false.
 */
package com.epson.ilabel.net.entity;

public class ContentEntity {
    public String id;
    public String name;
    public String fname;
    public String state;
    public String durl;
    public String sdate;
    public String edate;
    public boolean publish = false;
    public String publishperiod;
    public String fdate;
    public String ftime;
}
