/*
 * Holds the tape renderers for one label, the index of the active renderer, its catalog category
 * and file name, and flags that mark Mix-Length, CSV and PDF labels. The constructors copy a given
 * list into a new ArrayList, and getRendererList returns a further copy, so callers never share
 * the stored list itself. When the stored category is not the Mix-Length name, the two catalog
 * getters replace the stored values with fixed names chosen by the flags. getActiveRenderer falls
 * back to the first renderer when the index is past the end of the list.
 */
package com.epson.ilabel.common;

import com.epson.ilabel.draw.renderer.TapeRenderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * テープ、ラベル情報
 */
public class
TapeInfo implements Serializable
{
	/**
	 * Both catalog getters compare the stored category with this name, and getCatalogFileName also
	 * returns it for mix-length labels in any other category.
	 */
	public static final String MixLengthCategoryName = "Mix-Length";

	private List<TapeRenderer> mRendererList;	//!< カスタマイズテープ一覧
	private int mActiveIndex;	//!< アクティブなカスタマイズテープインデックス
	private String mCatalogCategory;	//!< カタログカテゴリー
	private String mCatalogFileName;	//!< カタログファイル名
	private boolean mIsMixLength;	//!< Mix-Lengthラベル判定フラグ
	private boolean mIsCSV;	//!< CSVファイル判定フラグ
	private boolean mIsPdfLabel;	//!< PDFテンプレート判定フラグ

	/**
	 * コンストラクタ
	 */
	public
	TapeInfo(List<TapeRenderer> renderer_list, int active_idx, String catalog_category, String catalog_filename,
			 boolean is_mix, boolean is_csv, boolean is_pdf)
	{
		// A null list leaves mRendererList null, and the single-renderer constructor relies on
		// this before it builds its own list.
		if (renderer_list != null)
		{
			mRendererList = new ArrayList<TapeRenderer>(renderer_list);
		}
		mActiveIndex = active_idx;
		mCatalogCategory = catalog_category;
		mCatalogFileName = catalog_filename;
		mIsMixLength = is_mix;
		mIsCSV = is_csv;
		mIsPdfLabel = is_pdf;
	}

	/**
	 * コンストラクタ
	 */
	public
	TapeInfo(List<TapeRenderer> renderer_list, int active_idx, String catalog_category, String catalog_filename) {
		this(renderer_list,active_idx, catalog_category, catalog_filename, false,false,false);
	}

	/**
	 * コンストラクタ
	 */
	public
	TapeInfo(TapeRenderer renderer, String catalog_category, String catalog_filename) {
		// Passing null skips the copy in the main constructor, and active index 0 then selects the
		// one renderer added below.
		this(null,0, catalog_category, catalog_filename);
		mRendererList = new ArrayList<TapeRenderer>();
		mRendererList.add(renderer);
	}

	/**
	 * カスタマイズテープ一覧取得
	 */
	public List<TapeRenderer>
	getRendererList() {
		// The copy lets callers add or reorder entries without changing this object, but the
		// renderer objects themselves are shared.
		return new ArrayList<TapeRenderer>(mRendererList);
	}

	/**
	 * 内容が空でないカスタマイズテープ一覧取得。
	 */
	public List<TapeRenderer>
	getRenderersNotEmpty() {
		List<TapeRenderer> list = new ArrayList<TapeRenderer>();
		for (TapeRenderer renderer : mRendererList) {
			if (renderer.isContentEmpty() == false) {
				list.add(renderer);
			}
		}
		return list;
	}

	/**
	 * アクティブなカスタマイズテープインデックス取得
	 */
	public int
	getActiveIndex() {
		return mActiveIndex;
	}

	/**
	 * カタログカテゴリ取得
	 */
	public String getCatalogCategory()
	{
		// Mix-Length以外のカテゴリでCSV/PDFの場合は
		// カタログカテゴリ名を CSV/PDF とする。
		if (!mCatalogCategory.equals(MixLengthCategoryName)) {
			// CSV is checked before PDF, so a label with both flags set in any category other than
			// Mix-Length reports "CSV"; the Mix-Length flag is ignored here.
			if (mIsCSV) {
				return "CSV";
			}
			if (mIsPdfLabel) {
				return "PDF";
			}
		}
		return mCatalogCategory;
	}

	/**
	 * カタログファイル名取得
	 */
	public String getCatalogFileName()
	{
		// Mix-Length以外のカテゴリでMix/CSV/PDFの場合は
		// カタログファイル名を Mix/CSV/PDF のいずれかとする。
		if (!mCatalogCategory.equals(MixLengthCategoryName)) {
			// The Mix-Length flag is checked first, so it outranks CSV and PDF for the file name
			// even though getCatalogCategory does not consult it.
			if (mIsMixLength) {
				return MixLengthCategoryName;
			}
			if (mIsCSV) {
				return "CSV";
			}
			if (mIsPdfLabel) {
				return "PDF";
			}
		}
		return mCatalogFileName;
	}

	/**
	 * MixLength判定
	 */
	public boolean
	isMixLength() {
		return mIsMixLength;
	}

	/**
	 * CSV判定
	 */
	public boolean
	isCSV() {
		return mIsCSV;
	}

	/**
	 * PDFテンプレート判定
	 */
	public boolean
	isPdfLabel() {
		return mIsPdfLabel;
	}

	/**
	 * アクティブなカスタマイズテープ取得
	 */
	public TapeRenderer
	getActiveRenderer() {
		// An index at or past the end falls back to the first renderer, e.g. index 3 with two
		// renderers returns element 0; an empty list gives null.
		if (mActiveIndex < mRendererList.size())
		{
			return mRendererList.get(mActiveIndex);
		}
		else
		{
			if (mRendererList.size() > 0)
			{
				return mRendererList.get(0);
			}
		}
		return null;
	}
}
