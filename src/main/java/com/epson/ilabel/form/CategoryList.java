package com.epson.ilabel.form;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The category list of a form type (W003). XStream reads it from the element "category", whose
 * repeated "list" children are the CategoryItems. add() stores copies, as ContentList does.
 */
@XStreamAlias("category")
public class CategoryList implements Serializable {
	@XStreamImplicit
	public List<CategoryItem> list=new ArrayList<CategoryItem>();

	public CategoryList() {
	}

	/**
	 * Deep-copies every item, content lists included. The list and its elements must be non-null.
	 */
	public CategoryList(List<CategoryItem> list) {
		this.list=new ArrayList<CategoryItem>();
		for(int i=0;i<list.size();i++){
			this.list.add(list.get(i).deepCopy());
		}
	}

	public CategoryList deepCopy() {
		return new CategoryList(list);
	}

	public boolean add(CategoryItem categoryItem) {
		if((list!=null)&&(categoryItem!=null)) {
			return list.add(categoryItem.deepCopy());
		} else {
			return false;
		}
	}

	/**
	 * Matches by identity: pass an element taken from list, such as one from getCategoryItemForId.
	 */
	public boolean remove(CategoryItem categoryItem) {
		if((list!=null)&&(categoryItem!=null)) {
			return list.remove(categoryItem);
		} else {
			return false;
		}
	}

	/**
	 * The first item with this id, or null.
	 */
	public CategoryItem getCategoryItemForId(String id){
		for(Iterator<CategoryItem> i=list.iterator();i.hasNext();) {
			CategoryItem categoryItem= i.next();
			if(categoryItem.id!=null && categoryItem.id.equals(id))	return categoryItem;
		}
		return null;
	}

	/**
	 * One map per category (see CategoryItem.toHashMap), in list order: the array that the
	 * category plists hold.
	 */
	public ArrayList<Object> toArrayList(){
		ArrayList<Object> categoryArray = new ArrayList<Object>();
		for(Iterator<CategoryItem> i=list.iterator();i.hasNext();) {
			categoryArray.add(i.next().toHashMap());
		}
		return categoryArray;
	}

	/**
	 * Like toArrayList, with fdate and ftime in every category and only the contents that have an
	 * fdate.
	 */
	public ArrayList<Object> toArrayListWithTimestamp(String fdate,String ftime){
		ArrayList<Object> categoryArray = new ArrayList<Object>();
		for(Iterator<CategoryItem> i=list.iterator();i.hasNext();) {
			categoryArray.add(i.next().toHashMapWithTimestamp(fdate,ftime));
		}
		return categoryArray;
	}
}
