/*
 * Serializable record of one file or folder entry, holding its directory flag, parent path, name,
 * id and download URL, all set by the constructor.
 */
package com.epson.ilabel.onlineservice;

import java.io.Serializable;

public class SerializableFileEntry implements Serializable{
	public boolean	isDir;
	public String	parentPath;
	public String	fileName;
	public String	id;
	public String	downloadUrl;

	public SerializableFileEntry(boolean isDir, String parentPath, String fileName, String id, String downloadUrl){
		this.isDir = isDir;
		this.parentPath = parentPath;
		this.fileName = fileName;
		this.id = id;
		this.downloadUrl = downloadUrl;
	}
}
