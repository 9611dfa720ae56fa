/*
 * Runs the app's home dashboard: a grid of tiles that open editing, barcode, catalog, history,
 * online-service and shop screens, plus a header that shows the current printer's name and a
 * connection icon. On creation it runs a chain of one-time dialogs (license, usage survey,
 * discontinuation notice) whose last step asks for runtime permissions, and the permission result
 * starts printer discovery. Discovery callbacks, status broadcasts from a polling agent and a
 * background status fetch in onResume all feed onUpdateStatus and setPrinterInfo. These keep
 * mPrinterStatus, the shared print object from MainActivity and static fields on HomeFragment in
 * step. Screens are pushed through showFragment, and deep-link intents are parsed in
 * openExternalIntent to open barcode editors or files.
 */
package com.epson.ilabel;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.epson.ilabel.adapter.DiscoverPrinterCallbackAdapter;
import com.epson.ilabel.common.FileManager;
import com.epson.ilabel.common.NumberOfLabelDialog;
import com.epson.ilabel.common.PauseHandler;
import com.epson.ilabel.common.SelectPrinterDialog;
import com.epson.ilabel.common.Utils;
import com.epson.ilabel.common.status.AppLWPrint;
import com.epson.ilabel.common.status.PrinterStatusObserverAgent;
import com.epson.ilabel.common.status.PrinterStatusReceiver;
import com.epson.ilabel.onlineservice.OnlineServiceBrowseFragment;
import com.epson.ilabel.onlineservice.OnlineServiceListFragment;
import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintBarcode;
import com.epson.lwprint.sdk.LWPrintDataMatrix;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinter;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;
import com.epson.lwprint.sdk.LWPrintForApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class DashboardFragment extends Fragment implements LWPrintDiscoverPrinterCallback, PrinterStatusReceiver.UpdateStatusListener, PrintSettingFragment.PrintSettingListener, NumberOfLabelDialog.Callback, OnlineServiceBrowseFragment.Callback, QRCodeFragment.ChangeQRCodeTextListener, LinearBarcodeFragment.ChangeLinearBarcodeListener, DataMatrixFragment.ChangeDataMatrixeTextListener {

    private static int LocationPermissionRequestCode = 100;
    /**
     * DNS-SD service type that discovery browses for network printers; the same single-entry list
     * is rebuilt in onCreateView and each time startDiscover replaces the discoverer.
     */
    private static String WifiType = "_pdl-datastream._tcp.local.";
    private ImageView mPrinterStatusView;
    private TextView mPrinterNameView;
    private ImageButton mPrintSettingButton;
    /**
     * Last status map seen from any source, or null before the first one. It is passed to child
     * screens as their initial status and read by isPrintEnabled and onFindPrinter.
     */
    private Map<String, Integer> mPrinterStatus;
    private PrinterStatusReceiver mPrinterStatusReceiver;
    /**
     * Main-thread handler used to move background results onto the UI thread and to schedule the
     * delayed discovery steps and the tap-suppression reset.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Paused in onPause and resumed in onResume, in step with the status receiver and agent.
     */
    private PauseHandler mPauseHandler = new PauseHandler();
    private LWPrintDiscoverPrinter mLwDiscover;
    private PrinterStatusObserverAgent mPrinterStatusAgent;
    /**
     * Set for 500 ms after each pushed screen or dialog so a quick second tap cannot open another
     * one; showFragment and showDialog return early while it is set.
     */
    private boolean mSuppressesTapEvent;
    private AppLWPrint mLwPrint;
    private boolean mOnPause = false;
    /**
     * True once a printer has been chosen or restored; onFindPrinter ignores new finds while it is
     * set, and onUpdateStatus clears it when status has been missing for over a minute.
     */
    private boolean isSelectPrinter = false;
    /**
     * Wall-clock time of the last status with a live connection; starts at 0, so the first status
     * without a connection already counts as stale.
     */
    private long mLastStatusUpdateTime;
    private static final int MAX_AVAILABLE = 20;
    /**
     * Caps the background probe threads started by onFindPrinter at 20 running at once, granting
     * permits in arrival order.
     */
    private final Semaphore semaphore = new Semaphore(MAX_AVAILABLE, true);
    /**
     * Shared by all nine tiles; picks the target by view id and fills the new screen with the
     * current printer information, status and this fragment's tag so results come back here.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment fragment = null;
            if (v.getId() == R.id.view_new_label) {
                HomeFragment homeFragment = new HomeFragment();
                fragment = homeFragment;
                homeFragment.setAnimatesOnCreate(true);
                Bundle args = fragment.getArguments();
                args.putString("HomeOperation", "NewLabel");
            }else if (v.getId() == R.id.view_qr_code) {
                Barcode2DTypesListFragment barcodeType2DTypesListFragment = new Barcode2DTypesListFragment();
                fragment = barcodeType2DTypesListFragment;
                barcodeType2DTypesListFragment.setContentResourceId(R.layout.fragment_barcode_type_list);
                barcodeType2DTypesListFragment.setTitle(getString(R.string.Select_2DBarcode_Type));
                barcodeType2DTypesListFragment.setPrinterInformation(mLwPrint.getPrinterInformation());
                barcodeType2DTypesListFragment.setInitialPrinterStatus(mPrinterStatus);
                barcodeType2DTypesListFragment.setCallbackTargetTag(getTag());
                barcodeType2DTypesListFragment.setHeaderRightButtonType(FragmentBase.HeaderButtonType.None);
            }else if (v.getId() == R.id.view_barcode) {
                BarcodeTypeListFragment barcodeTypeListFragment = new BarcodeTypeListFragment();
                fragment = barcodeTypeListFragment;
                barcodeTypeListFragment.setContentResourceId(R.layout.fragment_barcode_type_list);
                barcodeTypeListFragment.setShowsQRCode(true);
                barcodeTypeListFragment.setTitle(getString(R.string.Select_Barcode_Type));
                barcodeTypeListFragment.getArguments().putBoolean("ShowsQRCode", false);
                barcodeTypeListFragment.setPrinterInformation(mLwPrint.getPrinterInformation());
                barcodeTypeListFragment.setInitialPrinterStatus(mPrinterStatus);
                barcodeTypeListFragment.setCallbackTargetTag(getTag());
                barcodeTypeListFragment.setHeaderRightButtonType(FragmentBase.HeaderButtonType.None);
            } else if (v.getId() == R.id.view_mix_length) {
                // Mix-length opens a dialog instead of a screen; the chosen count returns through
                // onPickNumberOfLabels, and the early return skips showFragment.
                NumberOfLabelDialog dialog = new NumberOfLabelDialog();
                dialog.setCallbackTargetTag(getTag());
                showDialog(dialog, dialog.getClass().getName());
                return;
            } else if (v.getId() == R.id.view_catalog) {
                CatalogFragment catalogFragment = new CatalogFragment();
                fragment = catalogFragment;
                catalogFragment.setPrinterInformation(mLwPrint.getPrinterInformation());
                catalogFragment.setContentResourceId(R.layout.fragment_form_list);
                catalogFragment.setHeaderLeftButtonType(FragmentBase.HeaderButtonType.Custom);
                catalogFragment.setHeaderRightButtonType(FragmentBase.HeaderButtonType.Custom);
                catalogFragment.setCallbackTargetTag(getTag());
                catalogFragment.setPrintEnabled(isPrintEnabled());
            }else if (v.getId() == R.id.view_date_and_time) {
                TimestampFragment timestampFragment = new TimestampFragment();
                fragment = timestampFragment;
                timestampFragment.setPrinterInformation(mLwPrint.getPrinterInformation());
                timestampFragment.setInitialPrinterStatus(mPrinterStatus);
            } else if (v.getId() == R.id.view_online_service) {
                OnlineServiceListFragment onlineServiceListFragment = new OnlineServiceListFragment();
                fragment = onlineServiceListFragment;
                onlineServiceListFragment.setCallbackTargetTag(getTag());
            } else if (v.getId() == R.id.view_history) {
                FileListFragment fileListFragment = new FileListFragment();
                fragment = fileListFragment;
                fileListFragment.setContentResourceId(R.layout.fragment_file_list);
                fileListFragment.setHeaderRightButtonType(FragmentBase.HeaderButtonType.Custom);
                fileListFragment.setFileType(FileManager.FileType.Document);
            }else if (v.getId() == R.id.view_buy_tape) {
                String model_name = mLwPrint.getModelName();
                // With no known model and a US or Canada language setting, the user is asked to
                // pick a printer first; every other case goes straight to the shop with whatever
                // model name there is, possibly empty.
                if (TextUtils.isEmpty(model_name) && (Utils.isUSLanguage() || Utils.isCanadaLanguage())) {
                    SelectPrinterDialog dialog = new SelectPrinterDialog();
                    // The dialog posts its choice under this key with the model in "printerName";
                    // the listener is tied to the dialog's lifecycle, so it lapses when the dialog
                    // goes away.
                    getParentFragmentManager().setFragmentResultListener("SelectPrinterKey", dialog, new FragmentResultListener() {
                        @Override
                        public void onFragmentResult(String requestKey, Bundle result) {
                            String printer_model = result.getString("printerName");
                            openBuyTapeSite(printer_model);
                        }
                    });
                    showDialog(dialog, dialog.getClass().getName());
                } else {
                    openBuyTapeSite(model_name);
                }
                return;
            }
            // A null fragment here is ignored by showFragment, so an unmatched id does nothing.
            showFragment(fragment);
        }
    };


    /**
     * Starts with an empty arguments bundle so setInitialDiscoverRequested can store its flag
     * without a null check.
     */
    public DashboardFragment(){
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // Each id must exist in the dashboard layout: the loop calls setOnClickListener on the
        // result with no null check.
        int[] idList = new int[] {
                R.id.view_new_label,
                R.id.view_qr_code,
                R.id.view_barcode,
                R.id.view_mix_length,
                R.id.view_catalog,
                R.id.view_date_and_time,
                R.id.view_online_service,
                R.id.view_history,
                R.id.view_buy_tape};

        List<View> viewList = new ArrayList<View>();

        for (int id : idList) {
            View view = (View)rootView.findViewById(id);
            viewList.add(view);
            view.setOnClickListener(this.mItemClickListener);
        }
        mPrinterStatusView =  rootView.findViewById(R.id.image_printer_status);
        mPrinterNameView = rootView.findViewById(R.id.text_printer_name);
        mPrintSettingButton = (ImageButton)rootView.findViewById(R.id.button_print_setting);
        mPrintSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrintSettingFragment fragment = new PrintSettingFragment();
                fragment.setPrinterInformation(mLwPrint.getPrinterInformation());
                fragment.setContentResourceId(R.layout.fragment_print_setting);
                fragment.setHeaderLeftButtonType(FragmentBase.HeaderButtonType.Custom);
                fragment.setHeaderRightButtonType(FragmentBase.HeaderButtonType.None);
                fragment.setCallbackTargetTag(getTag());
                showFragment(fragment);
            }
        });
        ImageButton copyRight = (ImageButton)rootView.findViewById(R.id.imgbtn_copyright);
        copyRight.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                CopyrightFragment mFragment = new CopyrightFragment();
                showFragment(mFragment);
            }
        });
        // The print object is shared app-wide through MainActivity, so printer information set
        // here is what other screens see.
        mLwPrint = MainActivity.sharedLWPrint();
        List<String> types = new ArrayList<>();
        types.add(WifiType);
        // The discoverer outlives the view: it is created once per fragment instance and only
        // released in onDestroy, while the status agent below is rebuilt with each view.
        if (mLwDiscover == null){
            mLwDiscover = new LWPrintDiscoverPrinter(types);
            DiscoverPrinterCallbackAdapter adapter = new DiscoverPrinterCallbackAdapter(getParentFragmentManager());
            adapter.setTargetTag(getTag());
            mLwDiscover.setCallback(adapter);
        }
        // The receiver is keyed by this fragment's tag so status broadcasts reach onUpdateStatus;
        // it is registered and unregistered in onResume and onPause, and the agent is unbound in
        // onDestroyView.
        mPrinterStatusAgent = new PrinterStatusObserverAgent(getActivity());
        mPrinterStatusReceiver = new PrinterStatusReceiver(getParentFragmentManager(), getTag());
        mPrinterStatusAgent.bind();

        boolean AgreedLocalConnotationContents = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("LocalConnotationContents", false);
        // Startup chain, first unmet step wins: license, then usage survey, then the
        // discontinuation notice during its period, else record the version and ask for
        // permissions. Each dialog's button runs the following step, so permissions are requested
        // once the chain ends.
        if (!isLicenseAgreed()) {
            showLicenseDialog();
        }else if(!AgreedLocalConnotationContents){
            showUsageSurveyDialog();
        } else if (isPeriodDiscontinuationNotice()) {
            if (isShowDiscontinuationNotice()) {
                showDiscontinuationNotice();
            }
        } else {
            setVersion();
            requestPermission();
        }
        return rootView;
    }

    /**
     * Pairs with bind() in onCreateView, since a new agent is made for each view.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        mPrinterStatusAgent.unbind();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (mLwDiscover != null){
            mLwDiscover.stopDiscover();
            // Clearing the callback stops further find and remove events from reaching this
            // fragment through the adapter.
            mLwDiscover.setCallback(null);
            mLwDiscover = null;
        }
        // Dropping the print object makes pending probe threads and posted runnables that check
        // mLwPrint return early.
        mLwPrint = null;
    }

    /**
     * Builds the tape-shop URL from the device locale, the printer model and the OS API level,
     * then hands it to whatever app handles ACTION_VIEW for it.
     */
    private void openBuyTapeSite(String printer_model) {
        boolean hasPrinterModel = printer_model != null && printer_model.length() != 0;
        // A model name containing one of the listed strings is cut down to that string, trying
        // them in list order so the first match wins; a name matching none is passed on whole.
        if (hasPrinterModel) {
            String target_printer_model = "LW-1000P";
            if (printer_model.contains(target_printer_model)) {
                printer_model = target_printer_model;
            } else {
                target_printer_model = "OK1000P";
                if (printer_model.contains(target_printer_model)) {
                    printer_model = target_printer_model;
                } else {
                    target_printer_model = "LW-PX800";
                    if (printer_model.contains(target_printer_model)) {
                        printer_model = target_printer_model;
                    } else {
                        target_printer_model = "LW-Z5000";
                        if (printer_model.contains(target_printer_model)) {
                            printer_model = target_printer_model;
                        } else {
                            target_printer_model = "LW-Z5010";
                            if (printer_model.contains(target_printer_model)) {
                                printer_model = target_printer_model;
                            }
                        }
                    }
                }
            }
        }

        String url = "http://shop.example/redirect.aspx?CN2=" + Locale.getDefault().getCountry();
        url += "&CTC=LwBuyTape";
        url += "&LG2=" + Locale.getDefault().getLanguage();
        // No model gives a fixed default printer value; a Korean language setting uses a different
        // brand prefix in front of the model.
        if (!hasPrinterModel) {
            url += "&PRN=LabelWorks_LW-600P";
        } else if (Utils.isKoreaLanguage()) {
            url += "&PRN=PRIFIA_" + printer_model;
        } else {
            url += "&PRN=LabelWorks_" + printer_model;
        }
        // For example API level 34 gives "&OSV=ARDAPI_1.0.34".
        url += "&OSV=ARDAPI_1.0." + Integer.toString(Build.VERSION.SDK_INT);

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Mirror of onResume: stops status broadcasts and polling, and sets mOnPause so onFindPrinter
     * ignores finds while the screen is hidden.
     */
    @Override
    public void onPause(){
        mPrinterStatusReceiver.unregister(getActivity());
        mPauseHandler.pause();
        mPrinterStatusAgent.stop();
        mOnPause = true;
        super.onPause();

    }
    /**
     * Shows the license agreement; agreeing records consent, creates the install UUID and moves on
     * to the usage survey, while declining closes the activity.
     */
    private void showLicenseDialog() {
        if (getParentFragmentManager().findFragmentByTag("LicenseDialog") != null) {
            //強制的にLizenseDiallogをキャンセルされないようにする
            return;
        }
        LicenseDialogFragment fragment = new LicenseDialogFragment();
        fragment.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Guards against a second tap after consent was already stored, which would
                // otherwise replace the UUID and show the survey again.
                if (isLicenseAgreed()) {
                    return;
                }
                saveLicenseAgreed();
                saveUUID();
                showUsageSurveyDialog();
            }
        });
        fragment.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        // Any key event reaching the dialog, including Back, closes the activity, so the license
        // cannot be skipped.
        fragment.setKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                getActivity().finish();
                return false;
            }
        });
        fragment.show(getParentFragmentManager(), "dialog");
    }

    /**
     * On OK records the current version so the features are not shown again, then continues to the
     * permission request.
     */
    private void showNewFeatures() {
        NewFeaturesDialogFragment fragment = new NewFeaturesDialogFragment();
        fragment.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setVersion();
                requestPermission();
            }
        });
        fragment.show(getParentFragmentManager(), "dialog");
    }

    /**
     * The time is saved before the dialog shows, so isShowGuidance hides it for the next seven
     * days even if it is dismissed without a tap.
     */
    private void showGuidance() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Date dateTime = new Date();
        sharedPref.edit().putLong("ConfirmLabelEditorModileDateTime", dateTime.getTime()).commit();

        GuidanceDialogFragment fragment = new GuidanceDialogFragment();
        fragment.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermission();
            }
        });
        fragment.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Same pattern as showGuidance: the show time is saved first, and isShowDiscontinuationNotice
     * then holds the notice back for 14 days.
     */
    private void showDiscontinuationNotice() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Date dateTime = new Date();
        sharedPref.edit().putLong("ShowDiscontinuationNoticeDateTime", dateTime.getTime()).commit();

        DiscontinuationDialogFragment fragment = new DiscontinuationDialogFragment();
        fragment.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermission();
            }
        });
        fragment.show(getParentFragmentManager(), "dialog");
    }

    private boolean isLicenseAgreed() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sharedPref.getBoolean("license_is_agreed", false);
    }

    private void saveLicenseAgreed() {
        SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        sharedPref.putBoolean("license_is_agreed", true);
        sharedPref.apply();
    }

    /**
     * A fresh random UUID in upper case, written only when the license is first agreed.
     */
    private void saveUUID() {
        String uuid = UUID.randomUUID().toString();
        uuid = uuid.toUpperCase();

        SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        sharedPref.putString("uuid", uuid);
        sharedPref.apply();
    }

    /**
     * True only when a non-empty new-features message exists and the installed version code is
     * above the stored one, which defaults to 0 when never saved.
     */
    private boolean isNewVersion() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int lastVersion = sharedPref.getInt("last_version_code", 0);
        int version = Utils.getVersionCode(getActivity());
        String newFeatures = Utils.getNewFeaturesMessage(getActivity());
        return newFeatures != null && newFeatures.length() != 0 && version > lastVersion;
    }

    /**
     * Returns false for the two listed country codes or when the user opted out; otherwise true if
     * the guidance was never shown (stored time 0) or was last shown more than seven days ago.
     */
    private boolean isShowGuidance() {
        Locale locale = getResources().getConfiguration().getLocales().get(0);

        // 国コードをチェック
        if("RU".equals(locale.getCountry()) || "BY".equals(locale.getCountry())) {
            // ロシア連邦およびベラルーシのときはガイダンス画面を非表示にする
            return false;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (Boolean.valueOf(sharedPref.getBoolean("ConfLabelEditorMobileCheckShow", false)) == true) {
            return false;
        }

        long milliTime = sharedPref.getLong("ConfirmLabelEditorModileDateTime", 0);
        if (milliTime == 0) {
            return true;
        }

        Date ConfirmLabelEditorModileDateTime = new Date(milliTime);
        Date now = new Date();

        milliTime = ConfirmLabelEditorModileDateTime.getTime();
        // The product is computed in int: 7 days is 604,800,000 ms, well within range.
        if (now.getTime() - milliTime > 1000 * 60 * 60 * 24 * 7) {
            return true;
        }
        return false;
    }

    /**
     * True from local midnight of the fixed start date onward; today is cut to 00:00 so the whole
     * start day already counts, and a parse failure leaves the date null and yields false.
     */
    private boolean isPeriodDiscontinuationNotice() {
        final String STR_DATE_FROM = "2024/08/29";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

        Date nowDate = new Date();

        Calendar calender = Calendar.getInstance();
        calender.setTime(nowDate);
        calender.set(Calendar.HOUR_OF_DAY, 0);
        calender.set(Calendar.MINUTE, 0);
        calender.set(Calendar.SECOND, 0);
        calender.set(Calendar.MILLISECOND, 0);
        Date todayDate = calender.getTime();

        Date strDateFrom = null;
        try {
            strDateFrom = sdf.parse(STR_DATE_FROM);
        }catch(ParseException e) {
            // 日付の変換失敗時
        }

        // 日付をチェック
        if(strDateFrom != null) {
            if (todayDate.compareTo(strDateFrom) >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false for the two listed country codes, true if the notice was never shown, and
     * otherwise true only after 14 days have passed since the stored show time.
     */
    private boolean isShowDiscontinuationNotice() {
        Locale locale = getResources().getConfiguration().getLocales().get(0);

        // 国コードをチェック
        if ("RU".equals(locale.getCountry()) || "BY".equals(locale.getCountry())) {
            // ロシア連邦およびベラルーシのときは非表示にする
            return false;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        long milliTime = sharedPref.getLong("ShowDiscontinuationNoticeDateTime", 0);
        if (milliTime == 0) {
            return true;
        }

        Date showDiscontinuationNoticeDateTime = new Date(milliTime);
        Date now = new Date();

        milliTime = showDiscontinuationNoticeDateTime.getTime();
        // 14 days is 1,209,600,000 ms, still below Integer.MAX_VALUE, so the int product does not
        // overflow.
        if (now.getTime() - milliTime > 1000 * 60 * 60 * 24 * 14) {
            return true;
        }

        return false;
    }

    /**
     * Stores the installed version code, which isNewVersion later compares against.
     */
    private void setVersion() {
        int version = Utils.getVersionCode(getActivity());
        SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        sharedPref.putInt("last_version_code", version);
        sharedPref.apply();
    }


    /**
     * Both buttons store the choice, mark the survey as answered and continue the startup chain;
     * Back only dismisses, leaving the survey unanswered so onCreateView shows it again next time.
     */
    private void showUsageSurveyDialog() {
        AboutUsageDialogFragment fragment = new AboutUsageDialogFragment();

        fragment.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAllowUsageSurvey(true);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("LocalConnotationContents", true).apply();
                if (isPeriodDiscontinuationNotice()) {
                    if (isShowDiscontinuationNotice()) {
                        showDiscontinuationNotice();
                    }
                } else {
                    requestPermission();
                }
            }
        });
        fragment.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAllowUsageSurvey(false);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("LocalConnotationContents", true).apply();
                if (isPeriodDiscontinuationNotice()) {
                    if (isShowDiscontinuationNotice()) {
                        showDiscontinuationNotice();
                    }
                } else {
                    requestPermission();
                }
            }
        });
        fragment.setKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    dialog.dismiss();
                }
                return false;
            }
        });
        fragment.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Picks the permission set by API level: 33 and up asks for Bluetooth scan and connect,
     * notifications and nearby Wi-Fi; 31 and 32 ask for Bluetooth plus location; older levels ask
     * for location only.
     */
    private void requestPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                multiPermissionRequest.launch(new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.NEARBY_WIFI_DEVICES
                });
            }else {
                multiPermissionRequest.launch(new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                });
            }
        }
        else{
            multiPermissionRequest.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
        }
    }

    /**
     * Registered as a field initializer, before the fragment is created, as the Activity Result
     * API requires. The callback ignores which permissions were granted and always marks initial
     * discovery as requested before trying to find a printer.
     */
    ActivityResultLauncher<String[]> multiPermissionRequest = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                setInitialDiscoverRequested(true);
                startDiscoverIfNeeded();
    });

    /**
     * Stores the survey answer and turns analytics collection on or off to match, so the stored
     * flag and the SDK setting agree.
     */
    private void saveAllowUsageSurvey(boolean isAllow) {
        // store in the SharedPreferences
        SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        sharedPref.putBoolean("AllowsSendLog", isAllow); // isAllow : Allow=true, Reject=false
        sharedPref.apply();

        // set flag to FirebaseAnalytics
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.setAnalyticsCollectionEnabled(isAllow); // isAllow : Allow=true, Reject=false
    }

    @Override
    public void onResume(){
        super.onResume();
        mPrinterStatusReceiver.register(getActivity());
        mPauseHandler.resume();
        // The agent polls every 30 s while the screen is visible; onPause stops it.
        mPrinterStatusAgent.setInterval(30 * 1000);
        mPrinterStatusAgent.start();
        mOnPause = false;
        // The one-shot background fetch runs only when fine location is granted, so on API 33+,
        // where only Bluetooth, notification and Wi-Fi permissions are requested, it may never run
        // and initial discovery then comes from the permission callback.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                AsyncRunnable execute = new AsyncRunnable();
                execute.execute();
            }
        }
        // Restores the header from the shared print object when a printer is already known and
        // marks it selected, so discovery finds do not replace it.
        if(mLwPrint != null){
            Map<String, String> printerInformation = mLwPrint.getPrinterInformation();
            if(printerInformation != null && printerInformation.size() != 0){
                mPrinterStatusAgent.setPrinterInformation(printerInformation);
                Map<String, Integer> status = mLwPrint.getLastStatus();
                onUpdateStatus(printerInformation, status);
                String printerName = Utils.getDisplayModelName(mLwPrint.getModelName());
                mPrinterNameView.setText(printerName);
                isSelectPrinter = true;
            }
        }

        // Deep links are not acted on until the license has been agreed.
        if (!isLicenseAgreed()) {
            return;
        }
        openExternalIntent(getActivity().getIntent());
    }

    /**
     * The flag lives in the arguments bundle, which the framework keeps across fragment
     * recreation, so the first discovery is triggered once per fragment rather than once per
     * onResume.
     */
    private void setInitialDiscoverRequested(boolean requested) {
        getArguments().putBoolean("IsInitialDiscoverRequested", requested);
    }

    private boolean isInitialDiscoverRequested() {
        return getArguments().getBoolean("IsInitialDiscoverRequested");
    }

    /**
     * While the editor screen is open, finds are forwarded to it instead; otherwise each find is
     * probed on its own thread and may become the dashboard printer.
     */
    @Override
    public void onFindPrinter(LWPrintDiscoverPrinter lwloid, Map<String, String> printerInfo){
        HomeFragment fragment = (HomeFragment)getParentFragmentManager().findFragmentByTag(HomeFragment.class.getName());
        if (fragment != null){
            fragment.onFindPrinter(lwloid, printerInfo);
            return;
        }
        if (mOnPause) {
            return;
        }
        // A chosen or restored printer is kept; only unselected dashboards let a discovered
        // printer take over.
        if (isSelectPrinter) {
            return;
        }
        // The probe runs off the main thread because fetchPrinterStatus talks to the printer;
        // results are posted back through mHandler.
        new Thread(){
            @Override
            public void run(){
                try {
                    semaphore.acquire();

                    final LWPrintForApp lwPrint = new LWPrintForApp(getActivity());
                    lwPrint.setPrinterInformation(printerInfo);
                    // A throwaway print object describes the found printer, so probing it does not
                    // change the shared one.
                    String displayedPrinterName = Utils.getDisplayModelName(lwPrint.getModelName());

                    // no status updates from MP100 printers
                    if (TextUtils.equals(displayedPrinterName, "MP100")) {
                        return;
                    }

                    // already selected printer?
                    if (mLwPrint == null) {
                        return;
                    }
                    // A current printer whose last status has error -16, the value this class
                    // treats as no connection, is treated as if no printer were shown, so any
                    // found printer may replace it.
                    String last_printer_name = Utils.getDisplayModelName(mLwPrint.getModelName());
                    if (lwPrint.getDeviceErrorFromStatus(mPrinterStatus) == -16) {
                        last_printer_name = "";
                    }
                    // With a live current printer, Utils.isHighPriority decides whether the found
                    // model may replace it; if it does not, the current one stays.
                    if (!TextUtils.isEmpty(last_printer_name)) {
                        // 変更先のプリンター名が優先度より低ければステータスの更新は控える
                        if (!Utils.isHighPriority(last_printer_name, displayedPrinterName)) {
                            return;
                        }
                    }

                    final Map<String, Integer> status = lwPrint.fetchPrinterStatus();
                    int error = lwPrint.getDeviceErrorFromStatus(status);

                    // A found printer is adopted only if it answers with a non-empty status that
                    // is not -16.
                    if (status == null || status.size() <= 0 || error == -16) {
                        return;
                    }

                    // UI and shared state are changed only on the main thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setPrinterInfo(printerInfo);
                            onUpdateStatus(printerInfo, status);
                        }
                    });
                }catch (InterruptedException ex) {
                    ex.printStackTrace();
                }finally{
                    semaphore.release();
                }
            }
        }.start();
    }

    /**
     * Copies the given printer information into the status agent and the shared print object,
     * shows the display name in the header and publishes it to HomeFragment.initialPrinterInfo; a
     * null map or missing print object changes nothing.
     */
    private void setPrinterInfo(Map<String, String> printerInfo) {
        if (mLwPrint == null || printerInfo == null) {
            return;
        }
        LWPrintForApp lwPrint = new LWPrintForApp(getActivity());
        lwPrint.setPrinterInformation(printerInfo);
        String printerName = Utils.getDisplayModelName(lwPrint.getModelName());
        AppLWPrint app = mLwPrint;
        if (app == null){
            return;
        }
        String beforePrinter = Utils.getDisplayModelName(app.getModelName());
        mPrinterStatusAgent.setPrinterInformation(printerInfo);
        mLwPrint.setPrinterInformation(printerInfo);
        printerName = Utils.getDisplayModelName(mLwPrint.getModelName());
        mPrinterNameView.setText(printerName);
        HomeFragment.initialPrinterInfo = printerInfo;
    }

    /**
     * Removals matter only to the editor screen; the dashboard keeps its last printer until status
     * updates mark it disconnected.
     */
    @Override
    public void onRemovePrinter(LWPrintDiscoverPrinter lwloid, Map<String, String> printerInfo){
        HomeFragment fragment = (HomeFragment)getParentFragmentManager().findFragmentByTag(HomeFragment.class.getName());
        if (fragment != null){
            fragment.onRemovePrinter(lwloid, printerInfo);
            return;
        }
    }

    /**
     * Entry point for every status: sets the header icon, stores the status for child screens,
     * applies the printer information and restarts discovery when status has been missing too
     * long.
     */
    @Override
    public void onUpdateStatus(Map<String, String> printerInfo, Map<String, Integer> statusInfo){
        if (mLwPrint != null) {
            // An empty or null status is forced to -16, so it shows as no connection no matter
            // what getDeviceErrorFromStatus returns for it.
            int error = mLwPrint.getDeviceErrorFromStatus(statusInfo);

            if(statusInfo == null || statusInfo.size() == 0){
                error = -16;
            }
            // Icon choice: error 0 gives idle, -16 keeps the no-connect icon, and any other value
            // shows connection error.
            int status = R.drawable.status_d_no_connect_e;
            if (error == 0) {
                status = R.drawable.status_d_idl_e;
            } else if (error == -16){ // keeps the no-connect icon
            } else {
                status = R.drawable.status_d_connect_error_e;
            }
            mPrinterStatusView.setImageResource(status);
        }
        // Stored even when null or empty, so isPrintEnabled and child screens see the loss of
        // connection.
        mPrinterStatus = statusInfo;
        HomeFragment.initialPrinterStatus = mPrinterStatus;

        setPrinterInfo(printerInfo);
        LWPrint lwPrint = MainActivity.sharedLWPrint();

        if (lwPrint != null) {
            // if the printer is connect, times will be updated
            if (statusInfo != null && statusInfo.size() != 0 && lwPrint.getDeviceErrorFromStatus(statusInfo) != -16) {
                mLastStatusUpdateTime = System.currentTimeMillis();
            } else {
                // no status for more than 1 min: discover again
                if (System.currentTimeMillis() - mLastStatusUpdateTime > 1000 * 60) { // 1min
                    // For example, with the last good status at t = 10,000 ms and this update at
                    // 75,000 ms, the gap is 65 s, above 60 s, so the printer is released and
                    // discovery restarts.
                    isSelectPrinter = false;
                    startDiscoverIfNeeded();
                }
            }
        }
    }

    /**
     * A printer saved by Utils.getSelectPrinter is used directly without searching; only when none
     * is saved does a network search start. No activity means the fragment is detached and nothing
     * is done.
     */
    private void startDiscoverIfNeeded() {
        if (getActivity() == null) {
            return;
        }

        Map<String, String> printer_info = Utils.getSelectPrinter(getActivity());
        if (printer_info.size() != 0) {
            setPrinterInfo(printer_info);
        } else {
            startDiscover();
        }
    }

    /**
     * Runs one search window: discovery runs for 10 s and is then torn down, and after 30 s the
     * search repeats if no printer has been selected.
     */
    public void startDiscover(){
        if (mLwDiscover == null){
            return;
        }

        mLwDiscover.startDiscover(getActivity());
        // After 10 s the discoverer is stopped and replaced by a fresh one with a new adapter, so
        // the next startDiscover call starts from a clean instance.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mLwDiscover != null){
                    mLwDiscover.stopDiscover();
                    mLwDiscover.setCallback(null);
                    List<String> types = new ArrayList<>();
                    types.add(WifiType);
                    mLwDiscover = new LWPrintDiscoverPrinter(types);
                    DiscoverPrinterCallbackAdapter adapter = new DiscoverPrinterCallbackAdapter(getParentFragmentManager());
                    adapter.setTargetTag(getTag());
                    mLwDiscover.setCallback(adapter);
                }
            }
        }, 10 * 1000); // 10 sec

        // Retries every 30 s while nothing is selected; onDestroy nulls mLwDiscover, which ends
        // the cycle.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                   if (mLwDiscover != null && !isSelectPrinter) {
                       startDiscoverIfNeeded();
                   }
            }
        }, 30 * 1000); // 30 sec

    }

    /**
     * Printing is allowed only with non-empty printer information and a non-empty status whose
     * error is not -16; an error other than -16 still counts as enabled.
     */
    private boolean isPrintEnabled() {
        AppLWPrint app = mLwPrint;
        Map<String, String> printerInformation = null;
        if (app != null) {
            printerInformation = app.getPrinterInformation();
        }

        int error = 0;
        if (mPrinterStatus != null) {
            error = mLwPrint.getDeviceErrorFromStatus(mPrinterStatus);
        }
        boolean hasPrinterInfo = printerInformation != null && printerInformation.size() > 0;
        boolean hasStatusInfo = mPrinterStatus != null && mPrinterStatus.size() > 0 && error != -16;

        return hasPrinterInfo && hasStatusInfo;
    }

    /**
     * Applies the chosen printer, refreshes the header with the last known status and marks it
     * selected so later finds do not replace it.
     */
    @Override
    public void onSelectPrinter(Map<String, String> printerInfo) {
        setPrinterInfo(printerInfo);
        onUpdateStatus(printerInfo, mPrinterStatus);
        isSelectPrinter = true;
    }

    @Override
    public void onClosePrintSetting() {
    }

    /**
     * Opens the editor in mix-length mode for the number picked in the dialog.
     */
    @Override
    public void onPickNumberOfLabels(int number) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = fragment.getArguments();
        args.putString("HomeOperation", "MixLength");
        args.putInt("NumberOfLabels", number);
        showFragment(fragment);
    }

    /**
     * Handles a launch intent with data at most once, marking it with the "DidOpen" extra; returns
     * true when it acted, false when there was no data or it was already handled.
     */
    public boolean openExternalIntent(Intent intent){
        if(intent.getData() != null && intent.getBooleanExtra("DidOpen", false) == false) {
            HomeFragment fragment =  (HomeFragment)getParentFragmentManager().findFragmentByTag(HomeFragment.class.getName());
            // With the editor present, the first back-stack entry is kept and the rest are popped,
            // so one entry is left; without it the stack is emptied.
            int startIndex = 0;
            if (fragment != null) {
                startIndex = 1;
            }
            Uri data = intent.getData();
            String scheme = data.getScheme();
            int count = getParentFragmentManager().getBackStackEntryCount();
            // reset before push from external.
            for (int i = startIndex; i < count; i++) {
                // popBackStack is asynchronous, so the pops are only queued here; screens pushed
                // afterwards are posted through mHandler so they run after the pops.
                getParentFragmentManager().popBackStack();
            }

            // The app's own scheme carries a barcode request as "<code>=<data>" after "://"; any
            // other scheme is treated as a file to open.
            if (TextUtils.equals(scheme, "com.epson.ilabel")) {
                DashboardFragment host = (DashboardFragment)getParentFragmentManager().findFragmentByTag(DashboardFragment.class.getName());
                String host_str = data.getHost();
                Log.d("ilabel", "host: " + host_str);
                String dec_uri_str = Uri.decode(data.toString());
                // The decoded whole URI is cut after the scheme and its "://", three characters;
                // "<scheme>://QRC=hello" gives "QRC=hello", then code "QRC" and data "hello".
                int index = scheme.length();
                String type_code = dec_uri_str.substring(index + 3);
                // Splits on the first '=', so the data part may itself contain '='. For "C39=A=B"
                // the code is "C39" and the data "A=B".
                int type_index = type_code.indexOf("=");
                if (type_index >= 0) {
                    String code = type_code.substring(0, type_index);
                    String data_str = type_code.substring(type_index+1);
                    LWPrintBarcode.Type barcodeType = null;
                    boolean isQR = false;
                    switch (code) {
                        case "BAR":
                            barcodeType = LWPrintBarcode.Type.NW7;
                            break;
                        case "C28":
                            barcodeType = LWPrintBarcode.Type.CODE128;
                            break;
                        case "C39":
                            barcodeType = LWPrintBarcode.Type.CODE39;
                            break;
                        case "EA3":
                            barcodeType = LWPrintBarcode.Type.JAN13;
                            break;
                        case "EA8":
                            barcodeType = LWPrintBarcode.Type.JAN8;
                            break;
                        case "ITF":
                            barcodeType = LWPrintBarcode.Type.ITF;
                            break;
                        case "QRC":
                            isQR = true;
                            break;
                        case "UPA":
                            barcodeType = LWPrintBarcode.Type.UPCA;
                            break;
                        case "UPE":
                            barcodeType = LWPrintBarcode.Type.UPCE;
                            break;
                    }
                    // Unknown codes and text with no "=" open nothing, but the intent is still
                    // marked as handled below.
                    if (barcodeType != null || isQR) {
                        // Posted like the file branch below: the editor is pushed after the pops
                        // queued above, so an editor of the same class still on the stack does not
                        // block it.
                        final boolean openQR = isQR;
                        final LWPrintBarcode.Type openType = barcodeType;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                host.openBarcodeFragment(openQR, openType, data_str);
                            }
                        });
                    }
                }
            } else {
                // Without the editor it is created in external-URI mode; with it present the URI
                // goes straight to its openUri.
                if (Utils.isFromExternal(intent)) {
                    if (fragment == null) {
                        final String m_uri = intent.getData().toString();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                HomeFragment fragment = new HomeFragment();
                                Bundle args = fragment.getArguments();
                                args.putString("HomeOperation", "ExternalUri");
                                args.putString("FileUri", m_uri);
                                showFragment(fragment);
                            }
                        });
                    } else {
                        fragment.openUri(intent.getData());
                    }
                }
            }
            // Set whether or not a screen was opened, so returning to onResume does not process
            // the same link again.
            intent.putExtra("DidOpen", true);
            return true;
        }else{
            return false;
        }
    }
    /**
     * Opens a QR or linear barcode editor prefilled with the text, using the current printer
     * information or, when none is set, the last one published on HomeFragment.
     */
    public void openBarcodeFragment(boolean isQR, LWPrintBarcode.Type barcodeType, String data_str) {
        Map<String, String> printerInformation = null;
        AppLWPrint app = mLwPrint;
        if (app != null) {
            printerInformation = app.getPrinterInformation();
        }
        if (printerInformation == null) {
            printerInformation = HomeFragment.initialPrinterInfo;
        }
        FragmentManager manager = getParentFragmentManager();
        ContentPrintFragment fragment;
        if( isQR ) {
            QRCodeFragment qrcodeFragment = new QRCodeFragment();
            fragment = qrcodeFragment;
            qrcodeFragment.setPrinterInformation( printerInformation );
            qrcodeFragment.setInitialPrinterStatus( mPrinterStatus );
            qrcodeFragment.setQRCodeText(data_str);
        }else{
            LinearBarcodeFragment barFragment = new LinearBarcodeFragment();
            fragment = barFragment;
            barFragment.setBarcodeType( barcodeType );
            barFragment.setBarcodeText(data_str);
            barFragment.setPrinterInformation( printerInformation );
            barFragment.setInitialPrinterStatus( mPrinterStatus );
        }
        // When the editor screen is on the stack, the barcode editor reports its result to it
        // rather than to this fragment.
        HomeFragment homeFragment = (HomeFragment) manager.findFragmentByTag(HomeFragment.class.getName());
        if (homeFragment != null){
            fragment.setCallbackTargetTag(homeFragment.getTag());
        }
        showFragment(fragment);

    }
    /**
     * Opens the editor with the downloaded file's path under a key chosen by file type; any other
     * type opens it with no path.
     */
    @Override
    public void onCompleteRetrieveFile(OnlineServiceBrowseFragment browseFragment, OnlineServiceBrowseFragment.FileType fileType, File file) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = fragment.getArguments();
        args.putString("HomeOperation", "OnlineService");
        if (fileType == OnlineServiceBrowseFragment.FileType.Document) {
            args.putString("DocumentPath", file.getPath());
        } else if (fileType == OnlineServiceBrowseFragment.FileType.Image) {
            args.putString("ImagePath", file.getPath());
        }
        showFragment(fragment);
    }

    /**
     * Reached when the QR screen reports new text; the editor opens in QR mode with that text.
     */
    @Override
    public void onChangeQRCodeText(String text) {
        Fragment fragment = new HomeFragment();
        Bundle args = fragment.getArguments();
        args.putString("HomeOperation", "QRCode");
        args.putString("Text", text);
        showFragment(fragment);
    }

    @Override
    public void onChangeDataMatrixText(String text, LWPrintDataMatrix.ShapeType shapeType, LWPrintDataMatrix.PrefixType prefixType){
        Fragment fragment = new HomeFragment();
        Bundle args = fragment.getArguments();
        args.putString("HomeOperation", "DataMatrix");
        args.putString("Text", text);
        // The enums go in as strings; a null type is stored as "null".
        args.putString("DataMatrixShape", String.valueOf(shapeType));
        args.putString("DataMatrixPrefix", String.valueOf(prefixType));
        showFragment(fragment);
    }

    /**
     * Both steps are posted in order on the main handler: the barcode screen is popped first, then
     * the editor is pushed with the barcode type, text and two options.
     */
    @Override
    public void onChangeLinearBarcode(LWPrintBarcode.Type type, String text, boolean usesCheckDigit, boolean showsText) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getParentFragmentManager().popBackStack();
            }
        });

        mHandler.post(new Runnable(){
            @Override
            public void run(){
                Fragment fragment = new HomeFragment();
                Bundle args = fragment.getArguments();
                args.putString("HomeOperation", "LinearBarcode");
                args.putString("Text", text);
                args.putString("LinearBarcodeType", type.toString());
                args.putBoolean("LinearBarcodeUsesCheckDigit", usesCheckDigit);
                args.putBoolean("LinearBarcodeShowsText", showsText);
                showFragment(fragment);
            }
        });
    }

    /**
     * Pushes a screen into the root container and onto the back stack, tagged with its class name;
     * nothing happens while taps are suppressed.
     */
    private void showFragment(final Fragment fragment) {
        if (fragment == null || mSuppressesTapEvent) {
            return;
        }

        // A screen of the same class already in the manager blocks the push, so repeated taps or
        // links never stack two of one kind.
        if (getParentFragmentManager().findFragmentByTag(fragment.getClass().getName()) == null) {
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.replace(R.id.view_root_container, fragment, fragment.getClass().getName());
            // Back returns to the dashboard, since the entry records the replace.
            transaction.addToBackStack(null);
            transaction.commit();
            suppressTapEventTransiently();
        }
    }

    /**
     * Same tap guard as showFragment, but without the duplicate check; the tag is only used to
     * register the dialog.
     */
    private void showDialog(final DialogFragment fragment, String tag) {
        if (fragment == null || mSuppressesTapEvent) {
            return;
        }

        fragment.show(getParentFragmentManager(), tag);
        suppressTapEventTransiently();
    }

    /**
     * Blocks new screens and dialogs for 500 ms; each call sets the flag again and posts its own
     * reset.
     */
    private void suppressTapEventTransiently() {
        mSuppressesTapEvent = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSuppressesTapEvent = false;
            }
        }, 500L);
    }

    /**
     * One-shot status fetch for the current printer: the query runs on a single-thread executor
     * and the result is handed to onPostExecute on the main thread.
     */
    private class AsyncRunnable implements Runnable {
        private Map<String, Integer> result;

        Handler handler = new Handler(Looper.getMainLooper());
        public AsyncRunnable() {}


        @Override
        public void run() {
            onPreExecute();
            result = doInBackground();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(result);
                }
            });
        }

        /**
         * shutdown() lets the submitted task finish and then ends the worker thread, so each
         * execute() call uses a new executor.
         */
        public void execute() {
            onPreExecute();
            ExecutorService executorService = Executors.newSingleThreadExecutor();

// 非同期処理
            executorService.submit(this);
            executorService.shutdown();
        }

        /**
         * Queries the printer only when printer information is present; otherwise returns null.
         */
        Map<String, Integer> doInBackground() {
            if(mLwPrint != null) {
                Map<String, String> printerInformation = mLwPrint.getPrinterInformation();
                if (printerInformation == null || printerInformation.size() == 0) {
                } else {
                    return mLwPrint.fetchPrinterStatus();
                }
            }
            return null;
        }

        void onPreExecute() {
        }
        /**
         * The fetched status replaces mPrinterStatus even when null; the header and printer info
         * are updated only when both printer information and status are non-empty.
         */
        void onPostExecute(Map<String, Integer> statusInfo) {
            if(mLwPrint != null) {
                Map<String, String> printerInformation = mLwPrint.getPrinterInformation();
                mPrinterStatus = statusInfo;
                if (printerInformation != null && printerInformation.size() != 0 && statusInfo != null && statusInfo.size() != 0) {
                    onUpdateStatus(printerInformation, mPrinterStatus);
                    setPrinterInfo(printerInformation);
                }
            }
            // The first completed fetch also starts discovery once, unless the permission callback
            // already did.
            if(!isInitialDiscoverRequested()) {
                setInitialDiscoverRequested(true);
                startDiscoverIfNeeded();
            }
        }
    }
}
