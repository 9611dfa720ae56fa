/*
 * Lets the user choose how a CSV file is read (header on or off, first data row, row count and
 * delimiter) and previews the rows this gives. Tapping a settings row opens a NumberOfLabelDialog
 * loaded with that setting's range and current value. The picked value comes back in
 * onPickNumberOfLabels, which changes labelData.terms, updates the row's text and, if a term
 * changed, calls readCsv again. readCsv reloads the whole file, slices it by the terms, stores the
 * header, rows and column names in labelData and refills the list. Done hands labelData to the
 * callback target and pops the CSV back stack; Cancel only pops.
 */
package com.epson.ilabel.csv

import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.epson.ilabel.FragmentBase
import com.epson.ilabel.R
import com.epson.ilabel.adapter.CsvListViewAdapter
import com.epson.ilabel.common.NumberOfLabelDialog
import com.orangesignal.csv.Csv
import com.orangesignal.csv.CsvConfig
import com.orangesignal.csv.handlers.StringArrayListHandler
import java.io.File
import kotlin.ranges.IntRange

/**
 * Argument key under which newInstance stores the CSV path or URI that onCreate reads back.
 */
private const val ARG_PARAM1 = "CSVFILENAME"

/**
 * A simple [Fragment] subclass.
 * Use the [CsvSettingFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class CsvSettingFragment : FragmentBase(), NumberOfLabelDialog.Callback {

    /**
     * Implemented by the callback target to receive the settings when Done is tapped.
     */
    interface SelectCsvInfoListener {
        fun onSelectCsvInfo(csvData: CsvLabelData)
    }

    /**
     * Id of the settings row whose dialog is open, so onPickNumberOfLabels knows which term the
     * picked value belongs to; null until a row is tapped.
     */
    private var curSettingId:Int? = null
    /**
     * Replaced on every readCsv call to match the chosen delimiter.
     */
    var csvCfg = CsvConfig(',', '\"', '\"')
    /**
     * A single handler instance is reused for every load.
     */
    val csvHandler = StringArrayListHandler()
    private var csvFilename: String = ""
    private val csvTerm:CsvTerm = CsvTerm(true,1,99,CSVDelim.COMMA)
    private val oldCsvTerm:CsvTerm = CsvTerm(true,1,99,CSVDelim.COMMA)
    /**
     * Built before onCreate runs, so its file name is the empty default until onCreate sets it.
     */
    private var labelData: CsvLabelData = CsvLabelData(csvFilename, csvTerm, mutableMapOf(), mutableListOf(), mutableListOf(), "", "", oldCsvTerm, 0, 0)
    /**
     * Both selections are comma-joined label lists that are split and indexed by the dialog value,
     * so a translated label containing a comma would shift every index after it.
     */
    private lateinit var csvHeaderSelection: String
    private lateinit var csvDelimitorSelection: String
    private val csvDelims: Array<String> = arrayOf(",", "¥t", " ")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            csvFilename = it.getString(ARG_PARAM1) ?: ""
        }
        // Needed because labelData was built with the path still empty.
        labelData.fileName = csvFilename
        // On comes first so that index 0 means header on, matching the CURVAL the dialog is given.
        csvHeaderSelection = getString(R.string.CSV_Setting_Header_On) + "," + getString(R.string.CSV_Setting_Header_Off)
        csvDelimitorSelection = getString(R.string.CSV_Setting_Delimiter_Comma) + "," +
                getString(R.string.CSV_Setting_Delimiter_Tab) + "," +
                getString(R.string.CSV_Setting_Delimiter_Period)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Layout and header buttons are set before the base class builds the view.
        setContentResourceId(R.layout.fragment_csv_setting)
        setHeaderRightButtonType(HeaderButtonType.Done)
        setHeaderLeftButtonType(HeaderButtonType.Cancel)
        // Inflate the layout for this fragment
        return super.onCreateView(inflater, container, savedInstanceState)!!.apply {
            setDisplay(this)
        }
    }

    /**
     * Reads the file once the view exists, since readCsv fills the list and enables Done.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view,savedInstanceState)
        readCsv(view)
    }

    /**
     * Rebuilds the screen in place on a configuration change; labelData is a field, so the chosen
     * terms survive and the file is read again with them.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Throws NullPointerException when no view exists yet.
        val rootView = view ?: throw NullPointerException("null cannot be cast to non-null type android.view.ViewGroup")
        val parent = rootView as ViewGroup
        // Old children are removed before the re-inflated view is added, so only one copy of the
        // layout remains.
        parent.removeAllViewsInLayout()

        val newView = onCreateView(requireActivity().layoutInflater, rootView, null)
        if (newView != null) {
            parent.addView(newView)
            setConfigurationChanged(newView)
            setDisplay(newView)
            readCsv(newView)
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Wires the header buttons and the four settings rows, then shows the current terms.
     */
    private fun setDisplay(rootView: View) {
        setHeaderRightButtonType(HeaderButtonType.Done)
        setHeaderLeftButtonType(HeaderButtonType.Cancel)
        rootView.findViewById<Button>(R.id.button_right).setOnClickListener {
            btnCompleteOnClick()
        }
        rootView.findViewById<Button>(R.id.button_left).setOnClickListener {
            showHomeFragment()
        }

        // One listener serves all four rows and tells them apart by view id.
        val inputSetting = InputSettingListener()
        rootView.findViewById<LinearLayout>(R.id.view_csv_header).setOnClickListener(inputSetting)
        rootView.findViewById<LinearLayout>(R.id.view_csv_startline).setOnClickListener(inputSetting)
        rootView.findViewById<LinearLayout>(R.id.view_csv_linecount).setOnClickListener(inputSetting)
        rootView.findViewById<LinearLayout>(R.id.view_csv_delimitor).setOnClickListener(inputSetting)

        rootView.findViewById<TextView>(R.id.tx_header).text = getString(if (labelData.terms.isHeader) R.string.CSV_Setting_Header_On else R.string.CSV_Setting_Header_Off)
        rootView.findViewById<TextView>(R.id.tx_startLine).text = labelData.terms.startRow.toString()
        rootView.findViewById<TextView>(R.id.tx_lineCount).text = labelData.terms.rows.toString()
        // The delimiter's value is used as an index into the three labels, so it must stay within
        // 0 to 2.
        rootView.findViewById<TextView>(R.id.tx_Delimitor).text = csvDelimitorSelection.split(",")[labelData.terms.delimitor.value]
    }

    /**
     * May be called with a null view; parsing and labelData updates still happen, but no widgets
     * change.
     */
    fun readCsv(rootView: View?) {
        when (labelData.terms.delimitor) {
            CSVDelim.COMMA -> { csvCfg = CsvConfig(',', '\"', '\"') }

            CSVDelim.TAB -> { csvCfg = CsvConfig('\t', '\"', '\"')}

            CSVDelim.SPACE -> { csvCfg = CsvConfig(' ', '\"', '\"') }
        }
        csvCfg.breakString = "\n"
        // A line ending the file, or a blank one, is no row.
        csvCfg.isIgnoreEmptyLines = true

        // Content and file URIs are read through the ContentResolver. Anything else is treated as
        // a file path.
        val result: List<Array<String>> = if (csvFilename.startsWith("content:") || csvFilename.startsWith("file:")) {
            Csv.load(activity?.contentResolver?.openInputStream(Uri.parse(csvFilename)), "UTF-8", csvCfg, csvHandler)
        } else {
            Csv.load(File(csvFilename), "UTF-8", csvCfg, csvHandler)
        }

        // Header row first, followed by the selected range of data rows
        val sliceItems = if (labelData.terms.isHeader) {
            // With a header, startRow counts data rows after it: startRow 1 and rows 99 give file
            // row 1 followed by file rows 2 to 100.
            result.take(1) + result.drop(labelData.terms.startRow).take(labelData.terms.rows)
        } else {
            // Without a header, startRow 3 and rows 2 give the third and fourth rows of the file.
            result.drop(labelData.terms.startRow-1).take(labelData.terms.rows)
        }
        // Each row is prefixed with its row number
        val n = if (labelData.terms.isHeader) 0 else 1
        // Numbers count from the first shown row, not from the file: with a header n is 0, so the
        // header gets 0 and the first data row gets 1; without one, the first row gets 1.
        var lst = List(sliceItems.size) { arrayOf((it+n).toString()) }
        // Each row keeps at most 256 cells, placed after its number cell.
        lst = sliceItems.mapIndexed { i, v -> lst[i] + v.take(256) }
        // The header's number cell is blanked, so csv_h starts with an empty cell.
        if (labelData.terms.isHeader && lst.isNotEmpty()) { lst[0][0] = "" }
        // Without a header the first data row stands in as csv_h, and its length sets the column
        // count below.
        labelData.csv_h = if (lst.isEmpty()) listOf() else  lst[0].toList()

        // csv holds data rows only, each still starting with its number cell.
        labelData.csv = if (labelData.terms.isHeader) lst.drop(1) else lst
        // Column names skip the number cell at index 0. With a header they are the header cells;
        // without one, three-cell rows give col1,col2,col3.
        labelData.columnsText = if (labelData.terms.isHeader) {
            labelData.csv_h.slice(IntRange(1,labelData.csv_h.lastIndex)).joinToString(",")
        } else {
            (1..labelData.csv_h.size-1).map { "col$it" }.joinToString(",")
        }
        // Done is enabled only when at least one data row falls in the chosen range.
        rootView?.findViewById<Button>(R.id.button_right)?.isEnabled = (labelData.csv.size != 0)

        //RecyclerViewインスタンス作成
        val rvCsvList = rootView?.findViewById<RecyclerView>(R.id.rv_csvlist)
        //レイアウトマネージャー作成、RecyclerViewにセット
        val lmCsvList = LinearLayoutManager(activity)
        // A new layout manager and adapter are made on each call; the preview list includes the
        // header row.
        lmCsvList.orientation = LinearLayoutManager.VERTICAL
        rvCsvList?.layoutManager = lmCsvList
        //アダプター作成、RecyclerViewにセット
        rvCsvList?.adapter = activity?.let { CsvListViewAdapter(it, lst) }
        //アダプター設定、データ更新
        (rvCsvList?.adapter as CsvListViewAdapter).notifyDataSetChanged()

    }

    /**
     * Applies a value picked in the dialog to the term named by curSettingId and re-reads the CSV
     * only when that term actually changed.
     */
    override fun onPickNumberOfLabels(value: Int) {
        var isUpdate = true
        var dspTxt:TextView? = null
        when (curSettingId) {
            R.id.view_csv_header -> {
                // The dialog's index 0 means On, so value 1 while the header is on, or 0 while it
                // is off, is a real change and flips it.
                if ((value == 1 && labelData.terms.isHeader) ||
                    (value == 0 && !labelData.terms.isHeader)) {
                    labelData.terms.isHeader = !labelData.terms.isHeader
                    val listHeader = csvHeaderSelection.split(",")
                    dspTxt = view?.findViewById<TextView>(R.id.tx_header)
                    // The picked index selects the same label the dialog offered.
                    dspTxt?.text = listHeader[value]
                    // csvの先頭行設定
                } else {
                    isUpdate = false
                }
            }

            R.id.view_csv_startline -> {
                // 開始行設定
                if (labelData.terms.startRow != value) {
                    labelData.terms.startRow = value
                    dspTxt = view?.findViewById<TextView>(R.id.tx_startLine)
                    dspTxt?.text = value.toString()
                } else {
                    isUpdate = false
                }
            }

            R.id.view_csv_linecount -> {
                // 行数設定
                if (labelData.terms.rows != value) {
                    labelData.terms.rows = value
                    dspTxt = view?.findViewById<TextView>(R.id.tx_lineCount)
                    dspTxt?.text = value.toString()
                } else {
                    isUpdate = false
                }
            }

            R.id.view_csv_delimitor -> {
                // 区切り文字設定
                if (labelData.terms.delimitor.value != value) {
                    labelData.terms.delimitor = labelData.terms.delimitor.getDelim(value)
                    dspTxt = view?.findViewById<TextView>(R.id.tx_Delimitor)
                    // Labels follow the same order as csvDelimitorSelection: comma, tab, then the
                    // third entry.
                    when (value) {
                        0 -> { dspTxt?.text = getString(R.string.CSV_Setting_Delimiter_Comma) }
                        1 -> { dspTxt?.text = getString(R.string.CSV_Setting_Delimiter_Tab) }
                        2 -> { dspTxt?.text = getString(R.string.CSV_Setting_Delimiter_Period) }
                    }
                } else {
                    isUpdate = false
                }
            }

            R.id.button_right -> {
                labelData.addLabelItem(value,"CID-1")
                notifySelectCsvInfo()
                showHomeFragment()
                isUpdate = false
            }

            else -> isUpdate = false
        }
        // Unchanged picks skip the reload, so the file is not read again for nothing.
        if (isUpdate) {readCsv(view)}
    }

    /**
     * CSV Listボタン完了
     */
    private fun btnCompleteOnClick() {
        // Reports the current labelData before leaving, unlike Cancel.
        notifySelectCsvInfo()
        showHomeFragment()
    }

    /**
     * Passes the same labelData object only if the callback target implements
     * SelectCsvInfoListener; otherwise nothing is reported.
     */
    private fun notifySelectCsvInfo() {
        val targetFragment = callbackTarget
        if (targetFragment is SelectCsvInfoListener) {
            targetFragment.onSelectCsvInfo(labelData)
        }
    }

    private fun showHomeFragment() {
        // Pops every entry down to and including the one named CSVBackStack.
        parentFragmentManager.popBackStack("CSVBackStack",FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment CsvSettingFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            CsvSettingFragment().apply {
                // Only param1 is stored; onCreate reads it as the CSV path or URI.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                }
            }
    }

    /**
     * Opens the picker for the tapped settings row, filling its arguments with the bounds, current
     * value, title and, for choice rows, the labels.
     */
    private inner class InputSettingListener : View.OnClickListener {
        override fun onClick(view: View?) {
            // Remembered so the callback can route the result to the right term.
            curSettingId = view?.id

            val args = Bundle().apply {
                when (view?.id) {
                    R.id.view_csv_header -> {
                        putInt("MINVAL",0)
                        putInt("MAXVAL",1)
                        // Header on is sent as index 0 and off as 1, matching the order of
                        // csvHeaderSelection.
                        putInt("CURVAL",if (labelData.terms.isHeader) 0 else 1)
                        putString("TXTDATA", csvHeaderSelection)
                        putString("TITLE", getString(R.string.Select_CSV_Header))
                    }

                    R.id.view_csv_startline -> {
                        putInt("MINVAL",1)
                        // The start row can range from 1 to 999, and the row count below from 1 to
                        // 99.
                        putInt("MAXVAL",999)
                        putInt("CURVAL",labelData.terms.startRow)
                        putString("TITLE", getString(R.string.Select_CSV_StartLine))
                    }

                    R.id.view_csv_linecount -> {
                        putInt("MINVAL",1)
                        putInt("MAXVAL",99)
                        putInt("CURVAL",labelData.terms.rows)
                        putString("TITLE", getString(R.string.CSV_Setting_Line_Count))
                    }

                    R.id.view_csv_delimitor -> {
                        putInt("MINVAL",0)
                        putInt("MAXVAL",2)
                        putInt("CURVAL",labelData.terms.delimitor.value)
                        putString("TXTDATA", csvDelimitorSelection)
                        putString("TITLE", getString(R.string.Select_CSV_Delimitor))
                    }
                }
            }
            val dialog = NumberOfLabelDialog().apply {
                    arguments = args
                    // The dialog finds this fragment by its tag to deliver onPickNumberOfLabels.
                    setCallbackTargetTag(this@CsvSettingFragment.tag)
                }
            dialog.show(parentFragmentManager, dialog.javaClass.name)
        }
    }
}
