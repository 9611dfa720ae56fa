/*
 * Holds a category's content items and stores copies of incoming items: the copying constructor,
 * deepCopy and add all keep deep copies. The two list builders turn active items, those whose
 * state is "true", "Stay" or "Up", into maps for output.
 */
package com.epson.ilabel.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContentList implements Serializable {
	public List<ContentItem> list=new ArrayList<ContentItem>();

	public ContentList() {
	}

	public ContentList(List<ContentItem> list) {
		this.list=new ArrayList<ContentItem>();
		for(int i=0;i<list.size();i++){
			this.list.add(list.get(i).deepCopy());
		}
	}
	
    public ContentList deepCopy() {
    	return new ContentList(list);
    }

    public boolean add(ContentItem contentItem) {
		if((list!=null)&&(contentItem!=null)) {
			return list.add(contentItem.deepCopy());
		} else {
			return false;
		}
	}
	
	/**
	 * ContentItem does not override equals, so only the exact object held in list is removed. An
	 * object passed earlier to add is not that object, because add stored a copy.
	 */
	public boolean remove(ContentItem contentItem) {
		if((list!=null)&&(contentItem!=null)) {
			return list.remove(contentItem);
		} else {
			return false;
		}
	}

	public void setCategoryId(String categoryId) {
		if(list==null) {
			return;
		}
		for(Iterator<ContentItem> i=list.iterator();i.hasNext();) {
			i.next().setCategoryId(categoryId);
		}
	}
	
	/**
	 * Returns the first item whose name equals the argument, or null.
	 */
	public ContentItem getContentItemForName(String name){
		for(Iterator<ContentItem> i=list.iterator();i.hasNext();) {
			ContentItem contentItem= i.next();
			if(contentItem.name.equals(name))	return contentItem;
		}
		return null;
	}

	public ArrayList<Object> toArrayList(boolean output_timestamp){
		ArrayList<Object> contentArray = new ArrayList<Object>();
		for(Iterator<ContentItem> i=list.iterator();i.hasNext();) {
			ContentItem contentItem= i.next();
			// With output_timestamp set, items that have no fdate are skipped before the state
			// check.
			if( (output_timestamp==true) && (contentItem.fdate==null) ) continue;
			if( contentItem.state.equals("true")||contentItem.state.equals("Stay")||contentItem.state.equals("Up") ) {
				contentArray.add(contentItem.toHashMap());
			}
		}
		return contentArray;
	}

	public ArrayList<Object> toArrayListWithTimestamp(String fdate,String ftime){
		ArrayList<Object> contentArray = new ArrayList<Object>();
		for(Iterator<ContentItem> i= list.iterator();i.hasNext();) {
			ContentItem contentItem= i.next();
			// Items without an fdate are skipped here every time, and the given fdate and ftime go
			// into every map.
			if( (contentItem.fdate==null) ) continue;
			if( contentItem.state.equals("true")||contentItem.state.equals("Stay")||contentItem.state.equals("Up") ) {
				contentArray.add(contentItem.toHashMapWithTimestamp(fdate,ftime));
			}
		}
		return contentArray;
	}
	
	/**
	 * States "0" and "1" count as active in the list builders only after this conversion.
	 */
	public void correctStates(){
		for(Iterator<ContentItem> i= list.iterator();i.hasNext();) {
			ContentItem contentItem= i.next();
			contentItem.correctState();
		}
	}

}
