/*
 * Represents one form category: its name, id, enabled flag and an optional ContentList. XStream
 * maps the class to a "list" element and leaves contentList out. The copying constructor and
 * deepCopy duplicate the content list, and both map builders emit only active content.
 */
package com.epson.ilabel.form;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.HashMap;

@XStreamAlias("list")
public class CategoryItem implements Serializable {
	public String name;
	public String id;
	public boolean enable;
	@XStreamOmitField
	public ContentList contentList=null;
	
	public CategoryItem() {
	}

	/**
	 * name and id must be non-null here. A non-null contentList is deep-copied so the new item
	 * shares no content objects with the caller.
	 */
	public CategoryItem(String name,String id,boolean enable,ContentList contentList) {
		this.name=new String(name);
		this.id=new String(id);
		this.enable=enable;
		if(contentList!=null) {
			this.contentList=contentList.deepCopy();
		}
	}
	
    public CategoryItem deepCopy() {
    	return new CategoryItem(name,id,enable,contentList);
    }
	
    /**
     * Expects name and id to be set. Content is listed without the fdate filter.
     */
    public HashMap<String,Object> toHashMap() {
    	HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("Category", new String(name));
		map.put("ID", new String(id));
		if(contentList!=null) map.put("Content", contentList.toArrayList(false));
		return map;
    }

    /**
     * Null values are left out of the map. Passing true to toArrayList keeps only content items
     * that have an fdate.
     */
    public HashMap<String,Object> toHashMapWithTimestamp(String fdate,String ftime) {
    	HashMap<String,Object> map = new HashMap<String,Object>();
    	if(name!=null) map.put("Category", new String(name));
    	if(id!=null) map.put("ID", new String(id));
    	if(fdate!=null) map.put("fdate", new String(fdate));
    	if(ftime!=null) map.put("ftime", new String(ftime));
    	if(contentList!=null) map.put("Content", contentList.toArrayList(true));
    	return map;
    }

}
