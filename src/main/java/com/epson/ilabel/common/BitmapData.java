/*
 * Wraps a Bitmap as serializable fields: its dimensions, its pixel config and a flat ARGB int
 * array, so the image can be copied out and rebuilt later.
 */
package com.epson.ilabel.common;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Bitmapはシリアライズできないので、ラッパーを作る
 */
public class BitmapData implements Serializable{

    public int[] colors;
    public int width;
    public int height;
    public Bitmap.Config config;

    public BitmapData(Bitmap bitmap){
        setBitmap(bitmap);
    }

    // Bitmapの取得
    public Bitmap getBitmap(){

        // A wrapper built from a null bitmap keeps zero dimensions and null colors, so it gives
        // back null instead of an image.
        if(colors == null || width == 0 || height == 0 ) return null;

        Bitmap.Config format = (config == null) ? Bitmap.Config.ARGB_8888 : config;

        return Bitmap.createBitmap(colors, width, height, format);

    }


    // Bitmap保存
    public void setBitmap(Bitmap bitmap){

        if(bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            config = bitmap.getConfig();
            // One int per pixel in row-major order, so a 100x50 image fills 5000 entries with a
            // stride equal to the width.
            colors = new int[width * height];
            bitmap.getPixels(colors, 0, width, 0, 0, width, height);
        }
    }

}
