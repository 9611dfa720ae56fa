/*
 * Holds one text element of a tape layout on top of the geometry kept by TapeItem: the string and
 * its display form, the font and its size, bold and italic, the break mode, the alignment and the
 * auto-fit font sizes. The two auto font sizes refuse updates while the item is rotated 90 or 270
 * degrees. getAutoFontRate turns the dialog auto size into a scale factor, and that factor is 1
 * for those rotations. clone builds a fresh item field by field, so its position and frame
 * rectangles are new objects.
 */
package com.epson.ilabel.tape;

import android.graphics.RectF;

public class TextItem extends TapeItem {
    //============================================================================================================
    //テキスト属性
    //============================================================================================================

    //フォントサイズ
    private int fontSize = 3;
    //Auto時のフォントサイズ
    private int autoFontSize = 3;
    //ダイアログ表示時のAutoフォントサイズ
    private int dialogAutoFontSize = 3;
    //途中改行モード
    private int breakMode = 0;
    //相手局ID
    private Integer contactMode = null;
    //フォント種別
    private int font = 0;
    //Bold設定
    private Boolean isBold = false;
    //Italic設定
    private Boolean isItalic = false;
    //文字列
    private String text = null;
    
    //表示用の文字列を保持する
    private String displayText;
    //実際の文字列長
    public float realTextLength = 0;

    //再計算用のフォントサイズ保持用
    public int selectFontSize = 0;
    
    //フォントサイズを再計算するか否か
    private boolean isReclacSize = false;
    
    // //////////////////////////////////////////////////////////////////
    // コンストラクタ
    // //////////////////////////////////////////////////////////////////
    public TextItem(){
        // The superclass constructor assigns a random UUID as itemID, and the next line replaces
        // it, so every new TextItem starts with the same text item ID until setItemID is called.
        super();
        //初期化
        itemID = TapeItem.ITEM_ID_TEXT ;
        text = "";
        displayText = "";
        align = 0;
        //Font情報初期化
        font = 0;
        isBold = false;
        isItalic = false;
        breakMode = 0;
    }

    // //////////////////////////////////////////////////////////////////
    // メソッド定義
    // //////////////////////////////////////////////////////////////////

    /**
     * フォントサイズの変更
     * @param size iLabelサイズ
     */
    public void setFontSize(int size){
        this.fontSize = size;
    }

    /**
     * フォントサイズの取得
     * @return size iLabelサイズ
     */
    public int getFontSize(){
        return fontSize;
    }
    
    /**
     * Same field as the inherited setAlign and getAlign; either pair reads or writes the one align
     * value.
     */
    public void setAlignment(int alignment){
        align = alignment;
    }
    
    public int  getAlignment(){
        return align;
    }
    
    /**
     * フォントスタイル（Bold）の更新
     * @param bold フォントスタイル（Bold）の設定状態
     */
    public void setIsBold(Boolean bold){
        isBold = bold;
    }
    
    public  Boolean  getIsBold(){
        return  isBold;
    }
    
    /**
     * フォントスタイル（Italic）の更新
     * @param italic フォントスタイル（Italic）の設定状態
     */
    public void setIsItalic(Boolean italic){
        isItalic = italic;
    }
    
    public  Boolean  getIsItalic(){
        return  isItalic;
    }

    /**
     * 文字の途中改行モードの設定
     * @param mode 文字の途中改行モード
     */
    public void setBreakMode(int mode){
        breakMode = mode;
    }

    /**
     * 文字の途中改行モードの取得
     * @return 文字の途中改行モード
     */
    public int getBreakMode(){
        return breakMode;
    }

    /**
     * 相手局IDの設定
     * @param cMode 相手局ID
     */
    public void setContactType(Integer cMode){
        contactMode = cMode;
    }

    /**
     * 相手局IDの取得
     * @return 相手局ID
     */
    public Integer getContactType() {
        return contactMode;
    }

    /**
     * 文字列の取得
     * @return 文字列
     */
    public String getText() {
        return text;
    }

    /**
     * 文字列の設定
     * @param text 文字列
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * 文字列の取得
     * @return 文字列
     */
    @Override
    public Object getContentData() {
        // Returns the same String as getText, not the display text.
        return text;
    }
    
    /**
     * Displayできる文字列を取得する.
     * @return Displayできる文字列
     */
    public String getDisplayText() {
        return displayText;
    }
    
    /**
     * Displayできる文字列を保持する.
     * @param text Displayできる文字列
     */
    public void setDisplayText(String text){
        displayText = text;
    }

    /**
     * 
     * @return フォントサイズの再計算パラメータ(過大表示用）
     */
    public boolean getRecalcFontSize() {
        return isReclacSize;
    }
    
    /**
     * フォントサイズの再計算パラメータの設定
     * @param isRecalc フォントサイズの再計算パラメータ
     */
    public void setRecalcFontSize(boolean isRecalc) {
        isReclacSize = isRecalc;
    }
    
    /**
     * 新しいTextItemを生成
     * @return 複製したTextItem
     */
    @Override
    public TextItem clone() {
        // The new instance comes from the constructor, so any field not set below keeps its
        // constructor default. itemID is then overwritten with the source's ID, so the clone and
        // the original carry the same ID.
        TextItem newItem = new TextItem();
        newItem.setAlignment(align);
        newItem.setBorderType(borderType);
        newItem.setItemID(itemID);
        newItem.setLineStyle(lineStyle);
        newItem.setLineThickness(lineThickness);
        // A new RectF is built from the four edges, so moving or resizing the clone does not move
        // the original.
        newItem.setPosition(new RectF(position.left, position.top, position.right, position.bottom));
        if (framePosition != null) {
            // When the source has no frame rectangle, the clone keeps null rather than an empty
            // rectangle.
            newItem.setFramePosition(new RectF(framePosition));
        }
        newItem.setRatio(ratio);
        newItem.setFont(font);
        newItem.setFontSize(fontSize);
        newItem.setBreakMode(breakMode);
        newItem.setContactType(contactMode);
        newItem.setIsBold(isBold);
        newItem.setIsItalic(isItalic);
        newItem.setText(text);
        newItem.setDisplayText(displayText);
        newItem.setReverse(isReverse);
        // The auto font sizes below are assigned directly, because their setters ignore updates at
        // 90 or 270 degrees.
        newItem.setRotateDegree(rotateDegree);
        // Auto sizes and the mode flag are always copied.
        newItem.autoFontSize = autoFontSize;
        newItem.dialogAutoFontSize = dialogAutoFontSize;
        newItem.setAutoFitMode(isAutoFitMode());
        return  newItem;
    }
    
    public void setFont(int font) {
        this.font = font;
    }
    
    public int getFont() {
        return font;
    }
    
    /**
     * Auto時のフォントサイズの設定（90度・270度回転時は変更しない）
     * @param newValue Auto時のフォントサイズ
     */
    public void setAutoFontSize(int newValue) {
        // rotateDegree is an Integer and is unboxed for this comparison. At 90 or 270 degrees the
        // call is silently dropped and the previous value stays; for example, when rotated 90,
        // setAutoFontSize(1) leaves the default 3 in place.
        if ((rotateDegree != 90) && (rotateDegree != 270)) {
            autoFontSize = newValue;
        }
    }
    
    /**
     *
     * @return Auto時のフォントサイズ
     */
    public int getAutoFontSize() {
        return autoFontSize;
    }
    
    /**
     * ダイアログ表示時のAutoフォントサイズの設定（90度・270度回転時は変更しない）
     * @param newValue ダイアログ表示時のAutoフォントサイズ
     */
    public void setDialogAutoFontSize(int newValue) {
        // Same rotation guard as setAutoFontSize, so both this value and the factor from
        // getAutoFontRate stay fixed while the item is rotated 90 or 270 degrees.
        if ((rotateDegree != 90) && (rotateDegree != 270)) {
            dialogAutoFontSize = newValue;
        }
    }
    
    public int getDialogAutoFontSize(){
        return dialogAutoFontSize;
    }
    
    /**
     * ダイアログ表示時のAutoフォントサイズに応じた縮小率の取得
     * @return 縮小率
     */
    public float getAutoFontRate() {
        float rate = 1;
            
        // For 90 and 270 degrees the rate stays 1 whatever the dialog auto size is.
        if ((rotateDegree != 90) && (rotateDegree != 270)) {
            // Maps the dialog auto size to a factor. 1 gives 1/2 = 0.5, 2 gives 1/√2 ≈ 0.707, and
            // 13 gives 1/(2√2) ≈ 0.354. 11 gives 1/(4√2) ≈ 0.177 and 12 gives 1/4 = 0.25. Any
            // other value, including the default 3, keeps 1.
            switch(dialogAutoFontSize) {
                case 1:
                        rate = rate / ((float)2);
                        break;
                case 2:
                        rate = (float) (rate / Math.sqrt(2.0));
                        break;
                case 13:
                    rate = (float) (rate / (Math.sqrt(2.0) * 2.0));
                    break;
                case 11:
                    rate = (float) (rate / (4.0 * Math.sqrt(2.0)));
                    break;
                case 12:
                    rate = rate / (float) (4.0f);
                    break;
                default:
                        break;
            }
        }
        return rate;
    }
}
