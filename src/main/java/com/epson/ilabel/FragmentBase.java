/*
 * Builds screens that share one header layout, keeping their settings (layout id, title, header
 * button types, transition type, callback target tag) in the arguments Bundle so that setters work
 * before the view exists and the values survive recreation. onCreateView inflates the stored
 * layout, binds the optional title, left and right buttons and progress bar, and wires Cancel or
 * Done buttons to pop the back stack before calling an overridable hook. onCreateAnimator slides
 * the view up from the container's recorded height on its first entry. Subclasses that list keys
 * in getSerializeTargetKeys have those argument values moved out to per-instance files in
 * onSaveInstanceState and put back in onCreate or onStart.
 */
package com.epson.ilabel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.epson.ilabel.common.Utils;

import java.io.Serializable;
import java.util.UUID;

public class FragmentBase extends Fragment {

    /**
     * Each key below names an entry in the arguments Bundle; this one holds the layout id to
     * inflate and is protected so subclasses can read it directly.
     */
    protected static final String ContentResourceIdKey = "ContentResourceIdKey"; // for subclass
    private static final String TitleKey = "TitleKey";
    private static final String LeftButtonTypeKey = "LeftButtonTypeKey";
    private static final String RightButtonTypeKey = "RightButtonTypeKey";
    private static final String CallbackTargetTagKey = "CallbackTargetTagKey";
    private static final String TransitionTypeKey = "TransitionTypeKey";
    private static final String ContainerHeightKey = "ContainerHeightKey";
    private static final String InstanceIdKey = "InstanceIdKey";

    private TextView mTextTitle;
    private Button mLeftButton;
    private Button mRightButton;
    private ProgressBar mSearchProgress;

    /**
     * Stays true until onCreateAnimator first runs, so the custom slide-up can play at most once
     * for this instance.
     */
    private boolean mFirstTime = true;  // for overriding animation setting

    /**
     * Bound to the main looper, so runnables that subclasses post to it run on the UI thread.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    // Transition type
    public enum TransitionType {
        None,
        /**
         * Also used when no transition type was ever set, because getTransitionType maps a missing
         * key to Up.
         */
        Up            // from bottom-side
    }

    // Header button type
    public enum HeaderButtonType {
        None,
        Cancel,
        Done,
        /**
         * Custom keeps the text and visibility from the layout, and a click does not pop the back
         * stack; only the click hook runs.
         */
        Custom
    }

    // Default constructor.
    public FragmentBase() {
        // The arguments are created here so every setter can write before the fragment is
        // attached; the defaults put Cancel on the left and Done on the right.
        setArguments(new Bundle());
        setHeaderLeftButtonType(HeaderButtonType.Cancel);
        setHeaderRightButtonType(HeaderButtonType.Done);
    }

    /**
     * Requires a non-null container, because its measured height is recorded on every view
     * creation and onCreateAnimator later uses it as the starting y offset.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Save height of container.
        getArguments().putInt(ContainerHeightKey, container.getMeasuredHeight());

        // The stored id must be set through setContentResourceId first, because getInt returns 0
        // when the key is missing; the inflated view is returned whole as the fragment's view.
        View header = inflater.inflate(getArguments().getInt(ContentResourceIdKey), container, false);

        // Title
        mTextTitle = header.findViewById(R.id.text_title);
        // Every header view is optional; a layout without one of these ids simply skips that part.
        if (mTextTitle != null) {
            mTextTitle.setText(getArguments().getString(TitleKey));
            mTextTitle.setEnabled(true);
        }

        // Left button
        mLeftButton = header.findViewById(R.id.button_left);
        if (mLeftButton != null) {
            // The type is read once and captured in the listener, so calling
            // setHeaderLeftButtonType after the view exists changes nothing until the view is
            // rebuilt.
            final HeaderButtonType leftButtonType = getHeaderLeftButtonType();
            if (leftButtonType == HeaderButtonType.Cancel) {
                mLeftButton.setText(R.string.Cancel);
            } else if (leftButtonType == HeaderButtonType.Done) {
                mLeftButton.setText(R.string.Done);
            } else if (leftButtonType == HeaderButtonType.None) {
                // None hides the button, while Custom matches no branch and keeps the layout's own
                // text.
                mLeftButton.setVisibility(View.GONE);
            }
            mLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (leftButtonType == HeaderButtonType.Cancel ||
                            leftButtonType == HeaderButtonType.Done) {
                        // The pop is requested before the hook runs, so the hook still runs while
                        // this fragment is on its way out.
                        getParentFragmentManager().popBackStack();
                    }
                    onClickHeaderLeftButton(mLeftButton);
                }
            });
        }

        // Right button
        mRightButton = header.findViewById(R.id.button_right);
        if (mRightButton != null) {
            final HeaderButtonType rightButtonType = getHeaderRightButtonType();
            if (rightButtonType == HeaderButtonType.Cancel) {
                mRightButton.setText(R.string.Cancel);
            } else if (rightButtonType == HeaderButtonType.Done) {
                mRightButton.setText(R.string.Done);
            } else if (rightButtonType == HeaderButtonType.None) {
                mRightButton.setVisibility(View.GONE);
            }
            mRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rightButtonType == HeaderButtonType.Cancel ||
                            rightButtonType == HeaderButtonType.Done) {
                        getParentFragmentManager().popBackStack();
                    }
                    onClickHeaderRightButton(mRightButton);
                }
            });
        }

        mSearchProgress = header.findViewById(R.id.progress_search);
        if (mSearchProgress != null) {
            // Starts hidden; subclasses reach it through getSearchProgressBar when they need to
            // show it.
            mSearchProgress.setVisibility(View.GONE);
        }

        return header;
    }

    /**
     * Rebinds the header fields to a view the caller supplies, with the same text, visibility and
     * click handling as onCreateView. It neither inflates anything nor records the container
     * height, and it does not call setEnabled on the title.
     */
    public void setConfigurationChanged(View header) {
        // Title
        mTextTitle = header.findViewById(R.id.text_title);
        if (mTextTitle != null) {
            mTextTitle.setText(getArguments().getString(TitleKey));
        }

        // Left button
        mLeftButton = header.findViewById(R.id.button_left);
        if (mLeftButton != null) {
            final HeaderButtonType leftButtonType = getHeaderLeftButtonType();
            if (leftButtonType == HeaderButtonType.Cancel) {
                mLeftButton.setText(R.string.Cancel);
            } else if (leftButtonType == HeaderButtonType.Done) {
                mLeftButton.setText(R.string.Done);
            } else if (leftButtonType == HeaderButtonType.None) {
                mLeftButton.setVisibility(View.GONE);
            }
            mLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (leftButtonType == HeaderButtonType.Cancel ||
                            leftButtonType == HeaderButtonType.Done) {
                        getParentFragmentManager().popBackStack();
                    }
                    onClickHeaderLeftButton(mLeftButton);
                }
            });
        }

        // Right button
        mRightButton = header.findViewById(R.id.button_right);
        if (mRightButton != null) {
            final HeaderButtonType rightButtonType = getHeaderRightButtonType();
            if (rightButtonType == HeaderButtonType.Cancel) {
                mRightButton.setText(R.string.Cancel);
            } else if (rightButtonType == HeaderButtonType.Done) {
                mRightButton.setText(R.string.Done);
            } else if (rightButtonType == HeaderButtonType.None) {
                mRightButton.setVisibility(View.GONE);
            }
            mRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rightButtonType == HeaderButtonType.Cancel ||
                            rightButtonType == HeaderButtonType.Done) {
                        getParentFragmentManager().popBackStack();
                    }
                    onClickHeaderRightButton(mRightButton);
                }
            });
        }

        mSearchProgress = header.findViewById(R.id.progress_search);
        if (mSearchProgress != null) {
            mSearchProgress.setVisibility(View.GONE);
        }
    }

    // Set transition type
    public void setTransitionType(TransitionType value) {
        // Stored as the ordinal, so decoding depends on the enum constants keeping their order.
        getArguments().putInt(TransitionTypeKey, value.ordinal());
    }

    private TransitionType getTransitionType() {
        int intValue = getArguments().getInt(TransitionTypeKey, -1);
        // A missing key reads as -1 and becomes Up; otherwise the ordinal indexes values(), so
        // setTransitionType(None) stores 0 and reads back as None.
        TransitionType type = (intValue < 0) ? TransitionType.Up : TransitionType.values()[intValue];
        return type;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator anim;

        // Only an entering Up transition on the first call gets the custom animator. For example,
        // a recorded height of 1200 moves the view's y from 1200 to 0 over 300 ms.
        if ((getTransitionType() == TransitionType.Up) && enter && mFirstTime) {
            final View container = getView();
            final int height = getArguments().getInt(ContainerHeightKey);
            if (enter) {  // if not pop
                anim = ObjectAnimator.ofFloat(container, "y", height, 0);
            } else {
                anim = ObjectAnimator.ofFloat(container, "y", 0, height);
            }
            ((ObjectAnimator)anim).setInterpolator(new AccelerateDecelerateInterpolator());
            ((ObjectAnimator)anim).setDuration(300);
        } else {
            anim = super.onCreateAnimator(transit, enter, nextAnim);
        }

        // Cleared on every call, including exits and the super path, so later enter transitions
        // fall back to the default animator.
        mFirstTime = false;

        return anim;
    }

    // Set header left button type
    public void setHeaderLeftButtonType(HeaderButtonType value) {
        // Stored as a Serializable, and the getter casts it back to the enum type.
        getArguments().putSerializable(LeftButtonTypeKey, value);
    }

    private HeaderButtonType getHeaderLeftButtonType() {
        return (HeaderButtonType)getArguments().getSerializable(LeftButtonTypeKey);
    }

    // Set header right button type
    public void setHeaderRightButtonType(HeaderButtonType value) {
        getArguments().putSerializable(RightButtonTypeKey, value);
    }

    private HeaderButtonType getHeaderRightButtonType() {
        return (HeaderButtonType)getArguments().getSerializable(RightButtonTypeKey);
    }

    // Set header title
    public void setTitle(String value) {
        // Kept in the arguments so any rebuilt header shows it, and also pushed to the live title
        // view when one is bound.
        getArguments().putString(TitleKey, value);
        if (mTextTitle != null) {
            mTextTitle.setText(value);
        }
    }

    // Set resource ID of content
    public void setContentResourceId(int value) {
        getArguments().putInt(ContentResourceIdKey, value);
    }

    protected int getContentResourceId() {
        // Returns 0 when no id was ever set.
        return getArguments().getInt(ContentResourceIdKey);
    }

    // Set tag of a callback target
    public void setCallbackTargetTag(String value) {
        getArguments().putString(CallbackTargetTagKey, value);
    }

    protected String getCallbackTargetTag() {
        return getArguments().getString(CallbackTargetTagKey);
    }

    // Get a callback target fragment.
    protected Fragment getCallbackTarget() {
        String callbackTargetTag = getArguments().getString(CallbackTargetTagKey);
        // The lookup goes through the parent fragment manager, so the target must be registered
        // there under that tag; the result is null when no fragment matches.
        Fragment target = getParentFragmentManager().findFragmentByTag(callbackTargetTag);
        return target;
    }

    protected <T> T getCallbackTarget(Class<T> fragmentClazz) {
        String callbackTargetTag = getArguments().getString(CallbackTargetTagKey);
        Fragment target = getParentFragmentManager().findFragmentByTag(callbackTargetTag);
        // isInstance is false for null, so a missing target and a target of another class both
        // return null instead of throwing.
        if (!fragmentClazz.isInstance(target))
            return null;
        // This unchecked cast cannot fail, because of the isInstance check above.
        return (T)target;
    }

    // Get left button
    protected Button getHeaderLeftButton() {
        return mLeftButton;
    }

    // Get right button
    protected Button getHeaderRightButton() {
        return mRightButton;
    }

    // Get search progress bar
    protected ProgressBar getSearchProgressBar() {
        return mSearchProgress;
    }

    // Allow to change orientation
    protected void setAllowsScreenRotation(boolean value) {
        // Passing false locks the screen to the current orientation but still lets the sensor flip
        // it to the opposite side; any orientation other than portrait is treated as landscape.
        Activity activity = getActivity();
        if (value) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
              int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    }

    // Handle left button click
    protected void onClickHeaderLeftButton(Button button) {
        // should override in sub-class
    }

    // Handle right button click
    protected void onClickHeaderRightButton(Button button) {
        // should override in sub-class
    }

    /**
     * Runs once per created instance. The instance id is kept in the arguments, so after
     * recreation getSerializeFileName points at the same files that onSaveInstanceState wrote.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keys to serialize
        String[] keys = getSerializeTargetKeys();
        if (keys != null) {
            Bundle bundle = getArguments();
            for (String key : keys) {
                // One file per class, instance and key. The instance ID lives in the arguments, so
                // each instance keeps its own file across recreation.
                String filename = getSerializeFileName(key);

                // A missing key means the value was moved to a file, so it is loaded back and the
                // file is deleted. A key that is still present means any file for it is stale, so
                // that file is only deleted.
                if (! bundle.containsKey(key)) {

                    Serializable value = Utils.loadSerializable(getActivity(), filename);
                    if (value != null) {
                        bundle.putSerializable(key, value);
                        Utils.deleteSerializable(getActivity(), filename);
                    }

                } else {

                    Utils.deleteSerializable(getActivity(), filename);

                }
            }
        }
    }

    /**
     * Each non-null value listed by getSerializeTargetKeys is written to its own file and removed
     * from the arguments, so the arguments the framework keeps with this fragment no longer carry
     * it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        String[] keys = getSerializeTargetKeys();
        if (keys != null) {
            Bundle bundle = getArguments();
            for (String key : keys) {
                Serializable value = bundle.getSerializable(key);
                if (value != null) {
                    String filename = getSerializeFileName(key);
                    Utils.saveSeriarizable(getActivity(), value, filename);
                    // Until onStart or onCreate puts it back, reading this key from the arguments
                    // returns null.
                    bundle.remove(key);
                }
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Values moved to files by onSaveInstanceState are put back when the fragment was kept.
        String[] keys = getSerializeTargetKeys();
        if (keys != null) {
            Bundle bundle = getArguments();
            // Only keys that are missing from the arguments are loaded, and each file is deleted
            // once it has been read, so a value comes back at most once per save.
            for (String key : keys) {
                if (! bundle.containsKey(key)) {
                    String filename = getSerializeFileName(key);
                    Serializable value = Utils.loadSerializable(getActivity(), filename);
                    if (value != null) {
                        bundle.putSerializable(key, value);
                        Utils.deleteSerializable(getActivity(), filename);
                    }
                }
            }
        }
    }

    /**
     * The instance id is a random UUID made on the first call and stored in the arguments. The
     * name uses the runtime subclass name, so a subclass com.epson.ilabel.Foo with key "Items"
     * gets "com.epson.ilabel.Foo_<id>_Items.dat".
     */
    private String getSerializeFileName(String key) {
        Bundle bundle = getArguments();
        String instanceId = bundle.getString(InstanceIdKey);
        if (instanceId == null) {
            instanceId = UUID.randomUUID().toString();
            bundle.putString(InstanceIdKey, instanceId);
        }
        return getClass().getName() + "_" + instanceId + "_" + key + ".dat";
    }

    protected void suppressTouchEventTransiently(long milliSeconds) {
        // The host must be MainActivity for this cast; when the fragment is detached, getActivity
        // returns null and the call does nothing.
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            activity.suppressTouchEventTransiently(milliSeconds);
        }
    }

    /**
     * Returning null turns off the file moves in onCreate, onSaveInstanceState and onStart.
     * Subclasses return the argument keys whose values are Serializable.
     */
    protected String[] getSerializeTargetKeys() {
        return null;
    }
}
