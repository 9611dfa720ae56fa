/*
 * Holds one label's layout as a list of items, a separate top frame item and hand-write item, plus
 * size, margin and status settings. The constructor branches on layout type: single layout builds
 * text, image and QR code items together with a top frame and a hand-write item, while division
 * layout builds only a hand-write item and switches frame sizing to percent. ID lookup, the
 * emptiness check and code-item replacement all search the item list and frame children. clone
 * builds a fresh tape of the same layout, clears its default items, clones items, top frame and
 * hand-write item, and copies scalar settings through the setters, so setter rules also apply to
 * the copy.
 */
package com.epson.ilabel.tape;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Date;

public class Tape implements Cloneable {

    //Consts
    public static final int DIVISION_LAYOUT = 1;      //分割テンプレートの場合のレイアウトタイプを定義

    public static final int SINGLE_LAYOUT = 0;        //単体テンプレートの場合のレイアウトタイプを定義

    private ArrayList<TapeItem> itemLists;  //Layoutタイプ：分割の場合、外枠アイテム　単体の場合、テキストアイテム
    // 					-->文字アイテム、画像アイテム、バーコードアイテムを含む
    private int layoutType;                 //テンプレートレイアウトタイプ
    private float tapeLengthMM;                     //テープの長さ(mm)
    private int tapeMiniWidth = 0;          //テープの最小幅
    private float tapeMiniLength;             //テープの最小長さ
    /**
     * This starting value is always overwritten by the constructor: mm for single layout, percent
     * otherwise.
     */
    private int frameSizeMode = TapeDefines.SIZE_MODE_MM; //フレームサイズ設定の単位タイプを定義
    private String templateName = null;     //テンプレートの名前
    private ArrayList<String> searchKeywords = null; //検索用キーワード
    private Date createDate = null;       //生成につかった時間
    private String fileVersion = null;      //このテンプレートを生成したアプリのバージョン。
    private float tapeLength = 0;            //ラベル全体の長さ。
    private float tapeWidth = 0;          //テープの実際の幅指定
    private TopFrameItem topFrameItem = null; //テープ外枠枠状態・フレームアイテム
    private HandWriteItem handWriteItem = null; //手書アイテム
    /**
     * Besides its own meaning, this flag makes setAlign force align to 1 while the layout is
     * single.
     */
    private boolean isTapeAuto = true;           // テープ幅自動決定モード
    /**
     * setUpdate(true) also clears the saved flag, so marking a change always makes the tape count
     * as unsaved.
     */
    private boolean isUpdate = false;
    private String templateFileName = null;
    private int templateType = 0;
    private String categoryName = null; // テーマパック
    private boolean isMirrorMode = false; // 鏡像状態
    private boolean isLongPressing = false; // 長押し状態
    private boolean isContainContact = false; // 属性キーワード"Contact"の有無を保持する
    private boolean isMixLength = false; //テープ混合状態

    private String defaultLanguage = null; // デフォルト言語の保持
    private RectF contentRect = null; // メインの拡大フレーム(中心領域)サイズ
    private boolean isFontSizeReset = true; // テンプレート(分割・全フレーム)読込時にフォントデータの再計算をするか否か
    private float outAreaMargin = 6.0f;      //テープ外側のマージン(mm)
    private float tapeHMargin = 6.0f;       //テープ外側のマージンとボーダー領域の幅
    /**
     * Filled only through setmCodeRect and emptied by removemQRCodeRect; clone does not copy it,
     * so a copy starts with an empty list.
     */
    private ArrayList<RectF> mQRcodeRect = new ArrayList<RectF>(); //バーコード、QRコードの長さ、ボーダーの長さ

    /************************************/
    /** 互換用コード */
    private int tapeWidthMM = 0;            //テープの幅指定(mm)
    private int tapeMarginSetting = 1;      //テープ外側のマージン(0:最小、1:標準)
    private float tapeWMargin = 0;         //テープ幅方向の余白(mm)
    /**
     * Stored as an int, so setDisplayLength drops the fractional part.
     */
    private int displayLength;              //表示専用の長さ(mm)
    private float printPx;					//印刷に使う長さ(px)
    /**
     * Starts at 0 from setDefaultTapeSetting; setAlign may replace the requested value with 1.
     */
    private int align;
    private float itemLength;
    /** 互換用コードここまで */
    /************************************/

    private String  selectedItemID;
    private float   printTapeHMargin = 0.0f;  //PrintTape幅方向の余白

    // コンストラクタ
    public Tape(int layoutType) {

        // The list must exist before createAllTapeItem, which adds the default items to it.
        itemLists = new ArrayList<TapeItem>();
        this.layoutType = layoutType;

        if(this.layoutType == SINGLE_LAYOUT) {
            createAllTapeItem();
            // Safe to call here because createAllTapeItem has just assigned topFrameItem.
            topFrameItem.setIsHorizontal(true);
            frameSizeMode = TapeDefines.SIZE_MODE_MM;
        } else {
            handWriteItem = new HandWriteItem();
            frameSizeMode = TapeDefines.SIZE_MODE_PERCENT;
        }
        // Runs last in both branches, so every new tape starts with width 18 mm, auto width on,
        // the normal margin and align 0.
        setDefaultTapeSetting();
    }

    // 最小テープ幅を保存
    public void setTapeMiniWidth(int size) {
        tapeMiniWidth = size;
    }

    // 最小テープ幅を返す
    public int getTapeMiniWidth() {
        return tapeMiniWidth;

    }

    // 最小テープ長を保存
    public void setTapeMiniLength(float length) {
        tapeMiniLength = length;
    }

    // 最小テープ長を返す
    public float getTapeMiniLength() {
        return tapeMiniLength;
    }

    // テープアイテムを追加
    public void addTapeItem(TapeItem itemObj) {
        // Recreates the list if it is missing so that adding never fails on a null list.
        if (itemLists == null)
            itemLists = new ArrayList<TapeItem>();

        itemLists.add(itemObj);
    }

    // テープアイテムのリストを返す
    public ArrayList<TapeItem> getTapeItems() {
        return itemLists;
    }

    // テープレイアウトメードを返す
    public int getLayoutType() {
        return layoutType;
    }

    // テープのフレームサイズモードを文字列に対応させて保存
    public void setFrameSizeModeForString(String modeStr) {
        // Any string other than the inch or percent names, including "LWFrameSizeModeMM", falls
        // back to mm.
        if (modeStr.equals("LWFrameSizeModeInch"))
            frameSizeMode = TapeDefines.SIZE_MODE_INCH;
        else if (modeStr.equals("LWFrameSizeModePercent"))
            frameSizeMode = TapeDefines.SIZE_MODE_PERCENT;
        else
            frameSizeMode = TapeDefines.SIZE_MODE_MM;
    }

    // テープのフレームサイズモードを文字列に対応させて返す
    public String getFrameSizeModeForString() {
        String modeStr;

        // Inverse of setFrameSizeModeForString; an unknown mode number also yields the mm string,
        // so percent round-trips as "LWFrameSizeModePercent" and a value such as 7 comes back as
        // mm.
        if (frameSizeMode == TapeDefines.SIZE_MODE_INCH)
            modeStr = "LWFrameSizeModeInch";
        else if (frameSizeMode == TapeDefines.SIZE_MODE_PERCENT)
            modeStr = "LWFrameSizeModePercent";
        else
            modeStr = "LWFrameSizeModeMM";

        return modeStr;
    }

    // テープのフレームサイズモードを保存
    public void setFrameSizeMode(int mode) {
        frameSizeMode = mode;
    }

    // テープのフレームサイズモードを返す
    public int getFrameSizeMode() {
        return frameSizeMode;
    }

    // テープ長を保存
    public void setTapeLength(float length) {
        tapeLength = length;
    }

    // テープ長を返す
    public float getTapeLength() {
        return tapeLength;
    }

    // テープ幅を保存
    public void setTapeWidth(float width) {
        tapeWidth = width;
    }

    // テープ幅を返す
    public float getTapeWidth() {
        return tapeWidth;
    }

    // 作成日を保存
    public void setCreateDate(Date date) {
        createDate = date;
    }

    // 作成日を返す
    public Date getCreateDate() {
        return createDate;
    }

    // ファイルバージョン数を保存
    public void setFileVersion(String version) {
        fileVersion = version;
    }

    // ファイルバージョン数を返す
    public String getFileVersion() {
        return fileVersion;
    }

    // 手書きアイテムを保存
    public void setHandWriteItem(HandWriteItem handItem) {
        handWriteItem = handItem;
    }

    // 手書きアイテムを返す
    public HandWriteItem getHandWriteItem() {
        return this.handWriteItem;
    }

    // テープ幅自動決定モードの是非を保存
    public void setIsTapeAuto(boolean isAuto) {
        isTapeAuto = isAuto;
    }

    // テープ幅自動決定モードを返す
    public boolean getIsTapeAuto() {
        return isTapeAuto;
    }

    // テープ外枠状態のアイテムを保存
    public void setTopFrameItem(TopFrameItem topItem) {
        topFrameItem = topItem;
    }

    // テープ外枠状態のアイテムを返す
    public TopFrameItem getTopFrameItem() {
        return this.topFrameItem;
    }

    // テンプレート名を保存
    public void setTemplateName(String name) {
        templateName = name;
    }

    // テンプレート名を返す
    public String getTemplateName() {
        return templateName;
    }

    // 検索キーワードを保存
    public void setSearchKeyword(String keyword) {
        // Creates the list on the first call, then appends; duplicate keywords are kept.
        if (searchKeywords == null)
            searchKeywords = new ArrayList<String>();

        if(searchKeywords != null)
            searchKeywords.add(keyword);
    }

    // 検索キーワードのリストを保存
    public void setSearchKeywords(ArrayList<String> keywords) {
        // Stores the caller's list as is, so later edits to it show through this tape; clone
        // passes a fresh list for that reason.
        searchKeywords = keywords;
    }

    // 検索キーワードのリストを返す
    public ArrayList<String> getSearchKeywords() {
        return searchKeywords;
    }

    // 検索キーワードを返す
    public String getSearchKeyword(int index) {
        String keyword = null;
        // Returns null when there is no list or when index is at or past the end.
        if( (searchKeywords != null) && (searchKeywords.size() > index) )
            keyword = searchKeywords.get(index);

        return keyword;
    }

    // 長押し状態を保存
    public void setIsLongPressing(boolean flag) {
        isLongPressing = flag;
    }

    // 長押し状態を返す
    public boolean getIsLongPressing() {
        return isLongPressing;
    }

    // 属性キーワード"Contact"の有無状態を保存
    public void setIsContainContact(boolean flag) {
        isContainContact = flag;
    }

    // 属性キーワード"Contact"の有無状態を返す
    public boolean getIsContainContact() {
        return isContainContact;
    }

    // デフォルト言語を保存
    public void setDefaultLanguage(String language) {
        defaultLanguage = language;
    }

    // デフォルト言語を返す
    public String getDefautlLanguage() {
        return this.defaultLanguage;
    }

    // テープアイテムIDからテープアイテムを取得（外枠／中央どちらでも可）
    public TapeItem getTapeItemWithID(String id) {
        String itemID;
        TapeItem tapeItem = null;

        // Expects a top frame item, as the single-layout constructor provides. The top frame's ID
        // is checked first; otherwise only the top-level list is searched, not frame children, and
        // the first match wins or null is returned.
        if ( !topFrameItem.getItemID().equals(id) ) {
            for (TapeItem item : itemLists) {
                itemID = item.getItemID();
                if (itemID.equals(id)) {
                    tapeItem = item;
                    break;
                }
            }
        } else {
            tapeItem = topFrameItem;
        }

        return tapeItem;
    }

    // アイテムIDからテープアイテムを取得（フレームアイテムの子アイテムも再帰的に探索）
    public TapeItem getTapeItemWithID(String id, ArrayList<TapeItem> tapeItems) {
        // Depth-first search: a FrameItem is not compared itself, only its children are searched,
        // and the first match found stops the loop.
        TapeItem result = null;
        for (TapeItem tapeItem: tapeItems) {
            if ( tapeItem instanceof FrameItem) {
                result = this.getTapeItemWithID(id, tapeItem.childItem);
                if ( result != null) break;
            } else if ( tapeItem.getItemID().equals(id) ) {
                result = tapeItem;
                break;
            }
        }
        return result;
    }

    // 単体レイアウトのテープが空かどうかを返す
    public boolean isSingleLayoutTapeEmpty() {
        // Returns true only when every check passes; a division layout is always reported as not
        // empty.
        boolean empty = false;
        if (this.layoutType != DIVISION_LAYOUT) {
            // Assumes the item with ID "CTID-1" exists and is a TextItem; non-empty text ends the
            // check with false.
            TextItem textItem = (TextItem)this.getTapeItemWithID("CTID-1");
            if (textItem.getText().length() == 0) {
                ImageItem imageItem = (ImageItem)this.getTapeItemWithID("CTID-2");
                if (imageItem == null || imageItem.getImage() == null) {
                    // The "CTID-3" item may be a QR code or a barcode; either one carrying an
                    // image makes the tape non-empty and returns at once.
                    TapeItem tapeItem = this.getTapeItemWithID("CTID-3");
                    if (tapeItem instanceof QRCodeItem) {
                        QRCodeItem qrCodeItem = (QRCodeItem)tapeItem;
                        if (qrCodeItem != null && qrCodeItem.getImage() != null) {
                            return empty;
                        }
                    } else if (tapeItem instanceof BarcodeItem) {
                        BarcodeItem barcodeItem = (BarcodeItem)tapeItem;
                        if (barcodeItem != null && barcodeItem.getImage() != null) {
                            return empty;
                        }
                    }

                    // 外枠の中央画像も手書きもない場合のみ空とみなす
                    if(topFrameItem == null || topFrameItem.getCenterImage() == null) {
                        // Example: empty text, no image, a code item with no image, no center
                        // image and a hand-write item whose path list is null or empty gives true;
                        // one stroke in that list gives false.
                        if (handWriteItem.getHandWritePathInfo() == null || handWriteItem.getHandWritePathInfo().size() <= 0) {
                            empty = true;
                        }
                    }
                }
            }
        }

        return empty;
    }

    // 全てのタイプアイテムを作成
    private void createAllTapeItem() {
        // In single layout the list always starts as text, image, QR code, in that order; the top
        // frame and hand-write item are kept outside the list.
        TextItem text = new TextItem();
        ImageItem image = new ImageItem();
        QRCodeItem qrCode = new QRCodeItem();
        TopFrameItem frame = new TopFrameItem();
        HandWriteItem handWrite = new HandWriteItem();

        if (text != null && image != null && qrCode != null && frame != null && handWrite != null) {
            itemLists.add(text);
            itemLists.add(image);
            itemLists.add(qrCode);
            topFrameItem = frame;
            handWriteItem = handWrite;
        }
    }


    ///////////////////////////////////////////////////////////////////// /互換用コード(以下) /////////////////////////////////////////////////////////////////////
    // テープの幅指定(mm)の取得
    public int getTapeWidthMM() {
        return tapeWidthMM;
    }

    /**
     * @param tapeWidthMM 設定値(mm)
     */
    public void setTapeWidthMM(int tapeWidthMM) {
        // Values not in TAPE_WIDTH_MM_LIST_All are ignored and the previous width is kept: 18 is
        // stored, 10 leaves the value unchanged.
        if (this.canSetTapeWidth(tapeWidthMM)) this.tapeWidthMM = tapeWidthMM;
    }

    /**
     * tapeWidthMMをテープ幅として設定できるかチェックする。
     * @param tapeWidthMM
     * @return  mm数値を直接比較して結果返している。
     */
    private boolean canSetTapeWidth(int tapeWidthMM) {
        // Plain linear scan over the allowed widths, comparing whole millimetres exactly.
        for (int i = 0; i < TapeDefines.TAPE_WIDTH_MM_LIST_All.length; i ++){
            if (TapeDefines.TAPE_WIDTH_MM_LIST_All[i] == tapeWidthMM) return true;
        }
        return false;
    }

    //テープ余白設定(0:最小、1:標準)
    public int getTapeMarginSetting() {
        return tapeMarginSetting;
    }

    public void setTapeMarginSetting(int tapeMarginSetting) {
        this.tapeMarginSetting = tapeMarginSetting;
    }

    // テープの余白指定を文字列に対応させて保存
    public void setTapeMargin(String marginStr) {
        // A null or unrecognised string selects the normal margin; only "LWMarginsMinimum" selects
        // the small one.
        if(marginStr != null && marginStr.equals("LWMarginsMinimum"))
            tapeMarginSetting = TapeDefines.TAPE_MARGIN_SMALL;
        else
            tapeMarginSetting = TapeDefines.TAPE_MARGIN_NORMAL;
    }

    // テープの余白指定を文字に対応させて返す
    public String getTapeMarginForString() {
        String marginStr;
        // Only the small setting maps to "LWMarginsMinimum"; normal and TAPE_MARGIN_NON both come
        // back as "LWMarginsStandard".
        if (tapeMarginSetting == TapeDefines.TAPE_MARGIN_SMALL)
            marginStr = "LWMarginsMinimum";
        else
            marginStr = "LWMarginsStandard";
        return marginStr;
    }

    /**
     * テープ幅方向の余白(mm)
     * @return tapeWMargin
     */
    public float getTapeWMargin() {
        return tapeWMargin;
    }

    /**
     * テープ幅方向の余白(mm)設定
     * @param tapeWMargin
     */
    public void setTapeWMargin(float tapeWMargin) {
        this.tapeWMargin = tapeWMargin;
    }

    /**
     * 表示専用の長さ(mm)
     * @return displayLength
     */
    public int getDisplayLength() {
        return displayLength;
    }

    public void setDisplayLength(float displayLength) {
        // The cast truncates toward zero, so 12.9 is stored as 12.
        this.displayLength = (int)displayLength;
    }

    /**
     * テープの長さ(mm)
     * @return tapeLengthMM
     */
    public float getTapeLengthMM() {
        return tapeLengthMM;
    }

    public void setTapeLengthMM(float tapeLengthMM) {
        this.tapeLengthMM = tapeLengthMM;
    }

    /**
     * 印刷に使う長さ(px)
     * @return printPx
     */
    public  float   getPrintPx() {
        return printPx;
    }
    public  void    setPrintPx(float printPx) {
        this.printPx = printPx;
    }

    /**
     * テープ外側のマージン(mm)
     * @return				outAreaMargin
     */
    public float getOutAreaMargin() {
        return outAreaMargin;
    }

    public void setOutAreaMargin(float outAreaMargin) {
        this.outAreaMargin = outAreaMargin;
    }

    /**
     * テープ外側のマージンとボーダー領域の幅
     * @return			tapeHMargin
     */
    public float getTapeHMargin() {
        return tapeHMargin;
    }

    public void setTapeHMargin(float tapeMargin) {
        this.tapeHMargin = tapeMargin;
    }

    /**
     * PrintTape幅方向の余白
     * @return 			printTapeHMargin
     */
    public  float   getPrintTapeHMargin( ){
        return printTapeHMargin;
    }

    public  void    setPrintTapeHMargin (float printHMargin){
        this.printTapeHMargin = printHMargin;
    }

    /**
     *　アイテムリストをクリアする
     */
    private   void    clearAllItems() {
        // Used by clone to drop the default items the constructor just created.
        itemLists.clear();
    }

    @Override
    public Tape clone() {

        //最初に生成(Layout指定)
        Tape newTape = new Tape(this.layoutType);

        //コンストラクタの中で、デフォルト値で自動的に入れられるが、クリアする。
        newTape.clearAllItems();

        //全ての値をコピーする
        //リスト系
        //全てのアイテムを複製してdest側に再構築
        for( TapeItem item : this.itemLists ){
            // Clearing first leaves the copy's list in the same order as the source, with each
            // entry made by that item's own clone.
            newTape.addTapeItem( (TapeItem)item.clone() );
        }

        newTape.setTapeMiniWidth(this.tapeMiniWidth);
        newTape.setFrameSizeMode(this.frameSizeMode);
        newTape.setTemplateName( this.templateName );

        // A new list receives the same strings, so adding or removing keywords on the copy leaves
        // the source list alone.
        if( this.searchKeywords != null ){
            ArrayList<String> keywords = new ArrayList<>();
            for( String s: this.searchKeywords ) keywords.add(s);
            //リスト自体を複製して渡す
            newTape.setSearchKeywords( keywords );
        }
        // The same Date object is shared by both tapes.
        newTape.setCreateDate(this.createDate);
        newTape.setFileVersion(this.fileVersion);

        newTape.setTapeLength(this.tapeLength);

        newTape.setTapeWidth(this.tapeWidth);
        newTape.setTapeMiniLength(this.tapeMiniLength);

        // The hand-write item must be non-null here. In division layout the constructor does not
        // create a top frame, so a null top frame stays null in the copy.
        if (this.topFrameItem != null) newTape.setTopFrameItem( (TopFrameItem)this.topFrameItem.clone() );
        newTape.setHandWriteItem((HandWriteItem)this.handWriteItem.clone());

        newTape.setTapeWMargin(this.tapeWMargin);
        newTape.setTapeLengthMM(this.tapeLengthMM);
        // displayLength is already whole, so passing it through the float setter gives back the
        // same value.
        newTape.setDisplayLength(this.displayLength);

        newTape.setPrintPx( this.printPx );

        newTape.setOutAreaMargin(this.outAreaMargin);
        newTape.setTapeHMargin( this.tapeHMargin);
        newTape.setIsTapeAuto(this.isTapeAuto);

        // Goes through the width check; the source value was set either by this setter or by the
        // default of 18, so it is accepted.
        newTape.setTapeWidthMM(this.tapeWidthMM);
        newTape.setTapeMarginSetting(this.tapeMarginSetting);
        // Runs after setIsTapeAuto, so the align forcing is judged with the source's auto flag and
        // layout type.
        newTape.setAlign(this.align);
        newTape.setItemLength(this.itemLength);

        newTape.setIsContainContact( this.isContainContact );

        newTape.setSelectedItemID(this.selectedItemID);
        newTape.setPrintTapeHMargin(this.printTapeHMargin);

        // Copying true also clears the copy's saved flag; saved itself is not copied and otherwise
        // stays false.
        newTape.setUpdate(this.isUpdate);
        newTape.setTemplateFileName(this.templateFileName);
        newTape.setTemplateType(this.templateType);
        newTape.setCategoryName(this.categoryName);

        // mirrorMode
        newTape.setMirrorMode(this.isMirrorMode);

        // Tape Mix
        newTape.setMixLength(this.isMixLength);

        return newTape;
    }

    // テープのAlignを取得
    public int getAlign(){
        return align;
    }

    // テープのAlignを設定
    public void setAlign(int align) {
        // 単体レイアウトでテープ幅自動決定のときはalignを1に固定する
        if (this.getLayoutType() == Tape.SINGLE_LAYOUT && this.getIsTapeAuto()) {
            // Example: on a single-layout tape with auto width, setAlign(2) stores 1; after
            // setIsTapeAuto(false) the same call stores 2.
            this.align = 1;
        } else {
            this.align = align;
        }
    }

    // itemLengthを取得
    public float getItemLength(){
        return itemLength;
    }

    // itemLengthを設定
    public void setItemLength(float length) {
        itemLength = length;
    }

    // 選択アイテムIDを取得(選択アイテムは一つだけ)
    public String getSelectedItemID() {
        return selectedItemID;
    }

    // 選択アイテムIDを設定(選択アイテムは一つだけ)
    public void setSelectedItemID(String selectedItemID) {
        this.selectedItemID = selectedItemID;
    }

    // mQRCodeRectを初期化
    public void removemQRCodeRect() {
        // Empties the existing list in place rather than replacing it, so references from
        // getmQRcodeRect stay valid.
        if (mQRcodeRect != null) mQRcodeRect.clear();
    }

    // mQRCodeRectを取得
    public ArrayList<RectF> getmQRcodeRect(){
        return mQRcodeRect;
    }

    // mQRCodeRectを設定
    public void setmCodeRect(RectF codeRect){
        // A null rectangle is ignored; others are appended, duplicates included.
        if (codeRect != null) mQRcodeRect.add( codeRect );
    }

    /**
     * 中心領域のセットと取得
     * @param rect
     */

    public void setContentRect(RectF rect) {
        contentRect = rect;
    }

    public RectF getContentRect() {
        return contentRect;
    }

    /**
     * フォントサイズの再設定状態を設定(テンプレート読込時にフォントサイズを再計算したい場合はtrue)
     * @param isReset
     */
    public void setIsFontSizeReset(boolean isReset) {
        isFontSizeReset = isReset;
    }

    /**
     * フォントサイズの再設定状態を取得(テンプレート読込時にフォントサイズを再計算したい場合はtrue)
     * @return				isFontSizeReset
     */
    public boolean getIsFontSizeReset() {
        return isFontSizeReset;
    }

    /**
     * テープのデフォルト状態の設定（初期設定値）
     */
    private void setDefaultTapeSetting() {
        // Set directly rather than through setTapeWidthMM; 18 is in the allowed list, so the
        // result is the same.
        tapeWidthMM = 18;
        isTapeAuto = true;
        this.setTapeMarginSetting(TapeDefines.TAPE_MARGIN_NORMAL);
        align = 0;
    }

    /**バーコードのReplaceDataを呼び出す為の仕組み
     *
     */
    public void replaceBarcodeItem(CodeItem item) {
        // Replaces a matching code item in the top-level list first, then among the top frame's
        // children and in any frames found there; needs the top frame and its child list to be
        // present.
        replaceItem(itemLists, item);
        replaceItemRecursive(topFrameItem.childItem, item);
    }

    private void replaceItem(ArrayList<TapeItem> list, CodeItem item) {

        int index = -1;

        for (int i=0; i<list.size(); i++) {
            // An item is replaced only if both its ID matches and it is a QR code or barcode; the
            // first such entry is replaced.
            if (list.get(i).getItemID().equals(item.getItemID())) {
                // QR/Barcodeであることを確認
                if ((list.get(i) instanceof QRCodeItem) || (list.get(i) instanceof BarcodeItem) ) {
                    index = i;
                    break;
                }
            }
        }

        if (index != -1) {
            // set keeps the item's position, and if no entry matched the list is left unchanged.
            list.set(index, item);

        }
    }

    private void replaceItemRecursive(ArrayList<TapeItem> tapeItems, CodeItem item) {
        // Only one level of nesting is handled: a frame's children are searched but frames inside
        // them are not. Calling replaceItem on the list being iterated is allowed because
        // ArrayList.set does not change its structure.
        for (TapeItem tapeItem: tapeItems) {
            if ( tapeItem instanceof FrameItem) {
                this.replaceItem(tapeItem.childItem, item);
            } else {
                this.replaceItem(tapeItems, item);
            }
        }
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    /**
     * テンプレートを変更した形で保存するとtrue/そうでないとfalse
     * @param isUpdate
     */
    public void setUpdate(boolean isUpdate) {
        //テンプレートに変更が加わった場合は保存ステータスを未保存にする。
        if (isUpdate) {
            // setUpdate(false) leaves the saved flag as it is; only a change clears it.
            this.setSaved( false );
        }
        this.isUpdate = isUpdate;
    }

    public String getTemplateFileName() {
        return templateFileName;
    }

    public void setTemplateFileName(String contentsFileName) {
        this.templateFileName = contentsFileName;
    }

    public int getTemplateType() {
        return templateType;
    }

    public void setTemplateType(int templateType) {
        this.templateType = templateType;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void removeItems() {
        // Clears the top frame's center image first; needs a top frame item to be present.
        this.getTopFrameItem().setCenterImage(null);
        ArrayList<TapeItem> itemListsWork = new ArrayList<TapeItem>();
        // Text items are kept with empty text, barcode items are kept with align 0, image items
        // are kept unchanged, and any item that is none of these types is dropped.
        for (TapeItem e: itemLists) {
            if (e instanceof TextItem) {
                ((TextItem)e).setText("");
                itemListsWork.add(e);
            } else if (e instanceof BarcodeItem) {
                ((BarcodeItem) e).setAlign(0);
                itemListsWork.add(e);
            } else if (e instanceof ImageItem) {
                itemListsWork.add(e);
            }

        }
        // The field now points to a new list, so a list obtained earlier from getTapeItems no
        // longer reflects this tape.
        itemLists = itemListsWork;
    }

    public void setLayoutType(int layoutType) {
        // Changes only the stored type; existing items, top frame and hand-write item stay as they
        // are.
        this.layoutType = layoutType;
    }

    // 保存状態を論理変数で保持する
    private boolean saved = false;

    /**
     * 保存状態を設定する
     * @param saved
     */
    public void setSaved( boolean saved ){
        // Cleared by setUpdate(true); clone does not copy this flag.
        this.saved = saved;
    }

    /**
     * 保存状態を返す
     * @return saved
     */
    public  boolean getSaved( ){
        return this.saved;
    }

    /***
     * 鏡像状態を設定する
     * @param isMirrorImage
     */
    public void setMirrorMode(boolean isMirrorImage){
        isMirrorMode = isMirrorImage;
    }

    /***
     * 鏡像状態を返す
     * @return isMirrorMode
     */
    public boolean isMirrorMode(){
        return isMirrorMode;
    }

    public boolean  isMixLength() {
        return isMixLength;
    }

    /**
     * @param flag
     */
    public void setMixLength(boolean flag) {
        this.isMixLength = flag;
    }

    ///////////////////////////////////////////////////////////////////// /互換用コード(以上) /////////////////////////////////////////////////////////////////////
}
