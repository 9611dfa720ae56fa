package com.epson.ilabel;

/**
 * レイアウトフォーム一覧: the form list of the "Layout" forms. A chosen form goes back to the
 * callback target.
 */
public class LayoutFragment extends FormListFragment {

	@Override
	protected String getFormType() {
		return "Layout";
	}
}
