/*
 * Shows a list of two 2D symbol types and, on a tap, opens the editing fragment for the chosen
 * type in the shared root container. The public setters store their values in the arguments Bundle
 * created in init, and the private getters read them back. Those values are handed on unchanged to
 * the next fragment, together with the callback target tag. After each transition, touch events
 * are suppressed briefly. A tag check skips the transition when a fragment of the same class is
 * already present.
 */
package com.epson.ilabel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import java.io.Serializable

/**
 * 2Dシンボルの種類選択Fragment
 */
class Barcode2DTypesListFragment() : FragmentBase() {
    private var mListView: ListView? = null

    /**
     * Arguments are created here so the setters work right after construction; if the Bundle were
     * absent, the arguments?.put calls would silently drop their values.
     */
    init {
        // 設定値は引数のBundleに保持する
        arguments = Bundle()
    }

    fun setShowsToolbar(showsToolbar: Boolean) {
        this.arguments?.putBoolean("ShowsToolbar", showsToolbar)
    }

    private fun getShowsToolbar(): Boolean {
        // Defaults to true when setShowsToolbar was never called.
        return requireArguments().getBoolean("ShowsToolbar", true)
    }

    fun setPrinterInformation(printerInformation: Map<String, String>?) {
        // Only Serializable maps are stored; a null or non-serializable map leaves any earlier
        // value in place.
        if (printerInformation is Serializable) {
            this.arguments?.putSerializable("PrinterInformation", printerInformation)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun getPrinterInformation(): Map<String, String>? {
        // The safe cast yields null when the key is absent or holds another type; the key and
        // value types of the map are not checked.
        return requireArguments().getSerializable("PrinterInformation") as? Map<String, String>
    }

    fun setInitialPrinterStatus(initialPrinterStatus: Map<String, Int>?) {
        if (initialPrinterStatus is Serializable) {
            this.arguments?.putSerializable("InitialPrinterStatus", initialPrinterStatus)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun getInitialPrinterStatus(): Map<String, Int>? {
        return requireArguments().getSerializable("InitialPrinterStatus") as? Map<String, Int>
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        mListView = view?.findViewById(R.id.listView)

        // Without an attached activity the adapter is null and the list stays empty.
        val adapter: ArrayAdapter<String>? = activity?.let { ArrayAdapter<String>(it, R.layout.simple_list_item_off_white) }
        adapter?.add(getString(R.string.BarcodeType_QRCode))
        adapter?.add(getString(R.string.DataMatrix))

        mListView?.adapter = adapter
        mListView?.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val type = adapter?.getItem(position)

            // The tapped label is compared against the same string resources used to fill the
            // adapter, so both must stay in sync; a label that matches neither branch does
            // nothing.
            when (type) {
                getString(R.string.BarcodeType_QRCode) -> {
                    // QRコード選択時
                    val nextFragment = QRCodeFragment()
                    nextFragment.callbackTargetTag = callbackTargetTag
                    nextFragment.setPrinterInformation(getPrinterInformation())
                    nextFragment.setInitialPrinterStatus(getInitialPrinterStatus())
                    nextFragment.setShowsToolbar(getShowsToolbar())
                    showFragment(nextFragment)
                }
                getString(R.string.DataMatrix) -> {
                    // データマトリックス選択時
                    val nextFragment = DataMatrixFragment()
                    nextFragment.callbackTargetTag = callbackTargetTag
                    nextFragment.setPrinterInformation(getPrinterInformation())
                    nextFragment.setInitialPrinterStatus(getInitialPrinterStatus())
                    nextFragment.setShowsToolbar(getShowsToolbar())
                    showFragment(nextFragment)
                }
            }
        }

        return view
    }

    private fun showFragment(fragment: Fragment?) {
        fragment ?: return

        // 既に同じfragmentが表示されていたら無視する(連打対策)
        if (parentFragmentManager.findFragmentByTag(fragment.javaClass.name) != null) {
            return
        }

        val transaction = parentFragmentManager.beginTransaction()
        // The class name is also the tag looked up above, so a second tap before this fragment is
        // removed is ignored.
        transaction.replace(R.id.view_root_container, fragment, fragment.javaClass.name)
        // Adding to the back stack lets Back return to this list.
        transaction.addToBackStack(null)
        transaction.commit()

        suppressTapEventTransiently()
    }

    private fun suppressTapEventTransiently() {
        // 500ミリ秒だけタッチイベントを抑制する
        suppressTouchEventTransiently(500)
    }
}
