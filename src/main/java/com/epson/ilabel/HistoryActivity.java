/*
 * Shows two history lists of label layouts in one ListView and lets the user open or delete
 * entries. List 0 is shown when the on/off button is on (Saved) and list 1 when it is off
 * (Printed). selectHistoryType picks the slot in both dataList and adapter, and every handler
 * works on that slot. Each list is built from m_App.getHistoryList the first time its type is
 * chosen, and each adapter wraps the same ArrayList, so removals in dataList show up in the
 * adapter. A tap outside edit mode loads the layout into TapeManager and opens MainActivity.
 * Deletion goes from collected paths in deleteFilenames, through a confirm dialog, to
 * deleteHistory.
 */
package com.epson.ilabel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.ilabel.tape.AnalyzeLayoutData;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.tape.util.TapeUtil;
import com.epson.ilabel.utility.LogUtils;
import com.epson.ilabel.utility.PrintLogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HistoryActivity extends BaseActivity implements OnOffButtonCallback, DialogCallback
{
  /**
   * Size of both parallel arrays below; a valid selectHistoryType is always 0 or 1.
   */
  private final int NUM_OF_LISTS = 2;
  private final static int DIALOG_ALERT = 1;
  /**
   * A slot stays null until createData builds it, and a built slot is never rebuilt here, so going
   * back to a type reuses its cached list and selection flags.
   */
  private ArrayList<LayoutData> dataList[] = new ArrayList[NUM_OF_LISTS];
  /**
   * adapter[i] holds the same ArrayList as dataList[i], so getCount follows removals made through
   * dataList.
   */
  private HistoryAdapter adapter[] = new HistoryAdapter[NUM_OF_LISTS];

  private ListView historyListView = null;
  private Button editButton = null;
  private OnOffButton onoffHistory = null;
  private Button deleteButton = null;
  private Button allSelectButton = null;

  private int selectHistoryType = 0;
  /**
   * True in edit mode; getView reads it to show or hide each row's checkbox, and row taps toggle
   * selection instead of opening the layout.
   */
  private Boolean isShowCheckBox = false;
  private LinearLayout toolbarLayout = null;
  /**
   * True means the button offers Select_All and the next press selects everything;
   * btnAllSelectOnClick flips it before acting.
   */
  private Boolean isSelectAll = true;

  /**
   * Only carries the selected row positions of the current list through saved instance state.
   */
  private ArrayList<Integer> checkedIndexList = null;

  /**
   * Used to post notifyDataSetChanged so it runs after the current event has finished.
   */
  private Handler handler = new Handler ();

  private Boolean isLock = false;

  /**
   * File paths waiting for deletion; null when nothing is pending, and deleteHistory does nothing
   * while it is null.
   */
  private ArrayList<String> deleteFilenames = null;

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);


    if (m_App.isRequireFinish ())
    {
      finish ();
    }
    else
    {
      // setButtonOnClickListener must run first, because setContentsViewItems calls
      // updateButtonStatus, which uses allSelectButton and deleteButton.
      setContentView (R.layout.activity_history);
      setButtonOnClickListener ();
      setContentsViewItems ();
    }
  }

  @Override
  public void onWindowFocusChanged (boolean hasFocus)
  {
    super.onWindowFocusChanged (hasFocus);
    if (hasFocus)
    {
      // Button sizes are read here, after layout, because in onCreate the views would still report
      // zero width and height.
      setControlStringSize ();
      this.adapter[selectHistoryType].notifyDataSetChanged ();
      // Re-applies the select-all label and the delete button state from the current selection
      // flags.
      checkAllItemChecked ();
    }
  }

  @Override
  protected void onDestroy ()
  {
    super.onDestroy ();

    if (editButton != null)
    {
      editButton.setOnClickListener (null);
    }

    if (deleteButton != null)
    {
      deleteButton.setOnClickListener (null);
    }

    if (allSelectButton != null)
    {
      allSelectButton.setOnClickListener (null);
    }

    LinearLayout ll_edit = (LinearLayout) findViewById (R.id.ll_edit);
    if (ll_edit != null)
    {
      ll_edit.setOnClickListener (null);
    }

    // Detaching the adapter and dropping the adapter array releases the lists and row views held
    // through them.
    if (historyListView != null)
    {
      historyListView.setAdapter (null);
      if (adapter != null)
      {
        adapter = null;
      }
    }
  }

  private void setControlStringSize ()
  {
    Paint paint = new Paint ();

    int oldSize = 16;
    float size;
    float tmpStrSize;

    // Both labels of the toggle are measured and the smaller size is kept, so whichever label is
    // shown fits the button.
    size = Utility.getFontSize (getResources ().getString (R.string.Saved), onoffHistory.getButtonWidth (), onoffHistory.getButtonHeight (), oldSize, paint);

    tmpStrSize = Utility.getFontSize (getResources ().getString (R.string.Printed), onoffHistory.getButtonWidth (), onoffHistory.getButtonHeight (), oldSize, paint);

    size = size > tmpStrSize ? tmpStrSize : size;

    onoffHistory.setButtonTextSize (size);

    // The edit button switches between Edit and Done, so it gets the size that fits both.
    size = Utility.getFontSize (getResources ().getString (R.string.Edit), editButton.getWidth (), editButton.getHeight (), oldSize, paint);
    tmpStrSize = Utility.getFontSize (getResources ().getString (R.string.Done), editButton.getWidth (), editButton.getHeight (), oldSize, paint);

    size = size > tmpStrSize ? tmpStrSize : size;
    editButton.setTextSize (TypedValue.COMPLEX_UNIT_PX, size);

    // The delete and select-all buttons share one size: the smallest of the delete text,
    // Select_All and Release.
    size = Utility.getFontSize (deleteButton.getText ().toString (), deleteButton.getWidth (), deleteButton.getHeight (), oldSize, paint);

    tmpStrSize = Utility.getFontSize (getResources ().getString (R.string.Select_All), allSelectButton.getWidth (), allSelectButton.getHeight (), oldSize, paint);
    size = size > tmpStrSize ? tmpStrSize : size;
    tmpStrSize = Utility.getFontSize (getResources ().getString (R.string.Release), allSelectButton.getWidth (), allSelectButton.getHeight (), oldSize, paint);
    size = size > tmpStrSize ? tmpStrSize : size;

    deleteButton.setTextSize (TypedValue.COMPLEX_UNIT_PX, size);
    allSelectButton.setTextSize (TypedValue.COMPLEX_UNIT_PX, size);

    // Outside edit mode the toolbar is hidden here, after its buttons have been measured above.
    if (isShowCheckBox == false)
    {
      toolbarLayout.setVisibility (View.GONE);
    }
  }

  @Override
  public boolean onKeyDown (int keyCode, KeyEvent event)
  {
    boolean ret = false;

    switch (keyCode)
    {
      // Back restores the TapeManager tape list before closing; any other key returns false, so
      // the event is not consumed.
      case KeyEvent.KEYCODE_BACK:
        TapeManager manager = TapeManager.getInstance ();
        manager.restoreTapeList ();
        finish ();
        ret = true;
        break;
    }
    return ret;
  }

  private boolean isEditMode ()
  {
    // Edit mode is read from the toolbar's visibility, not from isShowCheckBox.
    return toolbarLayout.getVisibility () == View.VISIBLE ? true : false;
  }

  @Override
  public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu (menu, v, menuInfo);

    // No context menu in edit mode, so a long press there does nothing.
    if (isEditMode () == true)
    {
      return;
    }

    MenuInflater inflater = getMenuInflater ();
    inflater.inflate (R.menu.context_file_list, menu);

  }

  @Override
  public boolean onContextItemSelected (MenuItem item)
  {
    AdapterView.AdapterContextMenuInfo contextMenu = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo ();
    // Position of the long-pressed row, which indexes the list of the current type.
    int index = contextMenu.position;
    LayoutData layoutData = dataList[selectHistoryType].get (index);
    String fileName = layoutData.getLayoutFilePath ();

    // The chosen item is matched by its title string, not by menu item id.
    if (item.getTitle ().equals (getString (R.string.MenuItem_Send_Mail)) == true)
    {
      sendMail (fileName);
    }

    // 削除
    else if (item.getTitle ().equals (getString (R.string.Delete)) == true)
    {
      // A single-row delete from the context menu skips the confirm dialog and deletes at once.
      deleteFilenames = new ArrayList<String> ();
      deleteFilenames.add (layoutData.getLayoutFilePath ());
      deleteHistory ();
    }

    return super.onContextItemSelected (item);
  }


  /*************************************************************************/
  // setContentsView
  // リスナー及びオブジェクト設定
  /*************************************************************************/

  // ボタン系のリスナーセット
  private void setButtonOnClickListener ()
  {
    // Both the surrounding layout and the button itself toggle edit mode.
    LinearLayout ll_Edit = (LinearLayout) findViewById (R.id.ll_edit);
    ll_Edit.setOnClickListener (new View.OnClickListener ()
    {
      @Override
      public void onClick (View v)
      {
        btnEditOnClick ();
      }
    });

    editButton = (Button) findViewById (R.id.btn_edit);
    editButton.setOnClickListener (new View.OnClickListener ()
    {
      @Override
      public void onClick (View v)
      {
        btnEditOnClick ();
      }
    });

    onoffHistory = (OnOffButton) findViewById (R.id.onoffbtn_history);
    onoffHistory.setCallback (this, 0);
    onoffHistory.setOnButtonText (getResources ().getString (R.string.Saved));
    onoffHistory.setOffButtonText (getResources ().getString (R.string.Printed));
    // Starts in the on state to match the initial selectHistoryType of 0.
    onoffHistory.setStateOn (true);

    deleteButton = (Button) findViewById (R.id.btn_delete);
    deleteButton.setOnClickListener (new View.OnClickListener ()
    {
      @Override
      public void onClick (View v)
      {
        btnDeleteItemOnClick ();
      }
    });

    allSelectButton = (Button) findViewById (R.id.btn_selectall);
    allSelectButton.setOnClickListener (new View.OnClickListener ()
    {
      @Override
      public void onClick (View v)
      {
        btnAllSelectOnClick ();
      }
    });

  }

  // ContentsViewに張りつけるItemのセットアップ
  private void setContentsViewItems ()
  {
    toolbarLayout = (LinearLayout) findViewById (R.id.layout_toolbar);
    historyListView = (ListView) findViewById (R.id.lv_history);

    // データをセット
    createData (selectHistoryType);

    editButton = (Button) findViewById (R.id.btn_edit);

    // Delete starts disabled because createData leaves every row unselected.
    updateButtonStatus ();
    setDeleteButtonStatus (false);
  }

  private void createData (int selectType)
  {
    // Builds the list only once per type; later calls with a built slot do nothing and do not
    // attach any adapter.
    if (this.dataList[selectType] == null)
    {
      ArrayList<LayoutData> dataList = new ArrayList<LayoutData> ();
      ArrayList<String> hisotryList = m_App.getHistoryList (selectType);

      if (hisotryList != null)
      {
        for (String fileName: hisotryList)
        {
          // 情報ファイルの読み込み
          Object obj = XMLReader.readInfoFileForLocal (this, fileName);
          // Files whose info cannot be read or is not a map are skipped, so row positions can
          // differ from positions in the history list.
          if (obj != null && obj instanceof HashMap<?, ?>)
          {
            LayoutData layoutData = new LayoutData ();
            layoutData.setApp (m_App);
            @SuppressWarnings ("unchecked")
            HashMap<String, Object> data = (HashMap<String, Object>) obj;
            layoutData.setLayoutData (data, this, false);
            layoutData.setIsSelectItem (false);
            layoutData.setLayoutFilePath (fileName);
            dataList.add (layoutData);
          }
        }
      }

      this.dataList[selectType] = dataList;
      // setAdapter works on selectHistoryType, which equals selectType at every call here.
      setAdapter ();
    }
  }

  private void setAdapter ()
  {
    adapter[selectHistoryType] = new HistoryAdapter (this, R.layout.list_row_history, dataList[selectHistoryType]);
    historyListView.setItemsCanFocus (false);
    historyListView.setChoiceMode (ListView.CHOICE_MODE_MULTIPLE);
    historyListView.setAdapter (adapter[selectHistoryType]);
    historyListView.setOnItemClickListener (listSelectListener);

    // Long presses on rows then raise onCreateContextMenu.
    registerForContextMenu (historyListView);
  }

  /**
   * Returns the text after "type." when the category contains it, else the category unchanged;
   * callers detect a match by comparing the result with the input. Example: "Catalog.Food" with
   * type "Catalog" gives "Food", while "Layout.A" with type "Catalog" comes back as "Layout.A".
   * find() is used, so the match may start anywhere in the string.
   */
  private String extractCategoryName (String categoryName, String type)
  {
    String ret = null;

    //--------------------------------------------------
    // カテゴリ名の.の前後文字列を取得
    //--------------------------------------------------

    String matchStr = "(" + type + ")\\.(.*)";

    // 正規表現のパターンオブジェクトを作成
    Pattern pattern = Pattern.compile (matchStr);
    // パターンから抽出対象とマッチングするマッチャーを作成
    Matcher matcher = pattern.matcher (categoryName);
    // 文字列の中に正規表現とマッチする箇所があるか？
    if (matcher.find ())
    {
      ret = matcher.group (2); // カテゴリ名を取得
    }
    else
    {
      ret = categoryName;
    }

    return ret;
  }

  private AdapterView.OnItemClickListener listSelectListener = new AdapterView.OnItemClickListener ()
  {
    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id)
    {
      // Row from the adapter of the current type, the same object held in dataList.
      LayoutData layoutData = adapter[selectHistoryType].getItem (position);
      if (isShowCheckBox)
      {
        // チェックボックス選択
        CheckBox cb = (CheckBox) view.findViewById (R.id.cb_delete);
        // The selection is stored on LayoutData as well, because getView resets each recycled
        // checkbox from that flag.
        cb.setChecked (!cb.isChecked ());
        layoutData.setIsSelectItem (cb.isChecked ());

        checkAllItemChecked ();
      }
      else
      {
        // 履歴に選択したファイルパスを保存（上書き保存用）
        m_App.setLayoutFilePath (layoutData.getLayoutFilePath ());

        // The info file is read again in full here, not taken from the cached LayoutData.
        Object data = XMLReader.readInfoFileForLocal (HistoryActivity.this, layoutData.getLayoutFilePath ());

        if (data != null)
        {
          // ページを持っているかのチェック

          Tape tape = AnalyzeLayoutData.createLayoutHasPages (data, false, HistoryActivity.this);

          // createLayoutHasPages gives null when no tape can be built; that case is only logged.
          if (tape != null)
          {
            TapeManager manager = TapeManager.getInstance ();

            tape.setTapeLengthMM (tape.getDisplayLength ());

            //----------------------------------------
            // 前回の編集状態を読み込む．
            //----------------------------------------
            PrintLogHelper.loadUpdateFlagFile (HistoryActivity.this, tape, layoutData.getFileName ());

            //選択レイアウトカテゴリ名
            if (tape.getCategoryName () == null)
            {
              m_App.setLastSelectFormName ("NULL");
            }
            else
            {
              //カタログが選択されていたら、カタログのカテゴリ名セット
              if (!extractCategoryName (tape.getCategoryName (), "Catalog").equals (tape.getCategoryName ()))
              {
                m_App.setLastSelectFormName (extractCategoryName (tape.getCategoryName (), "Catalog"));
              }
              //フォルダ移動が選択されていたら、レイアウトのカテゴリ名セット
              else if (!extractCategoryName (tape.getCategoryName (), "Layout").equals (tape.getCategoryName ()))
              {
                m_App.setLastSelectLayoutName (extractCategoryName (tape.getCategoryName (), "Layout"));
              }
            }

            // TapeManagerにテープデータを保存
            TapeUtil.calcDisplayPosition (HistoryActivity.this, tape, m_App, 0);
            manager.addTapeObject (tape);
            manager.setCurrentTape (tape);
            manager.setCurrentPosition (0);
          }
          else
          {
            LogUtils.d (" History:テープ作成に失敗 ");
          }
        }
        else
        {
          LogUtils.d (" History:読み込み失敗 ");
        }

        // MainActivity opens whether or not loading succeeded; the failures above are only logged.
        Intent intent = new Intent (HistoryActivity.this, MainActivity.class);
        startActivity (intent);
        finish ();
      }
    }
  };

  private void updateButtonStatus ()
  {
    // An empty list disables both select-all and delete; a non-empty list only enables select-all
    // and leaves delete as it is.
    if (this.dataList[selectHistoryType].size () == 0)
    {
      // ファイル数0の場合
      allSelectButton.setEnabled (false);
      allSelectButton.setTextColor (getResources ().getColor (R.color.text_disable));
      setDeleteButtonStatus (false);
    }
    else
    {
      // ファイル数0以外
      allSelectButton.setEnabled (true);
      allSelectButton.setTextColor (getResources ().getColor (R.color.bland_epson));
    }
  }

  /**
   * Bit 0x1 records that some row is selected and bit 0x2 that some row is not. Example: three
   * rows with two selected gives 0x3, and the label is left unchanged. All selected gives 0x1:
   * isSelectAll becomes true, btnAllSelectOnClick flips it to false and selects all again, and the
   * label shows Release. No rows or none selected gives 0 or 0x2, which ends in Select_All.
   */
  private void checkAllItemChecked ()
  {
    int flag = 0;
    for (LayoutData layoutData: this.dataList[selectHistoryType])
    {
      if (layoutData.isSelect)
      {
        flag |= 0x1;
      }
      else
      {
        flag |= 0x2;
      }
    }

    // 全選択されているかどうかチェック
    if (flag == 0x1)
    {
      // すべてチェックの場合
      isSelectAll = true;
    }
    else if (flag == 0x2 || flag == 0)
    {
      // すべてチェックなしの場合
      isSelectAll = false;
    }

    if (flag != 0x3)
    {
      btnAllSelectOnClick ();
    }

    // This runs after btnAllSelectOnClick so it overrides the delete state set there; delete is
    // enabled only when at least one row is selected.
    if (flag == 0 || flag == 0x2)
    {
      // チェック数=0の場合(flag == 0)は Deleteボタンを無効にする
      setDeleteButtonStatus (false);
    }
    else
    {
      setDeleteButtonStatus (true);
    }
  }


  /*************************************************************************/
  // OnOffButtonCallBack
  /*************************************************************************/

  @Override
  public void onOnClick (int ID, Object object)
  {
    if (this.selectHistoryType == 1)
    {
      // Selections in the list being left are cleared, so they do not come back when its cached
      // list is shown again.
      this.adapter[1].setAllDeselected ();
      this.selectHistoryType = 0;
      createData (selectHistoryType);
      // Set explicitly because createData attaches an adapter only when it first builds a list.
      historyListView.setAdapter (adapter[selectHistoryType]);

      // Saved側のAllSelectの表記はSelectにする
      setAllSelectTitle (true);

      // 全選択有無チェック
      checkAllItemChecked ();
      updateButtonStatus ();

      // Posted so the refresh runs after this click has been handled.
      handler.post (new Runnable ()
      {

        @Override
        public void run ()
        {
          adapter[0].notifyDataSetChanged ();
        }
      });
    }
  }

  @Override
  public void onOffClick (int ID, Object object)
  {
    if (this.selectHistoryType == 0)
    {
      // Mirrors onOnClick for the switch from Saved to Printed.
      this.adapter[0].setAllDeselected ();
      this.selectHistoryType = 1;
      createData (selectHistoryType);
      adapter[0].notifyDataSetChanged ();
      historyListView.setAdapter (adapter[selectHistoryType]);

      // Printedのとき、All Selectの表記はAll Select
      setAllSelectTitle (true);

      // 全選択有無チェック
      checkAllItemChecked ();
      updateButtonStatus ();
    }
  }


  /*************************************************************************/
  // 各ボタンClickリスナ
  /*************************************************************************/

  // Editボタン
  private void btnEditOnClick ()
  {
    if (isShowCheckBox)
    {
      isShowCheckBox = false;
      editButton.setText (R.string.Edit);
      toolbarLayout.setVisibility (View.GONE);
    }
    else
    {
      editButton.setText (R.string.Done);
      isShowCheckBox = true;
      toolbarLayout.setVisibility (View.VISIBLE);
      // Set to false so that btnAllSelectOnClick flips it back to true, clears all rows, shows
      // Select_All and disables delete. Leaving edit mode does not clear the flags.
      isSelectAll = false;
      btnAllSelectOnClick ();
    }
    adapter[selectHistoryType].notifyDataSetChanged ();
  }

  // Deleteボタン
  private void btnDeleteItemOnClick ()
  {
    // Collects the paths of selected rows in the current list; deleteHistory runs only after the
    // dialog returns OK.
    deleteFilenames = new ArrayList<String> ();
    for (LayoutData layoutData: this.dataList[selectHistoryType])
    {
      if (layoutData.isSelect)
      {
        deleteFilenames.add (layoutData.getLayoutFilePath ());
      }
    }
    showAlertDialog ();
  }

  private void showAlertDialog ()
  {
    String message = null;
    // Uses the "delete all" wording when every row is selected. Example: five rows, all selected,
    // in list 1 gives Delete_All_history.
    if (this.dataList[selectHistoryType].size () == deleteFilenames.size ())
    {
      if (selectHistoryType == 0)
      {
        // すべて選択→すべてファイルを削除するか確認
        message = getString (R.string.Delete_All_file);
      }
      else
      {
        // すべて選択→すべて印刷済み履歴を削除するか確認
        message = getString (R.string.Delete_All_history);
      }
    }
    else
    {
      // 選択ファイルを削除するか確認
      message = getString (R.string.Delete_Files_Message);
    }

    FragmentManager fm = getSupportFragmentManager ();
    Bundle bundle = new Bundle ();
    bundle.putString ("MESSAGE", message);

    NormalAlertDialog dialog = new NormalAlertDialog ();

    dialog.setArguments (bundle);
    dialog.setBtnOkText (getString (R.string.Delete));
    dialog.setBtnCancelText (getString (R.string.Cancel));
    // DIALOG_ALERT sends the dialog result back through onDialogOK to alertDialogResult.
    dialog.setDialogCallback (this, DIALOG_ALERT);
    dialog.show (fm, "dialog");
  }

  // 印刷履歴削除
  private void deleteHistory ()
  {
    if (deleteFilenames != null)
    {
      int size = dataList[selectHistoryType].size ();
      // Walks backwards so each removal leaves the rows still to be visited at the same indices.
      for (int i = (size - 1); i >= 0; i--)
      {
        LayoutData layoutData = dataList[selectHistoryType].get (i);
        for (String file : deleteFilenames)
        {
          if (layoutData.getLayoutFilePath ().equals (file))
          {
            String fileName = layoutData.getLayoutFilePath ();
            // Removes the entry from the app's stored history as well as from the shown list.
            m_App.deleteHistory (selectHistoryType, fileName);
            dataList[selectHistoryType].remove (layoutData);
          }
        }
      }

      // Cleared so a repeated call does nothing until new paths are collected.
      deleteFilenames = null;
      updateButtonStatus ();
      setDeleteButtonStatus (false);

      // The adapter is attached again, then refreshed on the handler after this call returns.
      historyListView.setAdapter (adapter[selectHistoryType]);

      handler.post (new Runnable ()
      {

        @Override
        public void run ()
        {
          adapter[selectHistoryType].notifyDataSetChanged ();
        }
      });
    }
  }

  // AllSelectボタン
  private void btnAllSelectOnClick ()
  {
    // Selects every row when the button offers Select_All, otherwise clears them all, then flips
    // the flag.
    if (isSelectAll)
    {
      isSelectAll = false;
      adapter[selectHistoryType].setAllSelected ();
    }
    else
    {
      isSelectAll = true;
      adapter[selectHistoryType].setAllDeselected ();
    }
    adapter[selectHistoryType].notifyDataSetChanged ();
    setAllSelectTitle (isSelectAll);
    // Delete is enabled exactly when every row has just been selected.
    setDeleteButtonStatus (isSelectAll == true ? false : true);
  }

  // AllSelectボタンタイトル表記
  private void setAllSelectTitle (boolean isSelectAll)
  {
    String selectTitle = null;
    // AllSelectモードタイトル表記
    if (isSelectAll)
    {
      selectTitle = getString (R.string.Select_All);
    }
    else
    {
      selectTitle = getString (R.string.Release);
    }
    allSelectButton.setText (selectTitle);
  }

  // Deleteボタン有効無効
  private void setDeleteButtonStatus (boolean isEnabled)
  {
    if (isEnabled)
    {
      deleteButton.setTextColor (getResources ().getColor (R.color.text_orange));
      deleteButton.setEnabled (true);
    }
    else
    {
      deleteButton.setTextColor (getResources ().getColor (R.color.text_disable));
      deleteButton.setEnabled (false);
    }
  }

  // ListAdapter
  class HistoryAdapter extends ArrayAdapter<LayoutData>
  {
    private Context context = null;
    private LayoutInflater inflater = null;
    private ArrayList<LayoutData> items = null;

    public HistoryAdapter (Context context, int resourceID, ArrayList<LayoutData> data)
    {
      super (context, resourceID, data);
      this.context = context;
      this.inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
      this.items = data;
    }

    @Override
    public int getCount ()
    {
      // items is the same list as dataList for this type, so the count follows removals.
      return items.size ();
    }

    @Override
    public LayoutData getItem (int index)
    {
      return items.get (index);
    }

    @Override
    public long getItemId (int _index)
    {
      return _index;
    }

    @Override
    public View getView (int position, View v, ViewGroup parent)
    {
      View view = v;
      if (view == null)
      {
        view = inflater.inflate (R.layout.list_row_history, null);
      }
      LayoutData layoutData = items.get (position);

      CheckBox cb = (CheckBox) view.findViewById (R.id.cb_delete);
      // Recycled row views keep the previous row's state, so the checkbox is always set from the
      // model.
      cb.setChecked (layoutData.getIsSelectItem ());
      if (isShowCheckBox == false)
      {
        cb.setVisibility (View.GONE);
      }
      else
      {
        cb.setVisibility (View.VISIBLE);
      }

      // The thumbnail is a png in the app files directory named after the layout's file name.
      String getFileName = layoutData.getFileName () + ".png";
      String filePath = getFilesDir ().getAbsolutePath () + "/" + getFileName;
      File getFile = new File (filePath);
      Bitmap bitmap = null;

      // bitmap stays null when no thumbnail file exists.
      if (getFile.exists ())
      {
        InputStream fis = null;
        try
        {
          fis = openFileInput (getFileName);
        }
        catch (FileNotFoundException e)
        {
          e.printStackTrace ();
        }
        bitmap = BitmapFactory.decodeStream (fis);
        if (fis != null)
        {
          try
          {
            fis.close ();
          }
          catch (IOException e)
          {
            e.printStackTrace ();
          }
        }
      }

      HistoryCustomView tapeImg = (HistoryCustomView) view.findViewById (R.id.img_tape);
      tapeImg.setImageBitmap (bitmap);

      String info = layoutData.getTapeData ();
      TextView tvInfo = (TextView) view.findViewById (R.id.tv_info);
      tvInfo.setText (info);

      ImageView iconMixLength = (ImageView) view.findViewById (R.id.icon_mix_length);
      if (layoutData.isMixLengthTape ())
      {
        iconMixLength.setVisibility (View.VISIBLE);
      }
      else
      {
        // INVISIBLE rather than GONE keeps the icon's space, so rows line up either way.
        iconMixLength.setVisibility (View.INVISIBLE);
      }

      return view;
    }

    /**
     * Only changes the flags; callers must call notifyDataSetChanged to redraw.
     */
    public void setAllSelected ()
    {
      for (LayoutData obj: items)
      {
        obj.setIsSelectItem (true);
      }
    }

    public void setAllDeselected ()
    {
      for (LayoutData obj: items)
      {
        obj.setIsSelectItem (false);
      }
    }
  }

  /*************************************************************************/
  // onSaveInstanceState / onRestoreInstanceState
  // Activity再生成時の情報保存
  /*************************************************************************/
  @Override
  protected void onSaveInstanceState (Bundle outState)
  {
    super.onSaveInstanceState (outState);

    outState.putInt ("SELECT_HISTORY_TYPE", selectHistoryType);
    outState.putBoolean ("IS_SHOW_CHECKBOX", isShowCheckBox);

    // Stores positions within the current list only; the other list's selection is not saved.
    checkedIndexList = new ArrayList<Integer> ();
    ArrayList<LayoutData> al = this.dataList[selectHistoryType];
    if (al != null)
    {
      for (int i = 0; i < al.size (); i++)
      {
        if (al.get (i).getIsSelectItem ())
        {
          checkedIndexList.add (i);
        }
      }
    }
    outState.putIntegerArrayList ("CHECKED_INDEX_LIST", checkedIndexList);

    // Pending paths are saved only when non-empty, so a confirm dialog shown again after
    // recreation still has its files.
    if (deleteFilenames != null && deleteFilenames.isEmpty () == false)
    {
      outState.putSerializable ("DELETE_FILENAMES_LIST", deleteFilenames);
    }
  }

  @Override
  protected void onRestoreInstanceState (Bundle savedInstanceState)
  {
    super.onRestoreInstanceState (savedInstanceState);

    int tmpSelectHistoryType = savedInstanceState.getInt ("SELECT_HISTORY_TYPE");
    isShowCheckBox = savedInstanceState.getBoolean ("IS_SHOW_CHECKBOX");

    // Runs after onCreate, so the views already exist and edit mode can be shown again.
    if (isShowCheckBox)
    {
      editButton.setText (R.string.Done);
      toolbarLayout.setVisibility (View.VISIBLE);
    }

    checkedIndexList = savedInstanceState.getIntegerArrayList ("CHECKED_INDEX_LIST");

    // onOffClick builds list 1 and clears list 0's selection before the saved positions are
    // applied below.
    if (tmpSelectHistoryType == 1)
    {
      onoffHistory.setStateOn (false);
      onOffClick (0, null);
    }

    // Positions are applied to the current list; they assume the list was rebuilt in the same
    // order from the history.
    if (checkedIndexList != null)
    {
      ArrayList<LayoutData> al = this.dataList[selectHistoryType];
      for (int i = 0; i < checkedIndexList.size (); i++)
      {
        int index = checkedIndexList.get (i);
        al.get (index).setIsSelectItem (true);
      }
    }

    deleteFilenames = (ArrayList<String>) savedInstanceState.getSerializable ("DELETE_FILENAMES_LIST");

    // Registers this new instance with the app as the dialog callback after recreation.
    m_App.setDialogCallback (this);
  }

  @Override
  public void onDialogOK (int requestID, Object object)
  {
    switch (requestID)
    {
    case DIALOG_ALERT:
      alertDialogResult (object);
      break;
    }
  }

  private void alertDialogResult (Object object)
  {
    // object must be a String: "OK", "CANCEL" or "ROTATION".
    if (((String) object).equals ("OK") == true)
    {
      // OK
      deleteHistory ();
    }
    else if (((String) object).equals ("CANCEL") == true)
    {
      // そのまま終了
    }
    else if (((String) object).equals ("ROTATION") == true)
    {
      // ROTATION shows the dialog again using the restored deleteFilenames.
      showAlertDialog ();
      return;
    }
  }
}
