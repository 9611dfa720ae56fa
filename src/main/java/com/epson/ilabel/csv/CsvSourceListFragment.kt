/*
 * Shows a list of storage names and opens a CSV file from the one the user picks. Choosing the
 * entry "Local" opens the system document picker, limited to CSV-like MIME types. The picked URI
 * is passed as a string to a CsvSettingFragment, which is added on top of this list. Any other
 * entry opens OnlineServiceBrowseFragment for that service, allowing only CSV files. Both paths
 * pass this fragment's callbackTargetTag along, so the next screen reports to the same target, and
 * the Cancel header button pops the back stack.
 */
package com.epson.ilabel.csv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.epson.ilabel.FragmentBase
import com.epson.ilabel.R
import com.epson.ilabel.onlineservice.OnlineServiceBrowseFragment
import java.util.EnumSet

class CsvSourceListFragment : FragmentBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The content layout and header settings are applied before super.onCreateView, and the
        // list and left button are then looked up in the view it returns.
        setContentResourceId(R.layout.fragment_csv_source_list)

        setTitle("Select Storage")
        setHeaderRightButtonType(HeaderButtonType.None)
        setHeaderLeftButtonType(HeaderButtonType.Cancel)

        val view = super.onCreateView(inflater, container, savedInstanceState)

        view!!.findViewById<Button>(R.id.button_left).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        val listView = view.findViewById<ListView>(R.id.list_item)
        // If the fragment has no activity, the adapter is left null and the list shows no entries.
        listView.adapter = activity?.let {
            ArrayAdapter<String>(it,
                R.layout.item_online_service_name, resources.getStringArray(R.array.strage_names))
        }

        listView.setOnItemClickListener { parent, view, position, id ->
            suppressTouchEventTransiently(500)

            // The position indexes the same string array that backs the adapter, so the clicked
            // row and this name line up.
            val serviceName = resources.getStringArray(R.array.strage_names)[position]

            // This is an exact match against the literal "Local", so that entry of the storage
            // array must read exactly this way for the picker path to be taken.
            if(serviceName == "Local"){
                val intent0 = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent0.addCategory(Intent.CATEGORY_OPENABLE)
                // The intent type must be set, here to any type, for the EXTRA_MIME_TYPES list
                // below to narrow the picker to the listed CSV and text types.
                intent0.type = "*/*"
                intent0.putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf("text/plain", "text/csv", "text/comma-separated-values", "application/csv", "text/x-csv", "application/vnd.ms-excel"))
                val intent = Intent.createChooser(intent0, "selectCSV")
                _launcherSelectSingleImage.launch(intent)
            }else{
                val onlineServiceBrowseFragment = OnlineServiceBrowseFragment()
                onlineServiceBrowseFragment.setServiceName(serviceName)
                onlineServiceBrowseFragment.setAllowedFileTypes(EnumSet.of(OnlineServiceBrowseFragment.FileType.Csv))
                onlineServiceBrowseFragment.setCallbackTargetTag(this.callbackTargetTag)
                // replace swaps the list out for the browse screen, and addToBackStack lets the
                // back button return to this list.
                parentFragmentManager
                    .beginTransaction()
                    .replace(R.id.view_root_container, onlineServiceBrowseFragment, onlineServiceBrowseFragment.javaClass.name)
                    .addToBackStack(null)
                    .commit()
            }
        }

        return view
    }



    /**
     * The launcher is registered in a property initializer, so registration happens while the
     * fragment is being constructed, as the Activity Result API requires. A cancelled pick is
     * ignored.
     */
    var _launcherSelectSingleImage:ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {

            // The callback returns without doing anything when the result carries no URI.
            val uri = result.getData()?.getData() ?: return@registerForActivityResult
            val bundle = Bundle()
            // The value stored under this key is the full content URI string, not a bare file
            // name.
            bundle.putString("CSVFILENAME", uri.toString())

            val csvSettingFragment = CsvSettingFragment()
            csvSettingFragment.setArguments(bundle)
            csvSettingFragment.setCallbackTargetTag(callbackTargetTag)

            // This uses add rather than replace, so this list stays underneath the settings screen
            // and reappears when that screen is popped.
            parentFragmentManager
                .beginTransaction()
                .add(R.id.view_root_container, csvSettingFragment, csvSettingFragment.javaClass.name)
                .addToBackStack(null)
                .commit()

            this.suppressTouchEventTransiently(500)
        }

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment CsvSourceListFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            CsvSourceListFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}
