/*
 * Shows a browsable list of folders and CSV or TXT files that starts in the public Downloads
 * directory, so the user can pick a file to set up. onCreateView keeps the current path and file
 * list in local variables that the click listener captures. Each folder tap rebuilds the list with
 * getFileList and installs a new FileListAdapter. Tapping a file pushes a CsvSettingFragment onto
 * the back stack with the full path and hands on the callback target tag.
 */
package com.epson.ilabel.csv

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.epson.ilabel.FragmentBase
import com.epson.ilabel.R
import java.io.File

class CsvFileListFragment : FragmentBase() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null
    private var prevPath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        // The starting directory comes from the param1 argument read in onCreate, and falls back
        // to Downloads when no argument was given.
        var path = param1 ?: downloadPath
        var files = getFileList(path, downloadPath)

        setContentResourceId(R.layout.fragment_csv_file_list)
        setHeaderRightButtonType(HeaderButtonType.None)
        setHeaderLeftButtonType(HeaderButtonType.Cancel)

        val view = super.onCreateView(inflater, container, savedInstanceState)!!

        // ボタン設定
        view.findViewById<Button>(R.id.button_left).setOnClickListener {
            fragmentManager.popBackStack()
        }

        val lvFiles : ListView = view.findViewById(R.id.list_csv_file)
        lvFiles.adapter = FileListAdapter(activity!!, files!!)

        lvFiles.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val selectFilePath = path + "/" + files!![position].fileName
            if (files!![position].isDir) {
                if (files!![position].fileName.equals("..")) {
                    // Climbs one level by cutting off the last segment, e.g.
                    // "/storage/emulated/0/Download/a" gives "/storage/emulated/0/Download". The
                    // empty first element from the leading separator keeps the path absolute after
                    // joining.
                    val pathList = path.split(File.separator)
                    path = pathList?.dropLast(1)?.joinToString(File.separator).toString()
                    files = getFileList(path, downloadPath)
                } else {
                    path = selectFilePath
                    files = getFileList(path, downloadPath)
                }
                // 反映させるために再設定
                lvFiles.adapter = null
                lvFiles.adapter = FileListAdapter(activity!!, files!!)
            } else {
                // CSVファイルをタップしたのでCSV設定画面に遷移
                val args = Bundle()
                // CsvSettingFragment receives the chosen file's absolute path under this key.
                args.putString("CSVFILENAME", selectFilePath)
                val csvSettingFragment = CsvSettingFragment()
                csvSettingFragment.arguments = args
                // コールバックターゲットを引き継ぐ
                csvSettingFragment.setCallbackTargetTag(callbackTargetTag)
                fragmentManager.beginTransaction()
                    .add(R.id.view_root_container, csvSettingFragment, csvSettingFragment::class.java.name)
                    .addToBackStack(null)
                    .commit()

                // タッチ無効化
                suppressTouchEventTransiently(500)
            }
        }

        return view
    }

    // TODO: Rename method, update argument and hook method into UI event
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        fun onFragmentInteraction(uri: Uri)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment CsvFileListFragment.
         */
        // TODO: Rename and change types and number of parameters
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            CsvFileListFragment().apply {
                // param1 is read back in onCreate as the starting directory; param2 is stored but
                // not read in this class.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    /**
     * ファイルリスト用データクラス
     */
    data class FileData(val fileName: String, val isDir: Boolean)

    /**
     * The folder icon view is nullable and is reached through safe calls, so an item layout
     * without it still shows the name.
     */
    data class ViewHolder(val nameTextView: TextView, val folderImgView: ImageView?)

    /**
     * ファイルリストアダプター
     */
    class FileListAdapter(
        context: Context,
        files: List<FileData>
    ) : ArrayAdapter<FileData>(context, 0, files) {

        private val layoutInflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        /**
         * Reuses a recycled row and the ViewHolder kept in its tag, so findViewById runs only when
         * a row is first inflated. The icon shows whether the entry is a folder or a file.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val viewHolder: ViewHolder
            val returnView: View?

            if (convertView == null) {
                val view = layoutInflater.inflate(R.layout.item_file_name, parent, false)
                viewHolder = ViewHolder(
                    view.findViewById(R.id.textview_filename)!!,
                    view.findViewById(R.id.imageview_folder)
                )
                view.tag = viewHolder
                returnView = view
            } else {
                viewHolder = convertView.tag as ViewHolder
                returnView = convertView
            }
            val fileData = getItem(position)
            viewHolder.nameTextView.text = fileData!!.fileName
            if (fileData!!.isDir) {
                viewHolder.folderImgView?.setImageResource(R.drawable.directory_e)
            } else {
                viewHolder.folderImgView?.setImageResource(R.drawable.file_e)
            }
            return returnView
        }
    }

    /**
     * Lists one directory level in the order that listFiles returns, without sorting. If the
     * directory can't be read, listFiles gives null and the result holds only the ".." entry, or
     * nothing at all at Downloads.
     */
    private fun getFileList(pathTxt: String, downloadPath: String): List<FileData> {
        val list = ArrayList<FileData>()

        // The ".." entry is left out only at Downloads, so the list never climbs above it. This is
        // a plain string match, so the same folder written with a trailing separator still gets
        // "..".
        if (!pathTxt.equals(downloadPath)) {
            list.add(FileData("..", true))
        }
        File(pathTxt).listFiles()?.let {
            it.filter {
                val b: Boolean
                // Files are kept only when their extension is CSV or TXT in any case, e.g.
                // "data.Csv" stays and "notes.pdf" is dropped. Every directory is kept so the user
                // can browse into it.
                if (it.isFile) {
                    b =  it.extension.toUpperCase() == "CSV" || it.extension.toUpperCase() == "TXT"
                } else {
                    b = true
                }
                b
            }.forEach {
                list.add(FileData(it.name, it.isDirectory))
            }
        }
        return list.filterNotNull().toList()
    }
}

/**
 * Bundle keys shared by newInstance and onCreate; they must match for the arguments to be read
 * back.
 */
private const val ARG_PARAM1 = "param1"

private const val ARG_PARAM2 = "param2"
