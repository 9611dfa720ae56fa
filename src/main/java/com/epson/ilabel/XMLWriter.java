/*
 * Serializes nested HashMap and ArrayList data into property-list XML, either to an app-private
 * file through a Context or to a file at a given path. The public entry points prepare the file
 * and hand its stream to writeData or writeArrayListData. Those write the XML header, then the
 * root container, then the closing plist tag. checkObject routes each value: maps go to
 * writeHashMapValue, lists to writeArrayListValue, and everything else to writeObjectValue. The
 * recursion passes an indentation depth down, and each nested level is one tab deeper.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * The class which writes XML file from the HashMap object.
 *
 */
public class XMLWriter {

	
	/**
	 * Each tag constant that ends in "\r" puts its element on its own line. Opening tags for
	 * scalar values omit it because the value and its closing tag follow on the same line.
	 */
	private static final String HEADER_KEY 			= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r";
	private static final String HEADER_TYPE_KEY 	= "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\r";
	private static final String HEADER_VERSION_KEY 	= "<plist version=\"1.0\">\r";
	private static final String PLIST_END_KEY 		= "</plist>\r";

	private static final String DICTIONARY_KEY 		= "<dict>\r";
	private static final String DICTIONARY_END_KEY 	= "</dict>\r";
	/**
	 * The self-closing forms here and at ARRAY_EMPTY_KEY are written instead of an open and close
	 * pair when a map or list has no entries.
	 */
	private static final String DICTIONARY_EMPTY_KEY= "<dict/>\r";
	private static final String KEY_KEY 			= "<key>";
	private static final String KEY_END_KEY 		= "</key>\r";

	private static final String STRING_KEY 			= "<string>";
	private static final String STRING_END_KEY 		= "</string>\r";

	private static final String INTEGER_KEY 		= "<integer>";
	private static final String INTEGER_END_KEY 	= "</integer>\r";

	private static final String REAL_KEY 			= "<real>";
	private static final String REAL_END_KEY 		= "</real>\r";

	private static final String DATE_KEY 			= "<date>";
	private static final String DATE_END_KEY 		= "</date>\r";
	
	private static final String DATA_KEY 			= "<data>";
	private static final String DATA_END_KEY 		= "</data>\r";
	
	private static final String ARRAY_KEY 			= "<array>\r";
	private static final String ARRAY_END_KEY 		= "</array>\r";
	private static final String ARRAY_EMPTY_KEY 	= "<array/>\r";
	
	private static final String TRUE_KEY 			= "<true/>\r";
	private static final String FALSE_KEY 			= "<false/>\r";
	/**
	 * createTabString repeats this once per depth level to indent each line.
	 */
	private static final String TAB_KEY 			= "\t";
	
	
/**
 * Plist ファイルの書き込み（コンテキスト使用）<br>
 * @param  context  		コンテキスト
 * @param  outputfilepath  	出力ファイル名
 * @param  outputdata  		出力データ
 * @return  		成否
 **/
	@SuppressWarnings("rawtypes")
	public static Boolean writePlistFile(Context context, String outputfilepath, HashMap outputdata)
	{
		Boolean  isSuccess 				= false;
		FileOutputStream FileOutputStream;
		
		try {
			//既存ファイルを削除
			context.deleteFile(outputfilepath);
			// 32768 is the value of Context.MODE_APPEND. The old file was just deleted, so
			// appending starts from an empty file. An IOException here is swallowed, and the
			// method then returns false.
			FileOutputStream = context.openFileOutput(outputfilepath, 32768);
			isSuccess = writeData(FileOutputStream,outputdata);
		}catch(IOException e){
		    }
		
		return (isSuccess);
	}
	
/**
 * Plist ファイルの書き込み（パス指定）<br>
 * @param  outputfilepath  	出力パス
 * @param  outputdata  		出力データ
 * @return  		成否
 **/
	@SuppressWarnings("rawtypes")
	public static Boolean writePlistFileWithPath(String outputfilepath, HashMap outputdata)
	{
		Boolean  isSuccess 		= false;
		FileOutputStream fos;
		
		// The existing file is deleted so that the append-mode open below starts empty. Missing
		// parent directories are created so that a path inside a new folder can still be opened.
		File file = new File(outputfilepath);
		if (file.exists()){
			file.delete();
		}
		if (file.getParentFile() != null){
			file.getParentFile().mkdirs();
		}				

		try {
			//追記モードで開く
			fos = new FileOutputStream(file,true);
			// The stream is handed to writeData, which closes it through its writer whatever the
			// outcome.
			isSuccess = writeData(fos,outputdata);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e("FileNotFoundException", e.getMessage());
		}
		
		return (isSuccess);
	}
	
/**
 * Plist ファイルの書き込み本体
 * @param  fos 			ファイルストリーム
 * @param  outputdata  	出力データ
 * @return  		成否
 **/
	@SuppressWarnings("rawtypes")
	private static Boolean writeData(FileOutputStream fos, HashMap outputdata)
	{
		Boolean  isSuccess 				= false;
		// Closing this writer in the finally block also closes fos. The OutputStreamWriter gets no
		// charset, so it uses the platform default, which is UTF-8 on Android and matches the
		// header's declaration.
		BufferedWriter bufferwriter		= new BufferedWriter(new OutputStreamWriter( fos ));			

		try {
			bufferwriter.write(HEADER_KEY);
			bufferwriter.write(HEADER_TYPE_KEY);
			bufferwriter.write(HEADER_VERSION_KEY);
			bufferwriter.flush();

			// The root dictionary is written at depth 0. The closing plist tag is added only when
			// the whole tree reported success.
			isSuccess = writeHashMapValue(outputdata,bufferwriter,0);
			
			if (isSuccess)
			{
				bufferwriter.write(PLIST_END_KEY);
				bufferwriter.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			if (bufferwriter != null) {
				try {
					bufferwriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return (isSuccess);
	}

	/**
	 * カテゴリ Plist ファイルの書き込み（パス指定）<br>
	 * @param  outputfilepath  	出力パス
	 * @param  outputdata  		出力データ
	 * @return  		成否
	 **/
		@SuppressWarnings("rawtypes")
		public static Boolean writeCategoryPlistFileWithPath(String outputfilepath, ArrayList outputdata)
		{
			Boolean  isSuccess 		= false;
			FileOutputStream fos;
			
			File file = new File(outputfilepath);
			if (file.exists()){
				file.delete();
			}
			if (file.getParentFile() != null){
				file.getParentFile().mkdirs();
			}				
			
			
			try {
				//追記モードで開く
				fos = new FileOutputStream(file,true);
				// Ownership of fos passes to writeArrayListData, which closes it.
				isSuccess = writeArrayListData(fos,outputdata);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e("FileNotFoundException", e.getMessage());
			}
			
			return (isSuccess);
		}
		
	/**
	 * カテゴリ Plist ファイルの書き込み本体
	 * @param  fos 			ファイルストリーム
	 * @param  outputdata  	出力データ
	 * @return  		成否
	 **/
		@SuppressWarnings("rawtypes")
		private static Boolean writeArrayListData(FileOutputStream fos,ArrayList outputdata)
		{
			Boolean  isSuccess 				= false;
			BufferedWriter bufferwriter		= new BufferedWriter(new OutputStreamWriter( fos ));			

			try {
				bufferwriter.write(HEADER_KEY);
				bufferwriter.write(HEADER_TYPE_KEY);
				bufferwriter.write(HEADER_VERSION_KEY);
				bufferwriter.flush();

				// The root array is written at depth 0. Unlike writeData, this method writes the
				// closing plist tag whatever this result is.
				isSuccess = writeArrayListValue(outputdata,bufferwriter,0);

				bufferwriter.write(PLIST_END_KEY);
				bufferwriter.flush();
			} catch (IOException e) {
				e.printStackTrace();

			} finally {
				if (bufferwriter != null) {
					try {
						bufferwriter.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			return (isSuccess);
		}
	
/**
 * ArrayListの書き込み処理
 * @param  ArrayListData	ArrayList
 * @param  fos 			ライター
 * @param  tabcnt  		タブ数（0スタート）
 * @return  		成否
 **/
	@SuppressWarnings("rawtypes")
	private static Boolean writeArrayListValue(ArrayList ArrayListData,BufferedWriter fos, int tabcnt)
	{
		Boolean  isSuccess 				= false;
		StringBuilder strBuild 			= null;
		Object checkObj 				= null;
		
		// A null list writes nothing and returns false. An empty list writes a single <array/>
		// line and returns true.
		if (ArrayListData != null)
		{
			if (ArrayListData.size() > 0)
			{
				try {
					
					//Arrayの開始
					strBuild 	= createTabString(tabcnt);
					strBuild.append(ARRAY_KEY);
					fos.write(new String(strBuild));
					
					// Elements go one tab deeper than the array tags. For example, an array at
					// depth 1 puts its items at depth 2.
					int tmpTabCount = tabcnt + 1;
					
					for (int count=0;count<ArrayListData.size();count++)
					{
						checkObj = (Object)ArrayListData.get(count);
						// Elements are passed with no key. The loop does not stop on a failed
						// element, so the value returned is that of the last element written.
						isSuccess = checkObject(null, checkObj, fos, tmpTabCount);
					}
					
					//Arrayの終了
					strBuild 	= createTabString(tabcnt);
					strBuild.append(ARRAY_END_KEY);
					fos.write(new String(strBuild));
					
				}catch(IOException e){
					e.printStackTrace();
					isSuccess = false;
			    }
			}else{
				try {
					strBuild 	= createTabString(tabcnt);
					strBuild.append(ARRAY_EMPTY_KEY);
					fos.write(new String(strBuild));
					isSuccess = true;
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return (isSuccess);
	}

/**
 * HashMapの書き込み処理
 * @param  inhashMap  	ハッシュマップ
 * @param  fos 			ライター
 * @param  tabcnt  		タブ数（0スタート）
 * @return  		成否
 **/
	@SuppressWarnings("rawtypes")
	public static Boolean writeHashMapValue(HashMap inhashMap,BufferedWriter fos, int tabcnt)
	{
		Boolean  isSuccess 				= true;
		StringBuilder keystrBuild 		= null;
		StringBuilder strBuild 			= null;
		String key						= null;
		Object checkObj 				= null;
		
		try {
			// A non-empty map writes an open and close dict pair with key/value lines between
			// them. An empty map becomes a single <dict/> line.
			if (inhashMap.isEmpty() == false)
			{
				//Dictionaryの開始
				keystrBuild = createTabString(tabcnt);
				keystrBuild.append(DICTIONARY_KEY);
				fos.write(new String(keystrBuild));
				
				int tmpTabCount = tabcnt + 1;
				
				// Keys are written in HashMap iteration order, which is not insertion order. Every
				// key is cast to String, so keys of any other type throw ClassCastException here.
				for (Iterator iter = inhashMap.keySet().iterator(); iter.hasNext();) 
				{
					key = (String) iter.next();
					checkObj = (Object)inhashMap.get(key);   //特定のキーを条件にして検索。オブジェクトの種類を確認

					strBuild 	= createTabString(tmpTabCount);
					strBuild.append(KEY_KEY);
					// Only the exact key "Name" is lowercased. Keys are not passed through
					// sanitizing, so they are written verbatim.
					if (key.equals("Name")) {
						//キー名を変更（Name -> name)
						strBuild.append(key.toLowerCase());
					} else {
						strBuild.append(key);
					}
					strBuild.append(KEY_END_KEY);
					fos.write(new String(strBuild));
						
					isSuccess = checkObject(key, checkObj, fos, tmpTabCount);
					
					// The first failing value ends the loop, but the closing dict tag below is
					// still written and false is returned.
					if (isSuccess == false)
					{
						break;
					}
				}
				//Dictionaryの終了
				keystrBuild = createTabString(tabcnt);
				keystrBuild.append(DICTIONARY_END_KEY);
				fos.write(new String(keystrBuild));
				
			}else{
				strBuild 	= createTabString(tabcnt);
				strBuild.append(DICTIONARY_EMPTY_KEY);
				fos.write(new String(strBuild));
				isSuccess = true;
			}
		}catch(IOException e){
			e.printStackTrace();
			isSuccess = false;
	    }

		return (isSuccess);
	}
	

/**
 * 利用する型によって書き込み先を変更
 * @param  inCheckObj  	書き込みデータ
 * @param  fos 			ライター
 * @param  tabcnt  		タブ数（0スタート）
 * @return  		成否
 **/
	@SuppressLint("SimpleDateFormat")
	private static Boolean writeObjectValue(Object inCheckObj, BufferedWriter fos ,int tabcnt) {
		
			Boolean  isSuccess 				= true;
			// The tabs, tags and value are assembled into one line and written in a single call. A
			// value of any type not matched below, including null, adds nothing after the tabs and
			// still returns true.
			StringBuilder strBuild 			= createTabString(tabcnt);
			String dateStr					= "";
			String dataStr					= "";
			byte[] saveData;
			
			try {
			    if (inCheckObj instanceof String) {
			    	strBuild.append(STRING_KEY);
			    	//特殊文字のエスケープ
			    	String saveStr = (String)inCheckObj;
			    	String Str2 = sanitizing(saveStr);
			    	strBuild.append(Str2);
			    	strBuild.append(STRING_END_KEY);
			    	
				} else if (inCheckObj instanceof Integer) {
			    	strBuild.append(INTEGER_KEY);
			    	strBuild.append(String.valueOf(inCheckObj));
			    	strBuild.append(INTEGER_END_KEY);
				} else if ((inCheckObj instanceof Double) || (inCheckObj instanceof Float)) {
			    	strBuild.append(REAL_KEY);
			    	strBuild.append(String.valueOf(inCheckObj));
			    	strBuild.append(REAL_END_KEY);
				} else if (inCheckObj instanceof Date) {
			    	
					// 日付は yyyy-MM-dd'T'HH:mm:ss'Z' (GMT) 形式で出力
			  		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			  		dateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
			  		// Each call builds a new formatter fixed to GMT. For example, new Date(0) is
			  		// written as 1970-01-01T00:00:00Z.
			  		dateStr = dateformat.format((Date) inCheckObj);
			    	strBuild.append(DATE_KEY);
			    	strBuild.append(dateStr);
			    	strBuild.append(DATE_END_KEY);
				} else if (inCheckObj instanceof byte[]) {
			    	saveData = (byte[])inCheckObj;
			    	// Byte arrays are Base64-encoded with the Android DEFAULT flags, and the
			    	// result is placed between data tags.
			    	dataStr = Base64.encodeToString(saveData, Base64.DEFAULT);
			    	strBuild.append(DATA_KEY);
			    	strBuild.append(dataStr);
			    	strBuild.append(DATA_END_KEY);
				} else if (inCheckObj instanceof Boolean) {
					if (((Boolean)inCheckObj).booleanValue() == true) {
						strBuild.append(TRUE_KEY);
					} else {
						strBuild.append(FALSE_KEY);
					}
				}
				
				// Flushing after each value pushes every line out to the stream before the next
				// one is built.
				fos.write(new String(strBuild));
				fos.flush();
				
			}catch(IOException e){
				isSuccess = false;
		    } catch (Throwable e) {
		    	throw e;
		    }

		return (isSuccess);
	}

/**
 * オブジェクトを調べて書き込み処理を変更
 * @param  inKey		データキー
 * @param  inObj  		書き込みデータ
 * @param  inWriter 	ライター
 * @param  tabCount  	タブ数（0スタート）
 * @return  		成否
 **/
	@SuppressWarnings("rawtypes")
	private static Boolean checkObject(String inKey, Object inObj, BufferedWriter inWriter, int tabCount) {
		Boolean  isSuccess = false;
		
		// instanceof also matches subclasses, so a LinkedHashMap goes to writeHashMapValue. A List
		// that is not an ArrayList goes to writeObjectValue.
		if (inObj instanceof ArrayList) {
			isSuccess = writeArrayListValue((ArrayList)inObj, inWriter, tabCount);
		} else if (inObj instanceof HashMap) {
			isSuccess = writeHashMapValue((HashMap)inObj, inWriter, tabCount);
		} else {
			isSuccess = writeObjectValue(inObj, inWriter, tabCount);
		}
		
		return (isSuccess);
	}
	
	
/**
 * 
 * @param  tabcnt  		タブ数（0スタート）
 * @return StringBuilder 
 **/
	
	private static StringBuilder createTabString(int tabcnt) {
		// For example, tabcnt 2 returns "\t\t", and 0 or any negative count returns an empty
		// builder.
		StringBuilder strBuild = new StringBuilder();
		
		int counter;
		
		for (counter=0;counter<tabcnt;counter++)
		{
			strBuild.append(TAB_KEY);										// タブを設定
		}
		return strBuild;
	}

	private static String sanitizing(String str) {
		// Null and empty strings are returned unchanged.
		if ((str != null) && (!"".equals(str)) ) {

			// The ampersand must be replaced first. Otherwise the entities added below would be
			// escaped again; "<" would become "&amp;lt;" instead of "&lt;".
			str = str.replaceAll("&", "&amp;");

			// The patterns used are literal characters with no regex meaning, so replaceAll
			// behaves as a plain replace. For example, a<b becomes a&lt;b.
			str = str.replaceAll("<", "&lt;");

			str = str.replaceAll(">", "&gt;");

			str = str.replaceAll("\"", "&quot;");

			str = str.replaceAll("'", "&#39;");

		}

		return str;

	}

}
