package com.epson.ilabel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.epson.ilabel.common.PrintLogSender;
import com.epson.ilabel.common.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Popup copyright
 *
 */
public class CopyrightFragment extends FragmentBase {
    /**
     * Static so the static toggleUsageSurvey() can reach the switch. It refers to the switch of
     * the most recently created view, until that view is destroyed.
     */
    private static SwitchCompat mUsageSurveyLayout;
    /**
     * Set by a touch on the switch and cleared by the next checked change, so only user touches
     * save a choice or open the dialog, and programmatic toggles do not. Being static, it is
     * shared by all instances.
     */
    static Boolean isTouched = false;
    /**
     * Activity captured in onCreateView and used to build the PrintLogSender when the survey is
     * switched off; it is cleared together with the static switch.
     */
    private static Context context = null;
    private boolean anyKeyTapped = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_copyright, container, false);
        setContentView(view);
        // Only the first configured locale decides whether the link is hidden.
        Locale userLocale = getResources().getConfiguration().getLocales().get(0);
        if ("RU".equals(userLocale.getCountry()) || "BY".equals(userLocale.getCountry()) ) {
            LinearLayout layout = view.findViewById(R.id.layout_epson_labeleditor);
            layout.setVisibility(View.INVISIBLE); // Hide the Label Editor app link for RU/BY users.
        }
        return view;
    }

    /**
     * Clears the static switch and context only if the switch still belongs to this view, so
     * destroying an older instance leaves a newer one's switch in place.
     */
    @Override
    public void onDestroyView() {
        View view = getView();
        if (view != null && mUsageSurveyLayout == view.findViewById(R.id.usage_survey_switch)) {
            mUsageSurveyLayout = null;
            context = null;
        }
        super.onDestroyView();
    }

    /**
     * Reads chunks of up to bufferSize bytes until read returns 0 or -1 and returns all bytes
     * collected. A 10-byte stream with bufferSize 4 reads 4, 4 and 2, then gets -1, giving 10
     * bytes. A non-positive bufferSize makes the BufferedInputStream constructor throw. The
     * finally block closes the input through the wrapper and ignores close errors.
     */
    public static final byte[] readStream(InputStream in, int bufferSize) throws IOException {

        byte[] buff = new byte[bufferSize];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedInputStream bis = new BufferedInputStream(in, bufferSize);
        int rc = 0;
        try {
            while ((rc = bis.read(buff, 0, bufferSize)) > 0) {
             out.write(buff, 0, rc);
            }
            // toByteArray copies the buffer, so the reset in the finally block does not affect the
            // returned array.
            return out.toByteArray();
        } finally {
         try {
          out.reset();
          bis.close();
         }catch(IOException e) {
         }
        }
    }

    /**
     * [Privacy Policy]link
     * @param v
     */
    public void showPrivacyStatement(View v) {
        // The target address comes from a string resource and opens in whatever handles
        // ACTION_VIEW.
        String webURL = getString(R.string.URL_privacy_statement);
        Uri uri = Uri.parse(webURL);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * When you press the [Licence] button
     * @param v
     */
    public void showLicence(View v){
        // Releasing back dismisses the dialog; returning false still lets the default key handling
        // run.
        LicenseDialogFragment d = new LicenseDialogFragment();
        d.setKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK://button back
                            dialog.dismiss();
                            break;
                    }
                }
                return false;
            }
        });
        d.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Saves the choice under AllowsSendLog and turns Firebase Analytics collection on or off to
     * match.
     */
    private void saveAllowUsageSurvey(boolean allowsSendLog) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("AllowsSendLog", allowsSendLog);
        e.apply();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(allowsSendLog);
    }
    private void showUsageSurveyDialog() {
        AboutUsageDialogFragment d = new AboutUsageDialogFragment();
        d.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAllowUsageSurvey(true);
            }
        });
        d.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAllowUsageSurvey(false);
                // Turns the switch back off; isTouched was already cleared, so this toggle neither
                // reopens the dialog nor saves again.
                toggleUsageSurvey();
            }
        });
        d.setKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // Back cancels the dialog: the switch goes back off, and no preference
                            // is written.
                            toggleUsageSurvey();
                            dialog.dismiss();
                            break;
                    }
                }
                return false;
            }
        });
        d.show(getParentFragmentManager(), "dialog");
    }

    private void setContentView(View view){
        ((TextView) view.findViewById(R.id.lbl_appname)).setText(R.string.app_name);

        TextView lbl_copyright1 = (TextView) view.findViewById(R.id.lbl_copyright1);
        lbl_copyright1.setText(getString(R.string.lbl_copyright_string1) + " ");
        lbl_copyright1.setTextSize(14.0f);

        TextView lbl_company = (TextView) view.findViewById(R.id.lbl_company);
        lbl_company.setText(R.string.lbl_copyright_companyname);
        lbl_company.setTextSize(14.0f);
        lbl_company.setClickable(true);
        lbl_company.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               Uri uri = Uri.parse("http://www.company.example/");
               Intent intent = new Intent(Intent.ACTION_VIEW, uri);
               startActivity(intent);
           }
        });

        TextView lbl_copyright2 = (TextView) view.findViewById(R.id.lbl_copyright2);
        lbl_copyright2.setText(R.string.lbl_copyright_string2);
        lbl_copyright2.setTextSize(14.0f);

        //lbl_versioninfo
        TextView lbl_v = (TextView) view.findViewById(R.id.lbl_versioninfo);
        PackageManager pm = getActivity().getPackageManager();
        String version;
        try {
            // Any failure while reading the package info shows the fallback version string
            // instead.
            PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            version = getString(R.string.lbl_copyright_version_no);
        }
        lbl_v.setText(getString(R.string.lbl_copyright_version) + " " + version);
        lbl_v.setTextSize(14.0f);

        //lbl_AppVersion
        TextView lbl_AppVersion = (TextView) view.findViewById(R.id.lbl_app_version);
        lbl_AppVersion.setText(getString(R.string.lbl_app_version));
        lbl_AppVersion.setTextSize(14.0f);

        View layout = view.findViewById(R.id.LicenseLayout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLicence(v);
            }
        });

        final View PrivacyLayout = view.findViewById(R.id.PrivacyStatementLayout);
        PrivacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivacyStatement(v);
            }
        });

        initUsageSurvey(view);

        View datacom_layout = view.findViewById(R.id.layout_epson_datacom);
        datacom_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showRecommendedApp(CopyrightFragment.this.getActivity());
            }
        });

        LinearLayout labeleditor_layout = (LinearLayout) view.findViewById(R.id.layout_epson_labeleditor);
        labeleditor_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showLabelEditorApp(CopyrightFragment.this.getActivity());
            }
        });
    }

    /**
     * Defaults to false, so the survey stays off until consent is saved.
     */
    private boolean loadAllowUsageSurvey() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return pref.getBoolean("AllowsSendLog", false);
    }
    // Toggles the usage survey switch.
    public static void toggleUsageSurvey(){
        // Does nothing unless initUsageSurvey() has run and its view is still alive.
        if (mUsageSurveyLayout != null) {
            mUsageSurveyLayout.toggle();
        }
    }

    /**
     * The touch listener returns false so the switch still handles the touch and toggles itself,
     * which then fires the change listener with isTouched set.
     */
    private void initUsageSurvey(View view) {
        mUsageSurveyLayout = (SwitchCompat) view.findViewById(R.id.usage_survey_switch);
        mUsageSurveyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                isTouched = true;
                return false;
            }
        });

        mUsageSurveyLayout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While this flag is true, every change forces the switch back off before any
                // saving or dialog logic runs.
                if (anyKeyTapped){
                    mUsageSurveyLayout.setChecked(false);
                    return;
                }

                if (isTouched) {
                    isTouched = false;
                    if (isChecked) {
                        showUsageSurveyDialog();
                    } else {
                        saveAllowUsageSurvey(false);
                        // Uses the static context captured in onCreateView rather than calling
                        // getActivity().
                        PrintLogSender pls = new PrintLogSender(context);
                        pls.deleteAll();
                    }
                }
            }
        });

        // Uses a programmatic toggle to show saved consent; unless isTouched is still set, the
        // listener neither opens the dialog nor writes preferences.
        if (loadAllowUsageSurvey()) {
            mUsageSurveyLayout.toggle();
        }
    }
}
