/*
 * Shows the saved label files or the print history in a list, opens the tapped entry, and in edit
 * mode lets the user check entries and delete them. Each file type has its own FileInfoLoader,
 * which reads and prepares entries on a shared thread pool and caches them by list position. The
 * loader posts results back to the main thread, where the adapter finds the row now showing that
 * position and fills it in. Edit mode is not a separate flag: it is read from the footer height,
 * and the list switches between single and multiple choice. Deletions go through the loader so
 * that its position-keyed cache and pending loads stay in step with the file list.
 */
package com.epson.ilabel;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.epson.ilabel.common.AlertDialogFragment;
import com.epson.ilabel.common.Consts;
import com.epson.ilabel.common.FileManager;
import com.epson.ilabel.common.Utils;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.font.FontInfo;
import com.epson.ilabel.font.FontManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FileListFragment extends FragmentBase
	implements FragmentBackListener, AlertDialogFragment.OnAlertDialogResultListener {

    /**
     * Callback target for a chosen file; when the callback target fragment implements it,
     * notifySelectFile hands it the file instead of opening the home screen.
     */
    public interface FileSelectListener {
		void onFileSelect(FileManager.FileInfo fileInfo);
	}

	private static final String FontListKey = "FontListKey";
	private static final String FileTypeKey = "FileTypeKey";

	/**
	 * Loader for one file type; its caches, flags and futures are only touched on the main thread,
	 * because worker results are posted through mHandler before any state changes.
	 */
	private static class FileInfoLoader {
		public interface Callback {
			void onLoadFileInfo(FileManager.FileInfo fileInfo, FileManager.FileType fileType, int position);
		}

		private FileManager mFileManager;
		private FileManager.FileType mFileType;
		/**
		 * Positions whose load has been submitted but not yet delivered; used to stop a second
		 * submit for the same row.
		 */
		private SparseBooleanArray mPreparingStates = new SparseBooleanArray();
		/**
		 * Keyed by list position, so every key above a removed item must move down one (see
		 * removeItem).
		 */
		private SparseArray<FileManager.FileInfo> mFileInfoCache = new SparseArray<>();
		private SparseArray<Future<?>> mLoadingTaskFutures = new SparseArray<>();
		private ExecutorService mLoadTaskExecutor;
		private Handler mHandler = new Handler(Looper.getMainLooper());
		/**
		 * Bumped by removeItem; a worker result tagged with an older value is dropped, because its
		 * position may now point at a different file.
		 */
		private int mGeneration;

		public FileInfoLoader(FileManager.FileType fileType, FileManager fileManager, ExecutorService loadTaskExecutor) {
			mFileType = fileType;
			mFileManager = fileManager;
			mLoadTaskExecutor = loadTaskExecutor;
		}

		public FileManager.FileInfo getCache(int position) {
			return mFileInfoCache.get(position);
		}

		public int getFileCount() {
			return mFileManager.getFileCount(mFileType);
		}

		/**
		 * Even on a cache hit the callback is posted rather than called directly, so callers
		 * always get the result later on the main thread.
		 */
		public void load(final int position, final Callback callback) {
			final FileManager.FileInfo fileInfo = mFileInfoCache.get(position);
			if (fileInfo != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                callback.onLoadFileInfo(fileInfo, mFileType, position);
                    }
                });
				return;
			}

			// The callback of this second call is not kept; the row is filled by the first call's
			// callback, which looks up whichever visible row shows this position.
			if (mPreparingStates.get(position)) {
				// Avoid double loading
				return;
			}
			mPreparingStates.put(position, true);
			// Captured on the main thread so the posted result can tell whether removeItem ran
			// while the worker was busy.
			final int generation = mGeneration;

			Future future = mLoadTaskExecutor.submit(new Runnable() {
				@Override
				public void run() {
					// Runs on a pool thread; getFile may return null, and the null is still
					// delivered so the loading flags are cleared.
					final FileManager.FileInfo fileInfo = mFileManager.getFile(mFileType, position);
					if (fileInfo != null) {
						for (TapeRenderer renderer : fileInfo.rendererList) {
							// シングルレイアウトの時だけ　プレースホルダのテキストを置き換える。
							if (renderer.isSingleLayout()) {
								((SingleLayoutRenderer)renderer.getFrameRenderer().getContentRenderer()).
										setPlaceholderText(Consts.PlaceholderText);
							}
						}
						// Only the first renderer gets resolution, tape breadth and prepare(),
						// since the adapter caches and draws only that one; the cast drops any
						// fraction of the width in mm.
						fileInfo.rendererList.get(0).setResolution(MainActivity.sharedLWPrint().getResolution());
						fileInfo.rendererList.get(0).setTapeBreadth((int)fileInfo.tapeWidthMM);
						fileInfo.rendererList.get(0).prepare();
					}

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// A stale result is dropped without touching the flags; removeItem has
							// already cleared them.
							if (generation != mGeneration) return;
							mPreparingStates.delete(position);
							mLoadingTaskFutures.delete(position);
							callback.onLoadFileInfo(fileInfo, mFileType, position);
						}
					});
				}
			});

			// The worker's posted runnable cannot run until this main-thread call returns, so this
			// put always happens before the delete in that runnable.
			mLoadingTaskFutures.put(position, future);
		}

		/**
		 * Called when a recycled row's old position has scrolled away. cancel(false) only succeeds
		 * for a task that has not started; a running task keeps its flags and still delivers its
		 * result.
		 */
		public void removeCache(int position) {
			mFileInfoCache.delete(position);
			Future future = mLoadingTaskFutures.get(position);
			if (future != null) {
				if (future.cancel(false)) {
					mLoadingTaskFutures.delete(position);
					mPreparingStates.delete(position);
				}
			}
		}

		public void putCache(int position, FileManager.FileInfo fileInfo) {
			mFileInfoCache.put(position, fileInfo);
		}

		/**
		 * Deletes the file from storage, then drops its cache entry before re-keying the rest.
		 * Example: cache keys 0, 2, 5 and position 2 removed give keys 0 and 4. All pending loads
		 * are cancelled and the generation bumped, because their positions are now off by one.
		 */
		public void removeItem(int position) {
			mFileManager.removeFile(mFileType, position);
			mFileInfoCache.remove(position);
			mGeneration++;
			for (int i = 0; i < mLoadingTaskFutures.size(); i++) {
				mLoadingTaskFutures.valueAt(i).cancel(false);
			}
			mLoadingTaskFutures.clear();
			mPreparingStates.clear();

			SparseArray<FileManager.FileInfo> newFileCache = new SparseArray<>();
			for (int i = 0; i < mFileInfoCache.size(); i++) {
				int key = mFileInfoCache.keyAt(i);
				FileManager.FileInfo value = mFileInfoCache.valueAt(i);
				int newKey = key;
				if (key > position) {
					newKey = key - 1;
				}
				newFileCache.put(newKey, value);
			}

			mFileInfoCache = newFileCache;
		}

		/**
		 * Reads on the calling thread with the loader's own type, not the type argument, and skips
		 * the placeholder and renderer preparation done in load.
		 */
		public FileManager.FileInfo loadSync(FileManager.FileType type, int position) {
			return mFileManager.getFile(mFileType, position);
		}
	}

	/**
	 * Count and items come straight from the FileManager for the current file type, so a tab
	 * switch only needs notifyDataSetChanged.
	 */
	private class FileListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
        private FileManager mFileManager;
		private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd '('HH:mm:ss')'", Locale.getDefault());

		public FileListAdapter(Context context, FileManager fileManager) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mFileManager = fileManager;
		}

		@Override
		public int getCount() {
			FileManager.FileType fileType = getFileType();
            int count = mFileManager.getFileCount(fileType);
			return count;
		}

		@Override
		public Object getItem(int position) {
			FileManager.FileType fileType = getFileType();
            FileManager.FileInfo fileInfo = mFileManager.getFile(fileType, position);
			return fileInfo;
		}

		@Override
		public long getItemId(int position) {
			FileManager.FileInfo fileInfo = (FileManager.FileInfo)getItem(position);
			// Uses the file date in milliseconds as the id, falling back to the position when the
			// entry cannot be read.
			return fileInfo != null ? fileInfo.date.getTime() : position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;
			// A new row starts with a zero-width checkbox; applyFileInfo widens it in edit mode.
			if (view == null) {
				view = mInflater.inflate(R.layout.item_file_info, parent, false);
				holder = new ViewHolder();
				holder.previewView = (TapePreviewItemView)view.findViewById(R.id.view_preview);
				holder.previewView.setScaleMode(TapePreviewItemView.ScaleMode.AspectFit);
				holder.textTapeInfo = (TextView)view.findViewById(R.id.text_tape_info);
				holder.imageIcon = (ImageView)view.findViewById(R.id.image_icon);

				holder.checkBoxSelection = (CheckBox)view.findViewById(R.id.checkbox_edit);
				ViewGroup.LayoutParams params = holder.checkBoxSelection.getLayoutParams();
				params.width = 0;
				holder.checkBoxSelection.setLayoutParams(params);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// 一旦、見えないようにする
			view.setVisibility(View.INVISIBLE);

			// The loader is looked up per call, so rows always use the cache of the currently
			// selected file type.
			FileInfoLoader loader = fileInfoLoader();

			int firstVisiblePosition = mListView.getFirstVisiblePosition();
			int lastVisiblePosition = mListView.getLastVisiblePosition();

			// holder.position is the position this recycled view showed last (-1 for a new view).
			// If that position is now off screen, its cache entry is dropped. Example: rows 10 to
			// 17 visible, view last showed 3, so entry 3 is removed. When no rows are laid out,
			// the last visible position is below the first and nothing is removed.
			int lastPosition = holder.position;
			if ((lastPosition < firstVisiblePosition || lastPosition > lastVisiblePosition)
					&& (firstVisiblePosition <= lastVisiblePosition) && position != lastPosition) {
				loader.removeCache(lastPosition);
				holder.fileInfo = null;
			}

			holder.position = position;

			FileManager.FileInfo fileInfo = loader.getCache(position);
			if (fileInfo != null) {
				applyFileInfo(view, holder, fileInfo, position);
			} else {
				// The list may scroll before the result arrives, so the callback searches the
				// current children instead of using this view.
				loader.load(position, new FileInfoLoader.Callback() {
					@Override
					public void onLoadFileInfo(FileManager.FileInfo fileInfo, FileManager.FileType fileType, int position) {
						// リスナーが返って来る前にスクロールされて別のitemViewになっているかもしれない
						View itemView = null;
						ViewHolder holder = null;
						for (int i = 0; i < mListView.getChildCount(); i++) {
							View v = mListView.getChildAt(i);
							if (mListView.getPositionForView(v) == position) {
								itemView = v;
								holder = (ViewHolder)v.getTag();
								break;
							}
						}

						// The type check skips results that arrive after the user switched between
						// files and history.
						if (fileInfo != null && itemView != null && holder != null && fileType == getFileType()) {

							// 1つしかいらない　メモリを節約
							FileManager.FileInfo item = fileInfo.clone();
							// The cached copy holds a list with only the first renderer, the one
							// prepared in load and drawn in the preview.
							item.rendererList = new ArrayList<>();
							item.rendererList.add(fileInfo.rendererList.get(0));
							fileInfoLoader().putCache(position, item);
							applyFileInfo(itemView, holder, item, position);
						}
					}
				});
			}

			return view;
		}

		private void applyFileInfo(View view, ViewHolder holder, FileManager.FileInfo fileInfo, int position) {
			// getString below needs the fragment to be attached, so a result arriving after detach
			// is ignored.
			if (getActivity() == null) return;

			holder.fileInfo = fileInfo;

			TapeRenderer renderer = fileInfo.rendererList.get(0);

			view.setVisibility(View.VISIBLE);

			holder.previewView.setRenderer(renderer);
			holder.previewView.setHorizontalAlign(TapePreviewItemView.HorizontalAlign.Left);
			String sDate = mDateFormat.format(fileInfo.date);

			String tapLengthUnit =
					Utils.isUSLanguage() ? getString(R.string.inch) : getString(R.string.milli);
			// Rounded to whole mm, e.g. 12.0 mm gives "12" plus the unit; US-language settings
			// replace both strings below.
			String sTapeWidth = String.valueOf(Math.round(fileInfo.tapeWidthMM)) + tapLengthUnit;
			String sLength = String.valueOf(Math.round(fileInfo.lengthMM)) + tapLengthUnit;
			if (Utils.isUSLanguage()) {
				sTapeWidth = String.format("%s%s", Utils.tapeWidthMmToInchStyle(Math.round(fileInfo.tapeWidthMM)), tapLengthUnit);
				// The Japanese locale forces '.' as the decimal separator; a value of 2.54 from
				// mmToInch prints as "2.5".
				sLength = String.format(Locale.JAPANESE, "%.1f%s", Utils.mmToInch(fileInfo.lengthMM), tapLengthUnit);
			}
			String fileInfoText = getString(R.string.Save_File_Format, sDate, sTapeWidth, sLength);
			holder.textTapeInfo.setText(fileInfoText);

			final boolean editMode = isEditMode();
			ViewGroup.LayoutParams params = holder.checkBoxSelection.getLayoutParams();
			// The checkbox is only visible in edit mode.
			params.width = editMode ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
			holder.checkBoxSelection.setLayoutParams(params);

			// The checkbox mirrors the ListView's checked state for this position, which the list
			// toggles on tap in multiple-choice mode.
			boolean checked = mListView.isItemChecked(position);
			holder.checkBoxSelection.setChecked(checked);

			boolean showIconImage = fileInfo.isMixLength || fileInfo.isCSV || fileInfo.isPdfLabel;
			holder.imageIcon.setVisibility(showIconImage ? View.VISIBLE : View.INVISIBLE);

			// When several flags are set, the icon follows this order: mixed length, then CSV,
			// then PDF.
			if (fileInfo.isMixLength) {
				holder.imageIcon.setImageResource(R.drawable.mix_length);
			}
			else if (fileInfo.isCSV) {
				holder.imageIcon.setImageResource(R.drawable.csvfile_android50);
			}
			else if (fileInfo.isPdfLabel) {
				holder.imageIcon.setImageResource(R.drawable.pdfffile_android50);
			}

			// レイアウトを再計算させる
			int w = view.getWidth();
			// Forces a re-measure at the current size once the row has been laid out; before that,
			// the width is 0 and the step is skipped.
			if (w > 0) {
				view.measure(
						View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY)
				);
			}

			holder.previewView.invalidate();
		}
	}

	public static class ViewHolder {
		public FileManager.FileInfo fileInfo;
		public TapePreviewItemView previewView;
		public TextView textTapeInfo;
		public ImageView imageIcon;
		public CheckBox checkBoxSelection;
		/**
		 * -1 means the view has not shown any position yet.
		 */
		public int position = -1;
	}

	private View mViewFooter;

	private ToggleButton mButtonEdit;
	private Button mButtonDelete;
	private ToggleButton mButtonSwitchSelection;

	private ListView mListView;
	private FileListAdapter mAdapter;

	/**
	 * One loader per file type, both built in onCreateView over the same FileManager and thread
	 * pool.
	 */
	private Map<FileManager.FileType, FileInfoLoader> mFileLoaderTable = new HashMap<>();
	/**
	 * Sized to the CPU count and shut down in onDestroy.
	 */
	private ExecutorService mExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	private List<FontInfo> getFontList() {
		return FontManager.loadFontList(getActivity());
	}

	/**
	 * Stored as the enum ordinal in the arguments; getFileType maps it back and falls back to
	 * Document when unset.
	 */
	public void setFileType(FileManager.FileType fileType) {
		getArguments().putInt(FileTypeKey, fileType.ordinal());
	}

	public FileManager.FileType getFileType() {
		int fileTypeIndex = getArguments().getInt(FileTypeKey, -1);
		if (fileTypeIndex < 0) {
			return FileManager.FileType.Document;
		}
		return FileManager.FileType.values()[fileTypeIndex];
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new FileManager and new loaders are made each time the view is created, so the
		// position caches start empty.
		FileManager fileManager = new FileManager(getActivity().getFilesDir(), getFontList(), getActivity().getCacheDir());
		mFileLoaderTable.put(FileManager.FileType.Document, new FileInfoLoader(FileManager.FileType.Document, fileManager, mExecutorService));
		mFileLoaderTable.put(FileManager.FileType.History, new FileInfoLoader(FileManager.FileType.History, fileManager, mExecutorService));

		setHeaderLeftButtonType(FragmentBase.HeaderButtonType.None);
        View view = super.onCreateView(inflater, container, savedInstanceState);
	    mListView = (ListView)view.findViewById(R.id.list_file);

		mButtonEdit = (ToggleButton)getHeaderRightButton();
		mViewFooter = view.findViewById(R.id.layout_footer);
		mButtonDelete = (Button)view.findViewById(R.id.button_delete);
		mButtonSwitchSelection = (ToggleButton)view.findViewById(R.id.button_switch_select);

		mAdapter = new FileListAdapter(getActivity(), fileManager);
		mListView.setAdapter(mAdapter);

		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setSelector(R.drawable.list_dashboard);

		// ファイルタイプ選択ボタンの文字列表示の大きさを合わせる。
		// 文字を原寸表示できなかった時に、小さいほうに出来るだけ合わせる
		RadioButton btnFile = (RadioButton)view.findViewById(R.id.button_file);
		Paint paint = new Paint();
		// Finds the largest size, up to 16, that fits each button's text, then uses the smaller of
		// the two so both labels match.
		float fontSize = Utils.getFontSize(btnFile.getText().toString(),
				Utils.pxTodx(getActivity(), btnFile.getLayoutParams().width),
				Utils.pxTodx(getActivity(), btnFile.getLayoutParams().height), 16, paint);
		RadioButton btnHistory = (RadioButton)view.findViewById(R.id.button_print_history);
		fontSize = Math.min(fontSize, Utils.getFontSize(btnHistory.getText().toString(),
				Utils.pxTodx(getActivity(), btnHistory.getLayoutParams().width),
				Utils.pxTodx(getActivity(), btnHistory.getLayoutParams().height), 16, paint));
		btnFile.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		btnHistory.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		// Cleared on every view creation so a tap can open a file again after coming back to this
		// screen.
		isLoading = false;
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
				// In edit mode the ListView has already toggled the tapped row; only the toolbar
				// and checkboxes need refreshing.
				if (isEditMode()) {
					// 全選択ボタンの状態を更新する
					updateEditToolbar();
					mAdapter.notifyDataSetChanged();
				} else if (isLoading == false) {
					isLoading = true;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							getParentFragmentManager().popBackStack();  // pop FileListFragment
							FileManager.FileInfo fileInfo = fileInfoLoader().loadSync(getFileType(), i);
							notifySelectFile(fileInfo);
						}
					});
				}
			}
		});
		registerForContextMenu(mListView);

		// ファイルタイプ切替
		RadioGroup group = (RadioGroup) view.findViewById(R.id.radio_file_type);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				// Switching type clears choices and unchecks select-all, because checked positions
				// belong to the old list.
				if (i == R.id.button_file) {
					setFileType(FileManager.FileType.Document);
				} else if (i == R.id.button_print_history) {
					setFileType(FileManager.FileType.History);
				}

				mListView.clearChoices();

				if (mButtonSwitchSelection != null) {
					mButtonSwitchSelection.setChecked(false);
				}

				((FileListAdapter)mListView.getAdapter()).notifyDataSetChanged();

				updateEditToolbar();
			}
		});

		// The change listener is already set, so checking the button here also runs it once,
		// refreshing the list and toolbar.
		if (getFileType() == FileManager.FileType.Document) {
			((RadioButton)view.findViewById(R.id.button_file)).setChecked(true);
		} else {
			((RadioButton)view.findViewById(R.id.button_print_history)).setChecked(true);
		}

		// 編集
		mButtonEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				// The footer height doubles as the edit-mode flag that isEditMode reads.
				ViewGroup.LayoutParams params = mViewFooter.getLayoutParams();
				if (checked) {
					mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					mListView.setSelector(android.R.color.transparent);
					params.height = getResources().getDimensionPixelOffset(R.dimen.footer_height);
					updateEditToolbar();
				} else {
					mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					mListView.setSelector(R.drawable.list_dashboard);
					mListView.clearChoices();
					params.height = 0;
				}

				// Setting the adapter again rebuilds all rows under the new choice mode and
				// selector.
				mListView.setAdapter(mAdapter);

				// 選択モードを切り替えるときにcheckboxの幅を0->wrap_contentに変更しないといけないため
				mAdapter.notifyDataSetChanged();
			}
		});

		// 削除
		mButtonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When every entry is checked, the message names the whole file or history list;
				// the answer comes back to onAlertDialogResult through this fragment's tag.
				final int checkedCount = mListView.getCheckedItemCount();
				if (checkedCount == mAdapter.getCount()) {
					AlertDialogFragment fragment = new AlertDialogFragment();
					if (getFileType() == FileManager.FileType.Document) {
						fragment.setMessage(R.string.Delete_All_file);
					} else {
						fragment.setMessage(R.string.Delete_All_history);
					}

					fragment.setNegativeButton(R.string.Cancel);
					fragment.setPositiveButton(R.string.Delete);
					fragment.setResultCallbackTargetTag(getTag());
					fragment.show(getParentFragmentManager(), Dialog_ConfirmDelete);
				} else {
					AlertDialogFragment fragment = new AlertDialogFragment();
					fragment.setMessage(R.string.Delete_Files_Message);
					fragment.setNegativeButton(R.string.Cancel);
					fragment.setPositiveButton(R.string.Delete);
					fragment.setResultCallbackTargetTag(getTag());
					fragment.show(getParentFragmentManager(), Dialog_ConfirmDelete);
				}
                // Touches are suppressed for 500 ms after the dialog is shown.
                suppressTouchEventTransiently(500);
			}
		});

		// 全選択 or 全解除
		mButtonSwitchSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if (checked) {
					// Checks each row one by one; unchecking clears all choices at once.
					int n = mAdapter.getCount();
					for (int i = 0; i < n; i++) {
						mListView.setItemChecked(i, checked);
					}
				} else {
					mListView.clearChoices();
				}

				// Delete is enabled exactly when select-all is on.
				mButtonDelete.setEnabled(checked);

				mAdapter.notifyDataSetChanged();
			}
		});

        return view;
	}

	/**
	 * Select-all is forced on only when every row is checked and off only when none are; with 3 of
	 * 5 checked, its state is left as it was.
	 */
	private void updateEditToolbar() {
		final int checkedCount = mListView.getCheckedItemCount();
		mButtonDelete.setEnabled(checkedCount > 0);

		if (checkedCount == 0) {
			mButtonSwitchSelection.setChecked(false);
		} else if (checkedCount == mAdapter.getCount()) {
			mButtonSwitchSelection.setChecked(true);
		}

		mButtonSwitchSelection.setEnabled(mListView.getCount() > 0);
	}

	@Override
	public void onDestroyView() {
		unregisterForContextMenu(mListView);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Lets queued loads finish but accepts no new tasks.
		mExecutorService.shutdown();
		super.onDestroy();
	}

	private FileInfoLoader fileInfoLoader() {
		return mFileLoaderTable.get(getFileType());
	}

	private boolean isEditMode() {
		// Edit mode is true whenever the footer has been given a height.
		return mViewFooter.getLayoutParams().height > 0;
	}

	/**
	 * Boxed Boolean; onCreateView sets it before any click handler can read it.
	 */
	private Boolean isLoading;
	private void notifySelectFile(FileManager.FileInfo fileInfo) {
		// Without a listener target, opens a HomeFragment with the "History" operation and the
		// chosen file, replacing the root container and adding the change to the back stack.
		Fragment targetFragment = getCallbackTarget();
		if (targetFragment instanceof FileSelectListener) {
			((FileSelectListener)targetFragment).onFileSelect(fileInfo);
		} else {
			Fragment homeFragment = new HomeFragment();
			homeFragment.getArguments().putString("HomeOperation", "History");
			homeFragment.getArguments().putSerializable("FileInfo", fileInfo);

			FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
			transaction.replace(R.id.view_root_container, homeFragment, homeFragment.getClass().getName());
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The context menu is shown only outside edit mode.
		if (isEditMode() == false) {
			getActivity().getMenuInflater().inflate(R.menu.context_file_list, menu);
		}
	}

	private static final String Dialog_ConfirmDelete = "Dialog_ConfirmDelete";

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		int itemId = item.getItemId();
		if (itemId == R.id.item_send_mail) {
			FileManager.FileInfo fileInfo = (FileManager.FileInfo)mAdapter.getItem(info.position);
			// Mails the file at the entry's path.
			Utils.startMailActivity(getActivity(), fileInfo.filePath, Utils.OriginalFileType.UTC_FILE, false);
		} else if (itemId == R.id.item_delete) {
			// Deletes at once, without a confirmation dialog, and shifts the loader cache.
			fileInfoLoader().removeItem(info.position);
			mAdapter.notifyDataSetChanged();
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onAlertDialogResult(AlertDialogFragment dialog, int result) {
		// Only the delete-confirmation dialog is handled here, and only its positive button
		// deletes.
		if (TextUtils.equals(dialog.getTag(), Dialog_ConfirmDelete) == false) return;

		switch (result) {
			case AlertDialog.BUTTON_POSITIVE:
				deleteSelectedFiles();
				break;
		}
	}

	private void deleteSelectedFiles() {
		SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();
		final int n = checkedItems.size();
		FileInfoLoader loader = fileInfoLoader();
		// Keys are sorted ascending, so this walks from the highest checked position down.
		// Example: with 1 and 3 checked, 3 is removed first; going up instead, removing 1 would
		// shift the old 3 to 2, and removing 3 would then delete the wrong file.
		for (int i = n - 1; i >= 0; i--) {
			boolean checked = checkedItems.valueAt(i);
			if (checked) {
				int pos = checkedItems.keyAt(i);
				loader.removeItem(pos);
			}
		}

		mAdapter.notifyDataSetChanged();

		// The list stays in edit mode after deleting, with all choices cleared.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setSelector(android.R.color.transparent);
		mListView.clearChoices();

		// Delete is off because nothing is checked; select-all stays usable only if entries
		// remain.
		if (mAdapter.getCount() > 0) {
			if (mButtonDelete != null) {
				mButtonDelete.setEnabled(false);
			}
			if (mButtonSwitchSelection != null) {
				mButtonSwitchSelection.setEnabled(true);
			}
		} else {
			if (mButtonDelete != null) {
				mButtonDelete.setEnabled(false);
			}
			if (mButtonSwitchSelection != null) {
				mButtonSwitchSelection.setChecked(false);
				mButtonSwitchSelection.setEnabled(false);
			}
		}
	}

    @Override
    public boolean onBackPressed() {
		// Back first leaves edit mode and consumes the press; only outside edit mode does it fall
		// through.
		if (mButtonEdit.isChecked()) {
            mButtonEdit.setChecked(false);
        	return true;
		} else {
		    return false;
        }
    }
}
