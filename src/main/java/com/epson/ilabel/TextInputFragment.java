/*
 * Edits the text of one content element of a label while showing a live tape preview. The caller
 * configures it through the public setters, which write into the arguments Bundle, and
 * onCreateView reads them back to build the preview, the editor and the optional CSV column row.
 * Every text change is pushed into the selected TextRenderer and redrawn, and afterTextChanged
 * then trims the text to a per-layout limit. The right header button reports the final text
 * through ChangeTextListener. The column row opens a NumberOfLabelDialog, and its pick is
 * forwarded through SelectColumnListener before the back stack is popped.
 */
package com.epson.ilabel;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.epson.ilabel.common.NumberOfLabelDialog;
import com.epson.ilabel.draw.renderer.FrameRenderer;
import com.epson.ilabel.draw.renderer.Renderer;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.TextRenderer;

public class TextInputFragment extends FragmentBase
                               implements NumberOfLabelDialog.Callback
{
    /**
     * Implemented by the callback target fragment to receive the edited text when the right header
     * button is pressed.
     */
    public interface ChangeTextListener
    {
        void onChangeText(String newText);
    }

    /**
     * Implemented by the callback target to receive the picked column, together with the selected
     * content ID and the column that was current before the pick.
     */
    public interface SelectColumnListener
    {
        void onSelectColumn(String id, int column, int currentColumn);
    }

    /**
     * Keys into the arguments Bundle installed by the constructor; the public setters write them
     * and onCreateView or the private getters read them back.
     */
    private final static String ContentTextKey             = "ContentText";
    private final static String RendererKey                = "Renderer";
    private final static String SelectedContentIDKey       = "SelectedContentID";
    private final static String CsvColumnTextKey           = "COLUMNS_TEXT";
    private final static String CsvMaxColumnKey            = "MAX_COLUMN";
    private final static String CsvCurrentColmnKey         = "CURRENT_COLUMN";

    private TapePreviewRecyclerView mPreviewView;
    private EditText                mEditText;
    private LinearLayout            mSelectColumn;
    /**
     * Starts at 1 and is replaced from the arguments only when the column row is shown, that is
     * when the max column is nonzero.
     */
    private int                     mCurrentColumn = 1;
    private int                     mMaxColumn;
    private String                  mColumnsText;

    /**
     * onTextChanged reads the whole field rather than the changed range, so the preview always
     * gets the full text. The replace in afterTextChanged changes the Editable again and runs this
     * watcher once more, so the preview ends on the trimmed text.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final String text = mEditText.getText().toString();
            updateText(text);
        }

        @Override
        public void afterTextChanged(Editable s) {
            truncateTextIfNeeded(s);
        }
    };

    /**
     * Done refreshes the preview; returning false leaves the event unconsumed, so the default
     * editor action handling also runs.
     */
    private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                mPreviewView.updateContents();
            }
            return false;
        }
    };

    /**
     * An empty arguments Bundle is installed here so the setters can write into it before the
     * fragment is attached; every getter and setter depends on it being non-null.
     */
    public TextInputFragment()
    {
        Bundle args = new Bundle();
        setArguments(args);
    }

    public void setContentText(String text)
    {
        Bundle args = getArguments();
        args.putString(ContentTextKey, text);
    }

    private String getContentText()
    {
        Bundle args = getArguments();
        return args.getString(ContentTextKey);
    }

    public void setRenderer(Renderer renderer)
    {
        Bundle args = getArguments();
        args.putSerializable(RendererKey, renderer);
    }

    /**
     * Returns the result of createPseudoClone on the stored renderer rather than the stored object
     * itself, or null when no renderer was set.
     */
    private Renderer getRenderer()
    {
        Bundle args = getArguments();
        Renderer  renderer = (Renderer)args.getSerializable(RendererKey);
        if (null != renderer) {
            renderer = renderer.createPseudoClone();
        }
        return renderer;
    }

    public void setSelectedContentID(String id)
    {
        Bundle args = getArguments();
        args.putString(SelectedContentIDKey, id);
    }

    private String getSelectedContentID()
    {
        Bundle args = getArguments();
        return args.getString(SelectedContentIDKey);
    }

    public void setCsvColumnText(String text)
    {
        Bundle args = getArguments();
        args.putString(CsvColumnTextKey, text);
    }

    private String getCsvColumnText()
    {
        Bundle args = getArguments();
        return args.getString(CsvColumnTextKey);
    }

    /**
     * The field is set as well as the argument, and onCreateView reads the argument to decide
     * whether the column picker is shown.
     */
    public void setCsvMaxColumn(int maxColumn)
    {
        Bundle  args = getArguments();
        args.putInt(CsvMaxColumnKey, maxColumn);
        mMaxColumn = maxColumn;
    }

    /**
     * Bundle.getInt yields 0 for a missing key, so a max column that was never set hides the
     * column row.
     */
    private int getCsvMaxColumn()
    {
        Bundle args = getArguments();
        return args.getInt(CsvMaxColumnKey);
    }

    public void setCsvCurrentColumn(int currentColumn)
    {
        Bundle args = getArguments();
        args.putInt(CsvCurrentColmnKey, currentColumn);
    }

    /**
     * Also 0 when never set, and that value then becomes mCurrentColumn in onCreateView.
     */
    private int getCsvCurrentColumn()
    {
        Bundle args = getArguments();
        return args.getInt(CsvCurrentColmnKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mPreviewView = (TapePreviewRecyclerView)view.findViewById(R.id.view_preview);
        Renderer  renderer = getRenderer();
        // For a single-layout tape, placeholder text is turned off on the renderer handed to the
        // preview.
        if (renderer instanceof TapeRenderer) {
            TapeRenderer    tapeRenderer = (TapeRenderer)renderer;
            if (tapeRenderer.isSingleLayout()) {
                SingleLayoutRenderer singleLayoutRenderer = tapeRenderer.getFrameRenderer().getContentRenderer(SingleLayoutRenderer.class);
                singleLayoutRenderer.setShowsPlaceholderText(false);
            }
        }
        mPreviewView.setRenderer(renderer);
        mPreviewView.setSelectedRendererID(getSelectedContentID());
        // Selection stays fixed on the content being edited.
        mPreviewView.setAllowsChangeSelection(false);
        mPreviewView.updateContents();

        mEditText = (EditText)view.findViewById(R.id.edit_content);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The initial text is set before the watcher is added, so loading it neither calls
        // updateText nor truncates it.
        mEditText.setText(getContentText());
        mEditText.addTextChangedListener(mTextWatcher);
        mEditText.setOnEditorActionListener(mEditorActionListener);

        mSelectColumn = (LinearLayout)view.findViewById(R.id.select_csv_column);
        // A zero max column, whether set or absent, hides the column row; otherwise the column
        // state is loaded from the arguments and the click opens the picker.
        if (getCsvMaxColumn() == 0) {
            mSelectColumn.setVisibility(View.GONE);
        }
        else {
            mSelectColumn.setVisibility(View.VISIBLE);
            mSelectColumn.setOnClickListener(mSelectCsvClickListner);
            mColumnsText = getCsvColumnText();
            mCurrentColumn = getCsvCurrentColumn();
            mMaxColumn = getCsvMaxColumn();
        }

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The keyboard is requested 150 ms later on the main looper; the activity check covers the
        // fragment being detached within that delay.
        mEditText.requestFocus();
        Handler         handler = new Handler(Looper.getMainLooper());
        final Runnable  r = new Runnable()
        {
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    InputMethodManager  imm =
                            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEditText, 0);
                }
            }
        };
        handler.postDelayed(r, 150);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Waits for the first layout pass that gives the preview a nonzero width, then removes
        // itself so it runs only once before redrawing and re-bouncing the preview.
        mPreviewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (mPreviewView.getWidth() > 0) {
                    mPreviewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mPreviewView.updateContents();
                    mPreviewView.bounceToScrollableArea(false);
                }
            }
        });

    }

    @Override
    protected void onClickHeaderRightButton(Button button)
    {
        // The keyboard is hidden before the base class handles the button.
        InputMethodManager  imm =
                (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        super.onClickHeaderRightButton(button);

        // Text made only of line breaks is reported as empty. For example, "\n\n" has no non-empty
        // piece after split and is sent as "", while "a\n" has the piece "a" and is sent
        // unchanged.
        String  text = mEditText.getText().toString();
        if (null != text) {
            // Text made up of line breaks only counts as empty
            boolean isEmpty = true;
            for (String str : text.split("\n")) {
                if (str.length() > 0)  {
                    isEmpty = false;
                    break;
                }
            }

            if (isEmpty) {
                text = new String();
            }
        }
        notifyChangeText(text);
    }

    @Override
    protected void onClickHeaderLeftButton(Button button)
    {
        InputMethodManager  imm =
                (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        super.onClickHeaderLeftButton(button);
    }

    /**
     * Limits are 1000 characters for a single layout and 200 otherwise. For 205 characters in a
     * multi layout, replace removes positions 200 to 204. Without a tape renderer, nothing is
     * trimmed.
     */
    private void truncateTextIfNeeded(Editable s)
    {
        TapeRenderer    tapeRenderer = mPreviewView.getTapeRenderer();
        if (null != tapeRenderer) {
            final int   MaxCharactersInMultiLayout = 200;
            final int   MaxCharactersInSingleLayout = 1000;

            int maxLength;
            if (tapeRenderer.isSingleLayout()) {
                maxLength = MaxCharactersInSingleLayout;
            }
            else {
                maxLength = MaxCharactersInMultiLayout;
            }

            int textLength = s.length();
            if (textLength > maxLength) {
                s.replace(maxLength, textLength, "");
            }
        }
    }

    /**
     * Finds the descendant with the selected content ID and sets its text only when its content
     * renderer is a TextRenderer. It then prepares the tape renderer, reselects the content and
     * redraws; non-text content leaves the preview untouched.
     */
    private void updateText(String text)
    {
        TapeRenderer    tapeRenderer = mPreviewView.getTapeRenderer();
        FrameRenderer   frameRenderer = tapeRenderer.getFrameRenderer();
        if (null != frameRenderer) {
            Renderer        contentRenderer = frameRenderer.getDescendantWithIdentifier(getSelectedContentID()).getContentRenderer();
            if (contentRenderer instanceof TextRenderer) {
                TextRenderer    textRenderer = (TextRenderer)contentRenderer;
                textRenderer.setText(text);

                tapeRenderer.prepare();
                mPreviewView.setSelectedRendererID(getSelectedContentID());
                mPreviewView.updateContents();
            }
        }
    }

    /**
     * The text is delivered only if the callback target implements ChangeTextListener; otherwise
     * nothing is notified.
     */
    private void notifyChangeText(String newText)
    {
        Fragment    callbackFragment = getCallbackTarget();
        if (callbackFragment instanceof ChangeTextListener) {
            ChangeTextListener   listener = (ChangeTextListener)callbackFragment;
            listener.onChangeText(newText);
        }
    }

    /**
     * The dialog gets the range 1 to mMaxColumn, the current column (a value of -1 falls back to
     * 1), the columns text and a title. It is targeted at this fragment's tag, which is how
     * onPickNumberOfLabels receives the pick.
     */
    private View.OnClickListener mSelectCsvClickListner = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Bundle args = new Bundle();
            args.putBoolean("COLUMN_SEL", true);
            args.putInt("MINVAL", 1);
            args.putInt("MAXVAL", mMaxColumn);
            args.putInt("CURVAL", mCurrentColumn !=-1 ? mCurrentColumn:1);
            args.putString("TXTDATA", mColumnsText);
            args.putString("TITLE", getString(R.string.CSV_Data_Select));
            NumberOfLabelDialog fragment = new NumberOfLabelDialog();
            fragment.setArguments(args);
            fragment.setCallbackTargetTag(getTag());
            fragment.show(getParentFragmentManager(), fragment.getClass().getName());
        }
    };

    /**
     * Forwards the picked column, then pops the parent back stack.
     */
    @Override
    public void onPickNumberOfLabels(int num)
    {
        notifySelectColumn(num);
        getParentFragmentManager().popBackStack();
    }

    /**
     * mCurrentColumn is passed as the previous column; this class never changes it after
     * onCreateView, so it is the value loaded from the arguments.
     */
    private void notifySelectColumn(int column)
    {
        Fragment    callbackFragment = getCallbackTarget();
        if (callbackFragment instanceof SelectColumnListener) {
            SelectColumnListener   listener = (SelectColumnListener)callbackFragment;
            listener.onSelectColumn(getSelectedContentID(), column, mCurrentColumn);
        }
    }
}
