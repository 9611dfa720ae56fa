/*
 * Collects the fields of one print-log entry (language, category, content, tape size and template
 * type) from either a Tape or a template file name. Both sources go through setCategory, which
 * splits the name on underscores and fills content, minimum width, index number and optionally
 * language. It also prefixes the category with "Catalog." or "Layout." by template type and
 * URL-decodes the content. PrintLog reads the public fields to build the upload request.
 */
package com.epson.ilabel.printlog;

import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.utility.ContentsCategoryHelper;
import com.epson.ilabel.utility.LayoutCategoryHelper;
import com.epson.ilabel.utility.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;

/**
 * 
 * <h3>使い方</h3>
 * <p>
 * <pre>
 * <code>
 * 
 * 	// テンプレートから作成した場合
 * 	PrintLogContainer contents = new PrintLogContainer("テンプレート名", templateType);
 * 
 * 	// テープから作成した場合
 * 	PrintLogContainer contents = new PrintLogContainer(new Tape(), templateType);
 * 
 * </code>
 * </pre>
 * 
 * </p>
 *
 */
public class PrintLogContainer {
	/**
	 * Null for four-part names; PrintLog then substitutes the English language name.
	 */
	public String language;
	public String category;
	public String content;
	/**
	 * Usage<br>
	 * テープから作成した場合、 tape_widthの値を設定する
	 */
	public int tape_width;
	/**
	 * Usage<br>
	 * テープ以外から作成した場合、 tape_lengthの値を設定する
	 */
	public int tape_length;
	public int templateType;
	public Tape currentTape;
	public boolean isUpdate;
	public String fileName;
	public String index_no;
	public String minimum_width;

	/**
	 * コンストラクタ
	 * 
	 * @param object
	 * 			Tapeクラス又はファイル名のStringクラスを指定する。
	 * 			publicメンバーから情報を取得し、各変数に代入する
	 * @param templateType
	 * 			テンプレートタイプを指定する
	 *  
	 */
	public PrintLogContainer(Object object, int templateType){
		
		// A null argument, or an object that is neither String nor Tape, leaves every field at its
		// default, so templateType stays 0.
		if(object == null){
			LogUtils.e("Bad argments.");
		}else if(object instanceof String){
			this.createContainerFromString((String)object, templateType);
		}else if(object instanceof Tape){
			Tape tape = (Tape) object;
			// Content and category come from the tape first; setCategory then overwrites content
			// when the file name has four or five parts and uses the tape's category name as the
			// base for the prefix.
			this.content = tape.getTemplateFileName();
			this.category = tape.getCategoryName();
			this.setCategory(tape.getTemplateFileName(), tape.getTemplateType());
			this.tape_width = tape.getTapeWidthMM();
			// The length in millimetres is truncated toward zero, e.g. 42.9 becomes 42.
			this.tape_length = new Float(tape.getTapeLengthMM()).intValue();
			this.isUpdate = tape.isUpdate();
			this.templateType = tape.getTemplateType();
		}
	}
	
	/**
	 * Same as the two-argument constructor, except that mixLength replaces the tape's own length
	 * when more than one tape is loaded and mixLength is positive, e.g. two tapes with mixLength
	 * 120.5 give 120.
	 */
	public PrintLogContainer(Object object, int templateType, Float mixLength){
		
		if(object == null){
			LogUtils.e("Bad argments.");
		}else if(object instanceof String){
			this.createContainerFromString((String)object, templateType);
		}else if(object instanceof Tape){
			Tape tape = (Tape) object;
			this.content = tape.getTemplateFileName();
			this.category = tape.getCategoryName();
			this.setCategory(tape.getTemplateFileName(), tape.getTemplateType());
			this.tape_width = tape.getTapeWidthMM();
			
			TapeManager tapeManager = TapeManager.getInstance();
			if(tapeManager.getTapeCount() > 1  && mixLength > 0.0f){
				this.tape_length = mixLength.intValue();
			}else{
				this.tape_length = new Float(tape.getTapeLengthMM()).intValue();
			}
			this.isUpdate = tape.isUpdate();
			this.templateType = tape.getTemplateType();
		}
	}

	/**
	 * 文字列からデータを分析するメソッド<br/>
	 * ファイル名は以下のフォーマットで指定する<br/><br/>
	 * 1. 内容_最小幅_カテゴリ_連番<br/>
	 * 2. 言語_内容_最小幅_カテゴリ_連番<br/>
	 * 
	 * @param str
	 * @param templateType
	 */
	private void createContainerFromString(String str, int templateType) {

		// Category is still null at this point, so setCategory derives it from the category code
		// inside the name.
		this.setCategory(str, templateType);

		TapeManager tapeManager = TapeManager.getInstance();
		// Only the current tape's length is read from the copy; width is left 0 so PrintLog takes
		// it from the printer status.
		Tape tape = tapeManager.getCurrentTape().clone();
		/*
		 * 必要最低限の情報で取得できる
		 */
		this.tape_width = 0;
		this.tape_length = new Float(tape.getTapeLengthMM()).intValue();
		this.isUpdate = false;
		this.templateType = templateType;

	}

	/**
	 * カテゴリを設定する
	 * @param filename
	 * @param templateType
	 */
	private void setCategory(String filename, int templateType){
		LogUtils.d("tape.getCategoryName() = " + this.category);
		// Example: "Hello_12_3_001" has four parts, giving content "Hello", minimum width "12",
		// category code "3" and index "001"; "en_Hello_12_3_001" adds language "en". Names with
		// fewer than four parts change nothing.
		String[] strArray = filename.split("_");
		int dataCount = strArray.length;
		if (strArray != null && dataCount >= 4) {
			// 言語なしのフォーマットの場合 = 4
			if (dataCount == 4) {
				LogUtils.d("FileName Format Type : 4");
				this.fileName = filename;
				this.language = null;
				this.content = (String) strArray[0];
				this.minimum_width = (String) strArray[1];
				
				// 名前の復元
				switch (templateType) {
				case 2 : 
				case 3 :
					// An existing category, as set from a Tape, is prefixed as it is; otherwise
					// the helper looks up a name for the code in the third part.
					if(category == null){
						this.category = "Catalog." + ContentsCategoryHelper.getCategoryName(strArray[2]);
					}else{
						this.category = "Catalog." + this.category;
					}
					LogUtils.d("ContentsCategoryHelper.getCategoryName(strArray[2]) = " + ContentsCategoryHelper.getCategoryName(strArray[2]));
					break;
				case 4 :
				case 5 :
					if(category == null){
						this.category = "Layout." + LayoutCategoryHelper.getCategoryName(strArray[2]);
					}else{
						this.category = "Layout." + this.category;
					}
					LogUtils.d("LayoutCategoryHelper.getCategoryName(strArray[2]) = " + LayoutCategoryHelper.getCategoryName(strArray[2]));
					break;
				default :
					break;
				}

				this.index_no = (String) strArray[3];

			}

			// フルフォーマットで格納する場合 = 5
			if (dataCount == 5) {
				LogUtils.d("FileName Format Type : 5");
				this.fileName = filename;
				this.language = (String) strArray[0];
				this.content = (String) strArray[1];
				this.minimum_width = (String) strArray[2];
				// 名前の復元
				switch (templateType) {
				case 2 : 
				case 3 :
					if (this.category == null) {
						this.category = "Catalog."
								+ ContentsCategoryHelper
										.getCategoryName((String) strArray[3]);
					} else {
						this.category = "Catalog." + this.category;
					}
					LogUtils.d("ContentsCategoryHelper.getCategoryName(strArray[3]) = " + ContentsCategoryHelper.getCategoryName(strArray[3]));
					break;
				case 4 :
				case 5 :
					if (this.category == null) {
						this.category = "Layout."
								+ LayoutCategoryHelper
										.getCategoryName((String) strArray[3]);
					} else {
						this.category = "Layout." + this.category;
					}
					LogUtils.d("LayoutCategoryHelper.getCategoryName(strArray[3]) = " + LayoutCategoryHelper.getCategoryName(strArray[3]));
					break;
				default :
					break;
				}

				this.index_no = (String) strArray[4];

			}
			
			// contentプロパティをデコードする
			try {
				// Runs for every name with four or more parts, turning for example "A%20B" or
				// "A+B" into "A B"; with more than five parts it decodes whatever content already
				// held.
				this.content = URLDecoder.decode(this.content, "utf-8");
			} catch (UnsupportedEncodingException e) {
				LogUtils.d("UnsupportedEncodingException content = " + this.content);
				e.printStackTrace();
			}
		}
		
	}
	
	@Override
	public String toString() {
		// ログの吐き出し
		try {
			// Writes each declared field and its value to the debug log, then returns the default
			// Object string, so the log rather than the return value carries the data.
			for(Field field : this.getClass().getDeclaredFields()){
				LogUtils.d(field.getName() + " = " + field.get(this));
			}
		} catch (IllegalAccessException iacce) {
			iacce.printStackTrace();
		} catch (IllegalArgumentException iarge) {
			iarge.printStackTrace();
		}
		return super.toString();
	}

}
