/*
 * Edits and previews a DataMatrix barcode: a text field, shape and prefix spinners, a preview
 * image and an optional CSV column picker. Callers store the starting text, shape, prefix and CSV
 * column info in the arguments Bundle through setDataMatrixText and setCSVColumnInfo, and
 * onCreateView reads them back. Each edit or spinner change goes through updateDataMatix, which
 * waits until the preview has a width and then has doUpdateDataMatrix encode the text with
 * LWPrintDataMatrix.makeCode. When encoding fails, the last accepted text is restored and an alert
 * is shown; closing the alert rolls shape and prefix back. Done and column picks are reported to
 * the callback target through the two nested listener interfaces.
 */
package com.epson.ilabel

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import com.epson.ilabel.common.AlertDialogFragment
import com.epson.ilabel.common.NumberOfLabelDialog
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer
import com.epson.ilabel.draw.renderer.TapeRenderer
import com.epson.ilabel.draw.renderer.content.BarcodeRenderer
import com.epson.lwprint.sdk.LWPrintDataMatrix
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class DataMatrixFragment : ContentPrintFragment(), NumberOfLabelDialog.Callback, AlertDialogFragment.OnAlertDialogResultListener {

    /**
     * Last text that was accepted, either drawn as a preview or cleared as empty. It refills the
     * field after a failed encode and after rotation.
     */
    protected var mOriginalText: String? = null

    private var mSelectColumn: LinearLayout? = null
    /**
     * Number of CSV columns read from the arguments. A value of 0 hides the column selector.
     */
    private var mMaxColumn = 0
    private var mColumnsText: String = ""
    /**
     * Column shown when the picker opens. A value of -1 is treated as 1 at that point.
     */
    private var mCurrentColumn = 1

    private var imageViewDataMatrix: ImageView? = null
    private lateinit var editTextDataMatrix: EditText
    private var mShapeSpinner: Spinner? = null
    private var mPrefixSpinner: Spinner? = null
    /**
     * Shape and prefix currently chosen in the spinners. The mLast pair below holds the last
     * combination that encoded without error and is restored after the error alert.
     */
    private var mShapeType: LWPrintDataMatrix.ShapeType = LWPrintDataMatrix.ShapeType.Square
    private var mPrefixType: LWPrintDataMatrix.PrefixType = LWPrintDataMatrix.PrefixType.None
    private var mLastShapeType: LWPrintDataMatrix.ShapeType = LWPrintDataMatrix.ShapeType.Square
    private var mLastPrefixType: LWPrintDataMatrix.PrefixType = LWPrintDataMatrix.PrefixType.None

    private var buttonErase: Button? = null
    /**
     * Tag used to show the invalid-data alert, and compared against in onAlertDialogResult to
     * recognise its result.
     */
    private val Dialog_InvalidData = LinearBarcodeFragment::class.java!!.getName() + "_Dialog_InvalidData"

    /**
     * Gives the fragment an empty Bundle at construction, so the setters below can store values
     * before the view exists. Their arguments?.put calls would otherwise do nothing.
     */
    init {
        arguments = Bundle()
    }

    /**
     * Needs setDisplay to have run first, because reading a lateinit editTextDataMatrix before it
     * is assigned throws UninitializedPropertyAccessException.
     */
    override fun isContentEmpty(): Boolean {
        return editTextDataMatrix!!.text.toString().length == 0
    }

    /**
     * Shape and prefix are stored as enum names. The getters parse them back with valueOf, which
     * throws IllegalArgumentException for any name that is not a constant.
     */
    fun setDataMatrixText(text: String, shape: LWPrintDataMatrix.ShapeType, prefix: LWPrintDataMatrix.PrefixType) {
        arguments?.putString("DataMatrixText", text)
        arguments?.putString("DataMatrixShape", shape.toString())
        arguments?.putString("DataMatrixPrefix", prefix.toString())
    }

    private val dataMatrixText: String?
        get() = arguments?.getString("DataMatrixText")

    private val dataMatrixShape: LWPrintDataMatrix.ShapeType
        get() {
            // Falls back to Square when the key is absent.
            val value = arguments?.getString("DataMatrixShape") ?: "Square"
            return LWPrintDataMatrix.ShapeType.valueOf(value)
        }

    private val dataMatrixPrefix: LWPrintDataMatrix.PrefixType
        get() {
            val value = arguments?.getString("DataMatrixPrefix") ?: "None"
            return LWPrintDataMatrix.PrefixType.valueOf(value)
        }

    /**
     * Stored under keys separate from the text keys and read back in onCreateView.
     */
    fun setCSVColumnInfo(columnsText: String, maxCol: Int, currentCol: Int) {
        arguments?.putString("DmxCsvColumnText", columnsText)
        arguments?.putInt("DmxCsvMaxCol", maxCol)
        arguments?.putInt("DmxCsvCurrentCol", currentCol)
    }

    private fun getCsvColumnsText(): String {
        return arguments?.getString("DmxCsvColumnText") ?: ""
    }

    private fun getCsvMaxColumn(): Int {
        // Bundle.getInt returns 0 for a missing key, so the elvis default only applies when
        // arguments is null.
        return arguments?.getInt("DmxCsvMaxCol") ?: 0
    }

    private fun getCsvCurrentColumn(): Int {
        // The default of 1 applies only when arguments is null. A Bundle without this key yields
        // 0.
        return arguments?.getInt("DmxCsvCurrentCol") ?: 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        setContentResourceId(R.layout.fragment_data_matrix)
        setTitle(getString(R.string.DataMatrix))
        setHeaderRightButtonType(FragmentBase.HeaderButtonType.Done)

        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Only a non-null stored text replaces mOriginalText, so a value kept from earlier
        // survives when the arguments hold no text.
        mEditTextFlg = 0
        val dataMatrixText = dataMatrixText
        if (dataMatrixText != null) {
            mOriginalText = dataMatrixText
        }
        mShapeType = dataMatrixShape
        mPrefixType = dataMatrixPrefix

        mColumnsText = getCsvColumnsText()
        mMaxColumn = getCsvMaxColumn()
        mCurrentColumn = getCsvCurrentColumn()

        // setDisplay binds imageViewDataMatrix and editTextDataMatrix, so it must run before
        // updateDataMatix uses them.
        setDisplay(view!!)
        // The preview has no width yet at this point, so the first drawing is deferred to the
        // layout listener.
        updateDataMatix(mOriginalText)

        imageViewDataMatrix?.invalidate()

        return view
    }

    /**
     * Rebuilds the layout in place: a fresh layout is inflated into the existing root, widgets and
     * listeners are rebound by initViews and setDisplay, the preview is redrawn and the cursor is
     * put back. The selection end is read first because the old EditText is discarded.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        //キーボードの選択終了位置取得
        val selectionEnd = editTextDataMatrix!!.selectionEnd

        //viewの再読込み
        val inflater = activity!!.applicationContext.
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view2 = inflater.inflate(R.layout.fragment_data_matrix, null)

        // Requires the root view to be a ViewGroup. All of its children are replaced by the newly
        // inflated layout.
        val itemLayout = getView()!! as ViewGroup
        itemLayout.removeAllViews()
        itemLayout.addView(view2)

        val view : View = itemLayout
        initViews(view)
        // setDisplay fills the new field from mOriginalText, so the rebuilt screen shows the last
        // accepted text.
        setDisplay(view)

        updateDataMatix(mOriginalText)

        //キーボードの選択終了位置を復元する
        editTextDataMatrix!!.setSelection(selectionEnd)
        updateToolbarButtonStates()
    }



    /**
     * Hides the keyboard first, then focuses the field and asks for the keyboard again.
     */
    override fun onResume() {
        super.onResume()
        hideKeyboard()
        // Show software keyboard.
        editTextDataMatrix!!.requestFocus()
        val inputMgr = this!!.activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMgr!!.showSoftInput(editTextDataMatrix, 0)

    }

    override fun onPause() {
        // Hide software keyboard.
        hideKeyboard()
        super.onPause()
    }

    /**
     * Reports the field contents with the current shape and prefix before hiding the keyboard and
     * letting the base class go back.
     */
    override fun onClickHeaderRightButton(button: Button) {
        // Change text.
        notifyChangeDataMatrixText(editTextDataMatrix!!.text.toString())

        // Hide software keyboard.
        val inputMgr = this!!.activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMgr!!.hideSoftInputFromWindow(editTextDataMatrix.windowToken, 0)

        // Back to previous fragment.
        super.onClickHeaderRightButton(button)
    }

    /**
     * Does the same as hideKeyboard.
     */
    protected fun onClickHide(){
        // Hide software keyboard.
        val inputMgr = this!!.activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMgr!!.hideSoftInputFromWindow(editTextDataMatrix.windowToken, 0)
    }

    /**
     * Binds the widgets of rootView and attaches fresh listeners to them. It is called from
     * onCreateView and again from onConfigurationChanged for each newly inflated layout.
     */
    private fun setDisplay(rootView: View) {

        imageViewDataMatrix = rootView.findViewById<View>(R.id.imageView_data_matrix) as? ImageView
        // Tapping any empty part of the screen closes the keyboard.
        rootView.setOnClickListener { view ->
            val inputMgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMgr.hideSoftInputFromWindow(view.windowToken, 0)
        }
        imageViewDataMatrix?.setEnabled(true)

        buttonErase = rootView.findViewById<View>(R.id.button_erase) as Button
        // Clearing the text already fires onTextChanged with an empty string. The explicit
        // updateDataMatix("") call then clears the preview and mOriginalText again.
        buttonErase!!.setOnClickListener { view ->
            editTextDataMatrix!!.setText("")
            editTextDataMatrix!!.invalidate()
            updateDataMatix("")
            val inputMgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMgr.hideSoftInputFromWindow(view.windowToken, 0)
        }
        buttonErase?.setEnabled(true)

        editTextDataMatrix = rootView.findViewById<View>(R.id.editText_data_matrix) as EditText

        // The text is set before the watcher is attached, so this line does not start a preview
        // update.
        if (mOriginalText != null) {
            editTextDataMatrix!!.setText(mOriginalText)
        }
        editTextDataMatrix!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Every change re-encodes the whole text. Input that cannot be encoded is replaced by
            // mOriginalText and triggers the error alert.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateDataMatix(editTextDataMatrix!!.text.toString())
                updateToolbarButtonStates()
            }

            override fun afterTextChanged(s: Editable) {}
        })
        editTextDataMatrix!!.setEnabled(true)

        mShapeSpinner = rootView.findViewById(R.id.spinner_shape)
        mPrefixSpinner = rootView.findViewById(R.id.spinner_prefix)
        // The order of entries must match the position mapping in the listener and in
        // updateSpinners: 0 is Square, 1 is Rectangle.
        var adapter = activity?.let {
            ArrayAdapter(it,
                         R.layout.spinner_item_start_character,
                         listOf<String>(getString(R.string.DataMatrixShape_Square),
                                        getString(R.string.DataMatrixShape_Rectangle)))
        }
        adapter?.setDropDownViewResource(R.layout.spinner_dropdown_item_start_character)
        mShapeSpinner?.setAdapter(adapter)
        // Also runs for selections made in code, such as those from updateSpinners, so rolling
        // back after an error redraws the preview.
        mShapeSpinner?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                mShapeType = if (position == 0)
                    LWPrintDataMatrix.ShapeType.Square
                else
                    LWPrintDataMatrix.ShapeType.Rectangle
                updateDataMatix(editTextDataMatrix!!.text.toString())
                updateToolbarButtonStates()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }

        })

        // Five entries whose order matches positions 0 to 4 in the when mapping below and in
        // updateSpinners.
        adapter = activity?.let {
            ArrayAdapter(it,
                         R.layout.spinner_item_start_character,
                         listOf<String>(getString(R.string.DataMatrixPrefix_None),
                                        getString(R.string.DataMatrixPrefix_FNC1),
                                        getString(R.string.DataMatrixPrefix_Reader),
                                        getString(R.string.DataMatrixPrefix_Macro5),
                                        getString(R.string.DataMatrixPrefix_Macro6)))
        }
        adapter?.setDropDownViewResource(R.layout.spinner_dropdown_item_start_character)
        mPrefixSpinner?.setAdapter(adapter)
        mPrefixSpinner?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Position 4, or any position not listed, maps to Macro06.
                mPrefixType = when (position) {
                    0 -> LWPrintDataMatrix.PrefixType.None
                    1 -> LWPrintDataMatrix.PrefixType.FNC1
                    2 -> LWPrintDataMatrix.PrefixType.ReaderProgramming
                    3 -> LWPrintDataMatrix.PrefixType.Macro05
                    else -> LWPrintDataMatrix.PrefixType.Macro06
                }
                updateDataMatix(editTextDataMatrix!!.text.toString())
                updateToolbarButtonStates()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }

        })
        // Moves the spinners to match mShapeType and mPrefixType once the listeners are attached.
        updateSpinners()

        /* CSV */
        mSelectColumn = rootView.findViewById<View>(R.id.layout_datamatrix_csv) as LinearLayout
        // A column count of 0 means no CSV data has been loaded.
        if (mMaxColumn == 0) {
            // CSV Data not Opened.
            mSelectColumn?.setVisibility(View.GONE)
        } else {
            mSelectColumn?.setVisibility(View.VISIBLE)  // Set View Visible

            // Opens NumberOfLabelDialog in column-select mode with the range 1 to mMaxColumn. The
            // callback target tag is this fragment's tag, so the choice comes back through
            // onPickNumberOfLabels.
            mSelectColumn?.setOnClickListener { _ ->
                // hide Keyboard
                hideKeyboard()

                var args = Bundle()
                args.putBoolean("COLUMN_SEL", true)        // Column select
                args.putInt("MINVAL", 1)                   // Min Value
                args.putInt("MAXVAL", mMaxColumn)          // Max Number
                // Maps -1 to 1 so the picker starts inside its range.
                val iNum = if (mCurrentColumn != -1) {
                                mCurrentColumn
                            } else {
                                1
                            }
                args.putInt("CURVAL", iNum)                // Current value
                args.putString("TXTDATA", mColumnsText)    // String to Display
                args.putString("TITLE", getString(R.string.CSV_Data_Select))
                var newFrag = NumberOfLabelDialog()
                newFrag.setArguments(args)
                newFrag.setCallbackTargetTag(tag)
                newFrag.show(parentFragmentManager, newFrag.javaClass.name)
            }
        }
    }

    /**
     * The callback target comes from the base class. If it does not implement the listener, the
     * text is not passed on.
     */
    private fun notifyChangeDataMatrixText(text: String) {
        val callbackTarget = callbackTarget
        if (callbackTarget is ChangeDataMatrixeTextListener) {
            callbackTarget.onChangeDataMatrixText(text, mShapeType, mPrefixType)
        }
    }

    /**
     * Before layout the ImageView has width 0, and resize would compute a zero scale. Each call
     * made before layout adds its own listener holding its own text, and every listener removes
     * itself at the first layout that gives a positive width.
     */
    private fun updateDataMatix(text: String?) {
        if ((imageViewDataMatrix?.width ?: 0) > 0) {
            doUpdateDataMatrix(text)
        } else {
            // Wait until the image view has been laid out.
            imageViewDataMatrix?.viewTreeObserver?.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if ((imageViewDataMatrix?.width ?: 0) > 0) {
                            doUpdateDataMatrix(text)
                            imageViewDataMatrix?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                        }
                    }
                })
        }
    }

    private fun doUpdateDataMatrix(text: String?) {
        // A null or empty text clears the preview and records the empty value without showing an
        // alert.
        if (text.isNullOrEmpty()) {
            imageViewDataMatrix?.setImageBitmap(null)
            mOriginalText = text
            return
        }

        val throwString: String
        // With FNC1, the prefix character is placed in front of the payload, so "ABC" becomes four
        // characters. The range check makes sure the value fits in a Char before toChar.
        if (mPrefixType == LWPrintDataMatrix.PrefixType.FNC1) {
            if (datamatrixFnc1Prefix < 0 || datamatrixFnc1Prefix > 65535) {
                throw IllegalArgumentException("Invalid Char code: $datamatrixFnc1Prefix")
            }

            val fnc1 = datamatrixFnc1Prefix.toChar()
            throwString = fnc1 + text
        } else {
            throwString = text
        }

        var data: ByteArray?
        try {
            // Characters outside ASCII take more than one byte in UTF-8; for example "é" becomes 2
            // bytes.
            val charset = Charset.forName("UTF-8")
            data = throwString.toByteArray(charset)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            data = null
        }

        val bitmap: Bitmap?
        if (data != null) {
            // Asks for one pixel per cell. resize then enlarges the bitmap to fit the view.
            val cellSize = 1

            // A null result is handled as input that cannot be encoded with this shape and prefix.
            bitmap = LWPrintDataMatrix.makeCode(data, mShapeType, mPrefixType, cellSize)
        } else {
            bitmap = null
        }
        if (bitmap != null) {
            if (imageViewDataMatrix != null) {
                imageViewDataMatrix!!.setImageBitmap(resize(bitmap, imageViewDataMatrix!!.width, imageViewDataMatrix!!.height))
                // mOriginalText moves forward only when the preview was actually set.
                mOriginalText = text
            }
            // Records the pair that worked, which is the target of the rollback in
            // onAlertDialogResult.
            mLastShapeType = mShapeType
            mLastPrefixType = mPrefixType
        } else {
            // Restoring the text fires onTextChanged, which re-encodes the restored text. If that
            // text is null or empty, the preview is cleared.
            if (editTextDataMatrix!!.text.toString() != mOriginalText) {
                editTextDataMatrix!!.setText(mOriginalText)
            }
            val fragment = AlertDialogFragment()
            fragment.setTitle(R.string.DataMatrix_Error)
            fragment.setMessage(R.string.DataMatrix_Error_Msg)
            fragment.setPositiveButton(android.R.string.ok)
            // The result comes back to this fragment through its tag and is matched in
            // onAlertDialogResult by Dialog_InvalidData.
            fragment.setResultCallbackTargetTag(tag)
            fragment.show(parentFragmentManager, Dialog_InvalidData)
        }
    }

    /**
     * Any button on the invalid-data alert restores the last working shape and prefix and moves
     * the spinners back to them. The spinner listeners then redraw the preview.
     */
    override fun onAlertDialogResult(frag: AlertDialogFragment, which: Int) {
        if (frag.tag == Dialog_InvalidData) {
            mShapeType = mLastShapeType
            mPrefixType = mLastPrefixType
            updateSpinners()
        }
    }

    /**
     * Builds the renderer used for printing from the live field text and the current shape and
     * prefix, not from mOriginalText.
     */
    override fun getContentRenderer(): TapeRenderer {
        val renderer = TapeRenderer.createSingleLayoutTapeRenderer(activity, tapeBreadthMM)
        val singleLayoutRenderer = renderer.getFrameRenderer()!!.getContentRenderer() as SingleLayoutRenderer
        singleLayoutRenderer.setBarcodeMode(BarcodeRenderer.Mode.DataMatrix)
        singleLayoutRenderer.getDataMatrixRenderer().prefix = mPrefixType
        singleLayoutRenderer.getDataMatrixRenderer().setText(editTextDataMatrix!!.text.toString(), true)
        singleLayoutRenderer.getDataMatrixRenderer().shape = mShapeType
        renderer.prepare()
        return renderer
    }


    /**
     * Scales uniformly by the smaller ratio, so the code fits inside the view and keeps its
     * aspect. For example, a 20x20 bitmap in a 300x200 view gives ratios of 15 and 10; using 10
     * produces 200x200. Filtering is off, which keeps cell edges hard. The input bitmap is
     * recycled, so callers must not use it afterwards.
     */
    private fun resize(bitmap: Bitmap?, newWidth: Int, newHeight: Int): Bitmap? {
        var outputBitmap: Bitmap? = null

        if (bitmap != null) {
            val widthRatio = newWidth.toFloat() / bitmap.width
            val heightRatio = newHeight.toFloat() / bitmap.height
            val ratio = Math.min(widthRatio, heightRatio)

            val matrix = Matrix()
            matrix.postScale(ratio, ratio)
            outputBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            bitmap.recycle()
        }

        return outputBitmap
    }

    /**
     * Uses the same positions as the adapters built in setDisplay. Any other PrefixType falls back
     * to position 0.
     */
    private fun updateSpinners() {
        mShapeSpinner?.setSelection(if (mShapeType == LWPrintDataMatrix.ShapeType.Rectangle) 1 else 0)
        val prefixSelectionVal: Int
        when (mPrefixType) {
            LWPrintDataMatrix.PrefixType.None -> prefixSelectionVal = 0
            LWPrintDataMatrix.PrefixType.FNC1 -> prefixSelectionVal = 1
            LWPrintDataMatrix.PrefixType.ReaderProgramming -> prefixSelectionVal = 2
            LWPrintDataMatrix.PrefixType.Macro05 -> prefixSelectionVal = 3
            LWPrintDataMatrix.PrefixType.Macro06 -> prefixSelectionVal = 4
            else -> prefixSelectionVal = 0
        }
        mPrefixSpinner?.setSelection(prefixSelectionVal)
    }

    /**
     * Needs an attached activity and a bound editTextDataMatrix.
     */
    private fun hideKeyboard() {
        val inputMgr = this!!.activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMgr!!.hideSoftInputFromWindow(editTextDataMatrix.windowToken, 0)
    }

    // FNC1 prefix character (GS)
    private val datamatrixFnc1Prefix = 0x1d

    /**
     * Reset to 0 in onCreateView.
     */
    internal var mEditTextFlg = 0

    /**
     * Called by NumberOfLabelDialog with the chosen column. The choice is reported first, then the
     * back stack is popped.
     */
    override fun onPickNumberOfLabels(value: Int) {
        notifySelectColumn(value)
        parentFragmentManager.popBackStack()
    }

    /**
     * Passes both the chosen column and the column that was current before, along with the current
     * shape and prefix.
     */
    private fun notifySelectColumn(selectColumn: Int) {
        val callbackTarget = callbackTarget
        if (callbackTarget is SelectColumnDatamatrixListener) {
            callbackTarget.onDatamatrixSelectColumn(selectColumn, mCurrentColumn, mShapeType, mPrefixType)
        }
    }

    /**
     * Implemented by the callback target to receive the final text, shape and prefix when Done is
     * pressed.
     */
    interface ChangeDataMatrixeTextListener {
        fun onChangeDataMatrixText(text: String, shape: LWPrintDataMatrix.ShapeType, prefix: LWPrintDataMatrix.PrefixType)
    }

    /**
     * Implemented by the callback target to receive the CSV column chosen in the picker.
     */
    interface SelectColumnDatamatrixListener {
        fun onDatamatrixSelectColumn(selectColumn: Int, currentColumn: Int, shape: LWPrintDataMatrix.ShapeType, prefix: LWPrintDataMatrix.PrefixType)
    }
}
