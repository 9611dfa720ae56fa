package com.epson.ilabel;

/**
 * カタログフォーム一覧: the form list of the "Catalog" forms. A chosen form opens its print screen.
 */
public class CatalogFragment extends FormListFragment {

	@Override
	protected String getFormType() {
		return "Catalog";
	}
}
