/*
 * Describes a top frame on the tape: three bitmaps (left, center, right) with the rectangles they
 * occupy, a selected frame ID, and four margins in left, top, right, bottom order, indexed by the
 * FRAME_MARGIN_INDEX constants. Images arrive either as encoded bytes, which BitmapFactory
 * decodes, or as Bitmap objects. They leave either as Bitmaps or as PNG bytes re-encoded by
 * compressImage. clone copies the inherited layout fields, clones each child item and duplicates
 * the margin array. Only when a center image exists does it also copy the three images, their
 * rectangles and the frame ID.
 */
package com.epson.ilabel.tape;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;

/**
 * Top frame item.
 */
public class TopFrameItem extends ContainerFrameItem {

    //============================================================================================================
    // 属性
    //============================================================================================================

    /** business左マージン */
    public static final int FRAME_MARGIN_INDEX_LEFT = 0;
    /** business上マージン */
    public static final int FRAME_MARGIN_INDEX_TOP = 1;
    /** business右マージン */
    public static final int FRAME_MARGIN_INDEX_RIGHT = 2;
    /** business下マージン */
    public static final int FRAME_MARGIN_INDEX_BOTTOM = 3;

    //業務マージン[L,T,R,B]
    private int[] frameSize = new int[4];

    /* 選択フレーム ID */
    private String frameId = null;

    /* 左画像 */
    private Bitmap leftImage = null;
    /* 中央画像 */
    private Bitmap centerImage = null;
    /* 右画像 */
    private Bitmap rightImage = null;
    
    /* 左画像領域位置 */
    private RectF leftRect =  new RectF();
    /* 中央画像領域位置 */
    private RectF centerRect = new RectF();
    /* 右画像領域位置 */
    private RectF rightRect = new RectF();

    //============================================================================================================
    // 外形系
    //============================================================================================================
    /**
     * 左画像バイナリの設定
     * @param imageData 左画像バイナリ
     */
    public void setLeftImageData(byte[] imageData){
        Bitmap bmp = null;
        // imageData must be non-null because its length is read. When decoding fails,
        // BitmapFactory returns null and the earlier left image is kept rather than cleared.
        bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (bmp != null) {
            leftImage = bmp;
        }
    }

    /**
     * 左画像バイナリの取得
     * @return imageData 左画像バイナリ
     */
    public byte[] getLeftImageData() {
        // The bytes are a fresh PNG encoding of the current bitmap, not the bytes given to
        // setLeftImageData, so they can differ from that input; the result is null when no left
        // image is set.
        return compressImage(leftImage);
    }

    /**
     * 中央画像バイナリの設定
     * @param imageData 中央画像バイナリ
     */
    public void setCenterImageData(byte[] imageData){
        Bitmap bmp = null;
        // Same rule as for the left image: bytes that cannot be decoded leave the current center
        // image in place.
        bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (bmp != null) {
            centerImage = bmp;
        }
    }

    /**
     * 中央画像バイナリの取得
     * @return imageData 中央画像バイナリ
     */
    public byte[] getCenterImageData() {
        return compressImage(centerImage);
    }

    /**
     * 右画像バイナリの設定
     * @param imageData 右画像バイナリ
     */
    public void setRightImageData(byte[] imageData){
        Bitmap bmp = null;
        // Same rule again: a failed decode keeps the existing right image.
        bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (bmp != null) {
            rightImage = bmp;
        }
    }

    /**
     * 右画像バイナリの取得
     * @return imageData 右画像バイナリ
     */
    public byte[] getRightImageData() {
        return compressImage(rightImage);
    }

    /**
     * 業務マージンの取得
     * @return frameSize 業務マージン[L,T,R,B]
     */
    public int[] getFrameSize() {
        // Returns the internal array itself, so writes to it change this item's margins;
        // setFrameSize likewise stores the caller's array without copying it.
        return frameSize;
    }

    /**
     * 業務マージンの設定
     * @param frameSize 業務マージン[L,T,R,B]
     */
    public void setFrameSize(int[] frameSize) {
        this.frameSize = frameSize;
    }

    public Bitmap getLeftImage() {
        return leftImage;
    }

    public void setLeftImage(Bitmap leftImage) {
        this.leftImage = leftImage;
    }

    public Bitmap getCenterImage() {
        return centerImage;
    }

    public void setCenterImage(Bitmap centerImage) {
        this.centerImage = centerImage;
    }

    public Bitmap getRightImage() {
        return rightImage;
    }

    public void setRightImage(Bitmap rightImage) {
        this.rightImage = rightImage;
    }

    /**
     * オブジェクトのコピーの生成
     */
    @Override
    public TopFrameItem clone() {
        //基本属性のコピー
        TopFrameItem  newItem = new TopFrameItem();

        newItem.setAlign(align);
        newItem.setBorderType(borderType);
        // Each child is cloned through its own clone override and appended, so the new item gets
        // its own child list.
        for (TapeItem newChildItem : childItem) {
            newItem.setChildItem(newChildItem.clone());
        }
        newItem.setItemID(itemID);
        newItem.setLineStyle(lineStyle);
        newItem.setLineThickness(lineThickness);
        newItem.setPosition(new RectF(position.left, position.top, position.right, position.bottom));
        newItem.setRatio(ratio);

        //親業務コピー（マージン等）
        if (frameSize != null) {
            // frameSize.clone gives a separate array, so margin edits on the copy do not reach the
            // original.
            newItem.setFrameSize(frameSize.clone());
        }
        newItem.setIsHorizontal(isHorizontal);

        //画像データコピー
        if (centerImage != null) {
            // This block runs only when a center image exists; otherwise the clone keeps null
            // images, empty rectangles and a null frame ID. Bitmap.copy with ARGB_4444 and mutable
            // true yields independent, editable bitmaps in that config.
            newItem.setLeftImage(leftImage.copy(Bitmap.Config.ARGB_4444, true));
            newItem.setCenterImage(centerImage.copy(Bitmap.Config.ARGB_4444, true));
            newItem.setRightImage(rightImage.copy(Bitmap.Config.ARGB_4444, true));
            newItem.setLeftRect(new RectF(leftRect.left, leftRect.top, leftRect.right, leftRect.bottom));
            newItem.setCenterRect(new RectF(centerRect.left, centerRect.top, centerRect.right, centerRect.bottom));
            newItem.setRightRect(new RectF(rightRect.left, rightRect.top, rightRect.right, rightRect.bottom));
            newItem.setSelectFrameID(frameId);
        }
        return  newItem;
    }

    public RectF getLeftRect() {
        return leftRect;
    }

    public void setLeftRect(RectF leftRect) {
        this.leftRect = leftRect;
    }

    public RectF getCenterRect() {
        return centerRect;
    }

    public void setCenterRect(RectF centerRect) {
        this.centerRect = centerRect;
    }

    public RectF getRightRect() {
        return rightRect;
    }

    public void setRightRect(RectF rightRect) {
        this.rightRect = rightRect;
    }

    public void setSelectFrameID(String id) {
        frameId = id;
    }

    public String getSelectFrameID() {
        return frameId;
    }

    /**
     * ビットマップをPNG形式のバイト配列に変換する
     * @param image 変換する画像
     * @return PNGデータ（画像がnullの場合はnull）
     */
    private byte[] compressImage(Bitmap image) {
        //ビットマップイメージをByte配列に変換
        byte[] tmpData = null;
        // The stream is created even when image is null, but it is only written to and read when
        // there is a bitmap.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        if (image != null) {
            // PNG is lossless, so Bitmap.compress ignores the quality value 100 for this format.
            image.compress(Bitmap.CompressFormat.PNG ,100 ,outStream);
            tmpData = outStream.toByteArray();
        }
        return  tmpData;
    }
}
