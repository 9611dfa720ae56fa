package com.epson.ilabel.tape;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Base for items placed on a tape. The item's extent is the position RectF, and width and height
 * are always derived from its edges.
 */
public class TapeItem implements Cloneable {
    /** CTIDパラメータ：テキスト */
    public final static String ITEM_ID_TEXT         = "CTID-1";
    /** CTIDパラメータ：画像 */
    public final static String ITEM_ID_IMAGE        = "CTID-2";
    /** CTIDパラメータ：2次元バーコード */
    public final static String ITEM_ID_QR_BARCODE   = "CTID-3";
    /** CTIDパラメータ：上枠 */
    public final static String ITEM_ID_TOPFRAME     = "4";

    String itemID = null;
    String borderType = null;
    String lineStyle = null;
    String lineThickness = null;
    RectF position;
    RectF framePosition;
    ArrayList<TapeItem> childItem = null;
    Double ratio = null;
    /** 回転角度 */
    Integer rotateDegree = 0;

    protected int align;
    private boolean isAutoFit = false;
    /** 拡大縮小サイズ */
    private String ratioType = null;
    protected boolean isReverse = false;

    /**
     * Every field is reset here. itemID gets a random UUID, so each new item has a distinct id
     * until setItemID or a subclass constructor replaces it.
     */
    public TapeItem() {
        itemID = null;
        borderType = null;
        lineStyle = null;
        lineThickness = null;
        position = new RectF();
        childItem = new ArrayList<TapeItem>();
        ratio = null;
        rotateDegree = 0;

        //ユニークIDの生成
        itemID = UUID.randomUUID().toString();
    }

    /**
     * item idの設定
     * @param id item id
     */
    public void setItemID(String id) {
        itemID = id;
    }

    /**
     * item idの取得
     * @return item id
     */
    public String getItemID() {
        return itemID;
    }

    /**
     * Base items carry no content. Subclasses override this, and TextItem returns its text.
     */
    public Object getContentData() {
        return null;
    }

    /**
     * アイテムサイズの設定
     * @param rect アイテムサイズ
     */
    public void setPosition(RectF rect) {
        // Stores the caller's RectF itself, so later changes to it move this item. A null here
        // makes getWidth, getHeight and the setters throw NullPointerException.
        position = rect;
    }

    /**
     * アイテムサイズの取得
     * @return アイテムサイズ
     */
    public RectF getPosition() {
        return position;
    }

    /**
     * 枠線種別の設定
     * @param type 枠線種別
     */
    public void setBorderType(String type) {
        borderType = type;
    }

    /**
     * 枠線種別の取得
     * @return 枠線種別
     */
    public String getBorderType() {
        return borderType;
    }

    /**
     * 枠線スタイルの設定
     * @param style 枠線スタイル
     */
    public void setLineStyle(String style) {
        lineStyle = style;
    }

    /**
     * 枠線スタイルの取得
     * @return 枠線スタイル
     */
    public String getLineStyle() {
        return lineStyle;
    }

    /**
     * 枠線の太さの設定
     * @param thickness 枠線の太さ
     */
    public void setLineThickness(String thickness) {
        lineThickness = thickness;
    }

    /**
     * 枠線の太さの取得
     * @return 枠線の太さ
     */
    public String getLineThickness() {
        return lineThickness;
    }

    /**
     * child itemの追加
     * @param cItem 追加するchild item
     */
    public void setChildItem(TapeItem cItem) {
        // Recreates the list if the package-visible field was set to null. Null and duplicate
        // children are added as given.
        if (childItem == null) {
            childItem = new ArrayList<TapeItem>();
        }
        if (childItem != null)
            childItem.add(cItem);
    }

    /**
     * child itemの取得
     * @return child item一覧
     */
    public ArrayList<TapeItem> getChildItem() {
        return childItem;
    }

    /**
     * ratioの設定
     * @param ratio ratio
     */
    public void setRatio(Double ratio) {
        this.ratio = ratio;
    }

    /**
     * ratioの取得
     * @return ratio
     */
    public Double getRatio() {
        return ratio;
    }

    /** 拡大縮小サイズの設定 */
    public void setRatioType(String type) {
        ratioType = type;
    }

    /** 拡大縮小サイズの取得 */
    public String getRatioType() {
        return ratioType;
    }

    /**
     * 回転角度の設定（0～359以外は0とする）
     *
     * @param rDegree 回転角度
     */
    public void setRotateDegree(Integer rDegree) {
        // A null rDegree throws NullPointerException on unboxing. Out-of-range values are reset to
        // 0, not wrapped: 360 becomes 0 and -90 becomes 0, not 270.
        if ((rDegree >= 0 ) && (rDegree <= 359)) {
            rotateDegree = rDegree;
        }else {
            rotateDegree = 0;
        }
    }

    /**
     * 回転角度の取得
     *
     * @return rotateDegree 回転角度
     */
    public Integer getRotateDegree() {
        // rotateDegree is a boxed field that subclasses in this package can assign directly, so a
        // null is read as 0.
        return (rotateDegree == null) ? 0 : rotateDegree;
    }

    public int getAlign(){
        return align;
    }

    public void setAlign(int align){
        this.align =  align;
    }

    /**
     * 幅を取得
     * @return 幅
     */
    public float getWidth(){
        return position.right - position.left;
    }
    
    /**
     * 幅を設定
     * @param width 幅
     */
    public void setWidth(float width){
        // Left is forced to 0, so any x offset is lost. For example, left 5 and right 25 followed
        // by setWidth(10) gives 0..10. Use setPositionX to keep the offset.
        position.left = 0;
        position.right = width;
    }
    
    /**
     * 高さを取得
     * @return 高さ
     */
    public float getHeight(){
        return position.bottom - position.top;
    }
    
    /**
     * 高さを設定
     * @param height 高さ
     */
    public void setHeight(float height){
        // Top is forced to 0, so any y offset is lost. Use setPositionY to keep it.
        position.top = 0;
        position.bottom = height;
    }
    
    /**
     * X座標を設定
     * @param x X座標
     */
    public void setPositionX(float x, float width){
        // For example, x=5 and width=10 give left 5 and right 15.
        position.left = x;
        position.right = x + width;
    }
    
    /**
     * Y座標を設定
     * @param y Y座標
     */
    public void setPositionY(float y, float height){
        position.top = y;
        position.bottom = y + height;
    }
    
    /**
     * 枠座標の設定
     * @param rect　枠座標
     */
    public void setFramePosition(RectF rect) {
        framePosition = rect;
    }
    
    /**
     * 枠座標の取得
     * @return 枠座標
     */
    public RectF getFramePosition() {
        return framePosition;
    }
    
    /**
     * 背景パターンが反転の場合、反転状態にする
     * @param patternStr 背景パターン
     */
    public void setBackgroundPattern(String patternStr) {
        // Only ever sets the flag. Any other pattern leaves an earlier reverse state in place, and
        // only setReverse(false) clears it.
        if ((patternStr != null) && patternStr.equals("LWBackgroundPatternReverse")) {
            isReverse =  true;
        }
    }
    
    /**
     * 背景反転状態の取得
     * @return 背景反転状態
     */
    public boolean getIsBackgroundReverse() {
        return  isReverse;
    }
    
    @Override
    public TapeItem clone() {
        return null;
    }
    
    /**
     * 背景反転状態の設定
     */
    public void setReverse(boolean isReverse) {
        this.isReverse = isReverse;
    }
    
    /**
     * 自動調整モードの取得
     * @return 自動調整モード
     */
    public boolean isAutoFitMode() {
        return isAutoFit;
    }
    
    /**
     * 自動調整モードの設定
     * @param isAuto 自動調整モード
     */
    public void setAutoFitMode(boolean isAuto) {
        this.isAutoFit = isAuto;
    }
}
