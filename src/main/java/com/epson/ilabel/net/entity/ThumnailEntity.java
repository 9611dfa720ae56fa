/*
 * Holds the fname and durl strings of one thumbnail record.
 */
package com.epson.ilabel.net.entity;

public class ThumnailEntity {
    public String fname;
    public String durl;
}
