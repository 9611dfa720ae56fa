package com.epson.ilabel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import androidx.multidex.MultiDexApplication;

import com.epson.ilabel.mixLength.NumberOfLabelDialog;
import com.epson.ilabel.preference.PreferenceManager;
import com.epson.ilabel.printer.IPrintService;
import com.epson.ilabel.printer.PrinterInformation;
import com.epson.ilabel.printer.PrinterStatus;
import com.epson.ilabel.tape.BarcodeItem;
import com.epson.ilabel.tape.ImageItem;
import com.epson.ilabel.tape.QRCodeItem;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.utility.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * @brief The class which keeps information which is kept common in a whole
 *        application. It is Singleton by the design pattern.
 */
public class AppData extends MultiDexApplication {

    /**
     * A static field lives only as long as the process and is not persisted, so a new process
     * starts with it set to false.
     */
    private static boolean sApplicationRunning = false;

    /**
     * @brief Check to see if this application is already running.
     * @return Whether this application is already running
     */
    public static boolean isAlreadyRunning() {
        return sApplicationRunning;
    }

    /**
     * @brief Set the status of application's execution
     */
    public static void setAlreadyRunning() {
        sApplicationRunning = true;
    }

    /**
     * @brief Clear the status of application's execution
     */
    public static void clearAlreadyRunning() {
        sApplicationRunning = false;
    }

    /**
     * This is set only by onCreate, to the Application object the platform creates.
     */
    private static AppData instance;

    public boolean isbackground = false;

    /**
     * @brief Whether the tape width is recognized automatically.
     */
    private boolean tapeAuto = true;

    private boolean tapeAutoFitMode = false;

    private boolean initializeTapeWidth;

    /**
     * @brief Index of the selected resource font.
     */
    private int font = 0;

    private Bitmap barCodeBitmap;

    /**
     * @brief Is new menu on mix length flag
     */
    private boolean newMenuOnMixLengthFlag = false;
    /**
     * @brief Is in mix length flag
     */
    private boolean inMixLength = false;

    /**
     * @brief Whether MainActivity is covered by another panel.
     */
    private boolean maskOverMainActivity = false;

    private String allTapeWidthInchList;
    private String allTapeWidthList;
    private int barcodePosition;
    private Bundle bundle;
    private String catalogLayoutPath;
    private ArrayList<ContactsInfo> contacts;
    private DialogCallback dialogCallback;
    private Bitmap imageBitmap;
    private int imagePosition;
    private boolean isDushBoardActivityLaunch;
    private boolean isFileExecuteComplete;
    private boolean isFontBold;
    private boolean isFontItalic;
    private boolean isPrinterWLAN;
    private boolean isPrinting;
    private boolean isRequireFinish;
    private boolean isRequireTapeListUpdate;
    private boolean isSingleLayoutTapeEmpty;
    private boolean isStatusDisplay;
    private String layoutFilePath;
    private int lineNo;
    private String mDefaultSystemFontPath;
    private boolean mFontMode;
    private Map<String, String> mFonts;
    private Tape mOrgTape;
    private Print mPrint;
    private String mSelectedFontName;
    private String mSelectedFontPath;
    private String previousLanguage;
    private int previousMargin;
    private int previousTapeWidth;
    private PrintDialogCallback printDialogCallback;
    private PrinterInformation printer;
    private String printerName;
    private float printerResolution;
    private String printerSerialNo;
    private PrinterStatus printerStatus;
    private boolean requireKeepSearchPrinter;
    private IPrintService serviceIf;
    private boolean showTakeFileDialog;
    private Activity sourceActivity;
    private String statusDisplayActivityName;
    private int tapeLength;
    private int tapeMargin;
    private int tapeWidth;
    private String tapeWidthInchList;
    private String tapeWidthList;
    private int textPosition;
    private String unitText;
    private String vcardText;
    private int fontSize = 3;
    private ContactsSetting contactsSettingInitVal = new ContactsSetting();
    private ContactsSetting contactsSetting = new ContactsSetting();
    private ArrayList<String> categoryFilePathList = new ArrayList<String>();
    private String lastCategoryName = null;
    private String lastLayoutName = null;
    private String lastFormName = null;
    private boolean isDeleteCategory = false;
    private TimeStampSelect timeStampSelect = new TimeStampSelect();
    /**
     * The default of 2 makes getTapeCutBooleanValue return false until the setting changes.
     */
    private int tapeCut = 2;
    /**
     * A boxed Boolean, so setHalfCutSetting accepts null, and callers that unbox a null result get
     * a NullPointerException. The same holds for printSpeed.
     */
    private Boolean halfCut = false;
    private Boolean printSpeed = false;
    private int printDensity = 0;
    private int copyCount = 0;
    private int[] previewColor = null;
    private int[] previewStringColor = null;
    private boolean previewAlpha = false;
    private int binarizationType = 0;
    private int threshold = 128;
    private boolean isUSFormat = false;
    private ArrayList<String> fileHistoryList = null;
    private ArrayList<String> printHistoryList = null;
    private ArrayList<LayoutData>[] catalogList = null;
    private boolean isHelpDisplay = true;
    private Bitmap PhotoImage = null;
    private String imageFolderPath = null;
    private boolean isDispGallary = false;
    private boolean isPreview = false;
    private boolean isMail = false;
    private boolean isPrintSet = false;
    private boolean isColorSetting = false;
    private int catalogCreateState = -1;
    private int layoutCreateState = -1;
    private CurrentMarker currentCatalogMarker = new CurrentMarker();
    private CurrentMarker currentLayoutMarker = new CurrentMarker();
    private String selectedContactsIds = null;
    private String queryString = null;
    private String qrSelectedContactsIds = null;
    private String qrQueryString = null;
    private ImageItem clickImageItem = null;
    private QRCodeItem clickQRCodeItem = null;
    private BarcodeItem clickBarcodeItem = null;
    private int numberOfLabels = 0;

    /**
     * @brief Obtain the instance
     * @return Return the instance of AppData class
     */
    public static synchronized AppData getInstance() {
        // The instance is never created here; it is whatever onCreate assigned, or null before
        // that.
        return instance;
    }

    /**
     * @brief When an application is started, call it only once at first
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The platform creates this object, so getInstance returns null for any code that runs
        // before this assignment.
        instance = this;
    }

    /**
     * @brief Read the settings and the file lists of history
     */
    public void readSetting() {
        try {
            // Initialize variables
            initValue();
            // Order matters here. initValue must run first so readHistory has lists to fill. If
            // readInitValue throws, readHistory and the resolution setup below are skipped,
            // leaving empty history lists.
            readInitValue();
            // releaseObject in initValue empties the lists first, so calling readSetting again
            // rebuilds the history instead of appending duplicates.
            readHistory();

            // Calc screen resolution.
            Utility.calucDisplayResolution(this.getApplicationContext());
            // Set printer resolution used in printing.
            if (printerResolution != 0) {
                // A printerResolution of 0 means no value was loaded, so the 360 default is used
                // instead.
                Utility.setPrinterResolution(printerResolution);
            } else {
                Utility.setPrinterResolution(360.0F);
            }
        } catch (IOException e) {
            // The IOException is only printed, and the app keeps running with whatever was set
            // before the failure.
            e.printStackTrace();
        }
    }

    /**
     * @brief Initialize variables
     */
    private void initValue() {

        // Initialize instances.
        releaseObject();

        // Instance for the printing history list.
        if (printHistoryList == null) {
            // The lists are created only when null. Since releaseObject has just nulled them,
            // every readSetting starts with fresh empty lists.
            printHistoryList = new ArrayList<String>();
        }

        // Instance for the file open history list.
        if (fileHistoryList == null) {
            fileHistoryList = new ArrayList<String>();
        }
    }

    /**
     * @brief Read initial value
     * @throws IOException
     *             Exception to handle I/O
     */
    private void readInitValue() throws IOException {

        // Set up initial value for tape width.
        tapeWidthList = "4,6,9,12,18,24,36";
        // Inch unit. From 1/6 to 1-1/2 inch.
        setTapeWidthInchList("1/6,1/4,3/8,1/2,3/4,1,1-1/2");
        // Each width list pairs index by index with its inch list, for example 4 with 1/6, 12 with
        // 1/2 and 36 with 1-1/2. Both the printer-capable list and the full list start equal.
        allTapeWidthList = "4,6,9,12,18,24,36";
        // Inch unit. From 1/6 to 1-1/2 inch.
        setAllTapeWidthInchList("1/6,1/4,3/8,1/2,3/4,1,1-1/2");

        // The defaults are assigned before preferences are read, so any of these fields set by
        // readPreference keeps its stored value.
        PreferenceManager.readPreference(this,
                this.getApplicationContext());
    }


    /**
     * @brief Release instances.
     */
    public void releaseObject() {

        // Release the printing history list.
        if (printHistoryList != null) {
            // After this both lists are null. Until the next readSetting, addHistory,
            // deleteHistory and isSaveTape throw NullPointerException, and getHistoryList returns
            // null.
            printHistoryList.clear();
            printHistoryList = null;
        }

        // Release the file open history list.
        if (fileHistoryList != null) {
            fileHistoryList.clear();
            fileHistoryList = null;
        }
    }

    /**
     * @brief return cut's flag
     * @return Cut's flag
     */
    public boolean getTapeCutBooleanValue() {
        // Only a setting of 2 yields false; every other value, including negative ones, yields
        // true. With the default of 2 the result starts as false.
        if (tapeCut != 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @brief Get the contacts. This field may be null.
     * @return The list of contacts.
     */
    public ArrayList<ContactsInfo> getContacts() {
        return contacts;
    }

    /**
     * @brief Set contacts that will be used as page labels of layout
     *        information.
     * @param contacts
     *            Contact data list
     */
    public void setContacts(ArrayList<ContactsInfo> contacts) {
        this.contacts = contacts;
    }

    /**
     * @brief Get the initial setting value of a contacts.
     * @return ContactsSetting object
     */
    public ContactsSetting getContactsSettingInitVal() {
        return contactsSettingInitVal;
    }

    /**
     * @brief Set the setting value of a contacts which is set when it starts.
     * @param contactsSettingInitVal
     *            Set the initial value of ContactsSetting class.
     */
    public void setContactsSettingInitVal(ContactsSetting contactsSettingInitVal) {
        this.contactsSettingInitVal = contactsSettingInitVal;
    }

    /**
     * @brief Get the tape width list which a printer or a model can really print
     * @return Tape width list
     */
    public String getTapeWidthList() {
        return tapeWidthList;
    }

    /**
     * @brief Set the tape width list which a printer or a model can really print
     * @param tapeWidthList
     *            Tape width list
     */
    public void setTapeWidthList(String tapeWidthList) {
        this.tapeWidthList = tapeWidthList;
    }

    /**
     * @brief Get the list of all tape widths, not depending on the printer or the model
     * @return Tape width list
     */
    public String getAllTapeWidthList() {
        return allTapeWidthList;
    }

    /**
     * @brief Set the list of all tape widths, not depending on the printer or the model
     * @param tapeWidthList
     *            Tape width list
     */
    public void setAllTapeWidthList(String tapeWidthList) {
        this.allTapeWidthList = tapeWidthList;
    }

    /**
     * @brief Get the list of all tape widths in inches, not depending on the printer or the
     *        model
     * @return Tape width list
     */
    public String getAllTapeWidthInchList() {
        return allTapeWidthInchList;
    }

    /**
     * @brief Set the list of all tape widths in inches, not depending on the printer or
     *        the model
     * @param tapeWidthList
     *            Tape width list
     */
    public void setAllTapeWidthInchList(String tapeWidthList) {
        allTapeWidthInchList = tapeWidthList;
    }

    /**
     * @brief Set previous language
     */
    public void setPreviousLanguage(String language) {
        previousLanguage = language;
    }

    /**
     * @brief Get previous language
     */
    public String getPreviousLanguage() {
        return previousLanguage;
    }

    /**
     * @brief Get previous tape width
     */
    public int getPreviousTapeWidth() {
        return previousTapeWidth;
    }

    /**
     * @brief Set previous tape width
     */
    public void setPreviousTapeWidth(int previousTapeWidth) {
        this.previousTapeWidth = previousTapeWidth;
    }

    /**
     * @brief Get margin of previous tape
     */
    public int getPreviousMargin() {
        return previousMargin;
    }

    /**
     * @brief Set margin of previous tape
     */
    public void setPreviousMargin(int previousMargin) {
        this.previousMargin = previousMargin;
    }

    /**
     * @brief Get the margin of two tapes.
     * @return Tape margin
     */
    public int getTapeMargin() {
        return tapeMargin;
    }

    /**
     * @brief Set the margin of two tapes.
     * @param tapeMargin
     *            Margin of two tapes
     */
    public void setTapeMargin(int tapeMargin) {
        this.tapeMargin = tapeMargin;
    }

    /**
     * @brief Get the position of text.
     * @return Text position
     */
    public int getTextPosition() {
        return textPosition;
    }

    /**
     * @brief Set the position of text.
     * @param textPosition
     *            Text position
     */
    public void setTextPosition(int textPosition) {
        this.textPosition = textPosition;
    }

    /**
     * @brief Get the font size.
     * @return Font size
     */
    public int getFontSize() {
        return fontSize;
    }

    /**
     * @brief Set the font size.
     * @param fontSize
     *            Font size
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * @brief Check the font is bold.
     * @return The status whether the font is bold or not
     */
    public boolean isFontBold() {
        return isFontBold;
    }

    /**
     * @brief Set bolding of the font for this application
     * @param isFontBold
     *            True makes the font bold
     */
    public void setFontBold(boolean isFontBold) {
        this.isFontBold = isFontBold;
    }

    /**
     * @brief Checks if the font is italic.
     * @return The status whether the font is italic or not
     */
    public boolean isFontItalic() {
        return isFontItalic;
    }

    /**
     * @brief Set italicization of the font for this application
     * @param isFontItalic
     *            True makes the font italic
     */
    public void setFontItalic(boolean isFontItalic) {
        this.isFontItalic = isFontItalic;
    }

    public int getTapeLength() {
        return tapeLength;
    }

    public void setTapeLength(int tapeLength) {
        this.tapeLength = tapeLength;
    }

    /**
     * @brief Check if a printer is automatically recognize tape widths.
     * @return True if the printer recognize the width of the tape automatically, false if the user
     *         configure it.
     */
    public boolean isTapeAuto() {
        return tapeAuto;
    }

    /**
     * @brief Set the recognition mode of the printer.
     * @param tapeAuto
     *            Set the operation of the printer automatically recognize
     *            the width of a tape. Use true if you want the printer to
     *            recognize tape widths automatically, false if else.
     */
    public void setTapeAuto(boolean tapeAuto) {
        this.tapeAuto = tapeAuto;
    }

    /**
     * @brief Check if auto-fit mode is turned on
     * @return True if auto-fit mode is set, false if not
     */
    public boolean isTapeAutoFitMode() {
        return tapeAutoFitMode;
    }

    /**
     * @brief Set auto-fit mode
     * @param tapeAutoFitMode
     *            Set the auto-fit mode
     */
    public void setTapeAutoFitMode(boolean tapeAutoFitMode) {
        this.tapeAutoFitMode = tapeAutoFitMode;
    }

    /**
     * @brief Get imageBitmap
     */
    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    /**
     * @brief Set imageBitmap
     */
    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    /**
     * @brief Get BarCodeBitmap
     */
    public Bitmap getBarCodeBitmap() {
        return barCodeBitmap;
    }

    /**
     * @brief Set barCodeBitmap
     */
    public void setBarCodeBitmap(Bitmap barCodeBitmap) {
        this.barCodeBitmap = barCodeBitmap;
    }

    public int getLineNo() {
        return lineNo;
    }

    public void setLineNo(int lineNo) {
        this.lineNo = lineNo;
    }

    public int getImagePosition() {
        return imagePosition;
    }

    public void setImagePosition(int imgPos) {
        this.imagePosition = imgPos;
    }

    public int getBarCodePosition() {
        return barcodePosition;
    }

    public void setBarCodePosition(int barcodePos) {
        this.barcodePosition = barcodePos;
    }

    public String getLayoutFilePath() {
        return layoutFilePath;
    }

    public void setLayoutFilePath(String filePath) {
        this.layoutFilePath = filePath;
    }

    public ArrayList<String> getPresetFilePathList() {
        return this.categoryFilePathList;
    }

    /**
     * Appends without checking for duplicates. getPresetFilePathList returns this same list
     * object, not a copy.
     */
    public void setPresetFilePath(String filePath) {
        this.categoryFilePathList.add(filePath);
    }

    /**
     * @brief Obtain the last known name of a category
     * @return The last known name of a category
     */
    public String getLastSelectCategoryName() {
        return lastCategoryName;
    }

    /**
     * @brief Set the last known name of a category
     * @param name
     *            The preset name which was selected by the client or a user.
     */
    public void setLastSelectCategoryName(String name) {
        this.lastCategoryName = name;
    }

    public String getCatalogLayoutPath() {
        return catalogLayoutPath;
    }

    public void setCatalogLayoutPath(String filePath) {
        this.catalogLayoutPath = filePath;
    }

    /**
     * @brief Get the name of the last selected layout form
     * @return Name of the last selected layout form
     */
    public String getLastSelectLayoutName() {
        return lastLayoutName;
    }

    /**
     * @brief Set new layout name
     * @param name
     *            New layout name
     */
    public void setLastSelectLayoutName(String name) {
        this.lastLayoutName = name;
    }

    /**
     * @brief Obtain the last selected name of a form
     * @return The last selected name of a form
     */
    public String getLastSelectFormName() {
        return lastFormName;
    }

    /**
     * @brief Set the value of form name with the specified name
     * @param name
     *            Form name
     */
    public void setLastSelectFormName(String name) {
        this.lastFormName = name;
    }

    /**
     * @brief Checks if a category is deleted.
     * @return True if the category is deleted, false if not
     */
    public boolean isDeleteCategory() {
        return isDeleteCategory;
    }

    /**
     * @brief Set true to indicate that a category has been deleted
     * @param b
     *            Whether to delete category
     */
    public void setDeleteCategory(boolean b) {
        this.isDeleteCategory = b;
    }

    /**
     * @brief Get V-card text
     * @return V-card text
     */
    public String getVcardText() {
        return vcardText;
    }

    /**
     * @brief Set the specified V-card text
     * @param vcardText
     *            V-card text
     */
    public void setVcardText(String vcardText) {
        this.vcardText = vcardText;
    }

    /**
     * @brief Get the contact settings
     * @return ContactSetting object
     */
    public ContactsSetting getContactsSetting() {
        return contactsSetting;
    }

    /**
     * @brief Set the specified contact setting
     * @param contactsSetting
     *            Contact setting
     */
    public void setContactsSetting(ContactsSetting contactsSetting) {
        this.contactsSetting = contactsSetting;
    }

    /**
     * @brief Get the time stamp setting
     * @return TimeStampSelect object
     */
    public TimeStampSelect getTimeStampSelect() {
        return timeStampSelect;
    }

    /**
     * @brief Set the time stamp
     * @param timeStampSelect
     *            TimeStampSelect object
     */
    public void setTimeStampSelect(TimeStampSelect timeStampSelect) {
        this.timeStampSelect = timeStampSelect;
    }

    /**
     * @brief Get the value of tape cutting option
     * @return Tape cutting option
     */
    public int getTapeCutSetting() {
        return tapeCut;
    }

    /**
     * @brief Set the tape cutting option value
     * @param tapeCut
     *            Tape Cutting option
     */
    public void setTapeCutSetting(int tapeCut) {
        this.tapeCut = tapeCut;
    }

    /**
     * @brief Get the value of half cut
     * @return Half cut value
     */
    public Boolean getHalfCutSetting() {
        return halfCut;
    }

    /**
     * @brief Set the half cut
     * @param halfCut
     *            Half cut
     */
    public void setHalfCutSetting(Boolean halfCut) {
        this.halfCut = halfCut;
    }

    /**
     * @brief Obtain the value of printing speed
     * @return Printing speed
     */
    public Boolean getPrintSpeed() {
        return printSpeed;
    }

    /**
     * @brief Set the printing speed to low or high
     * @param isLowSpeed
     *            Printing speed
     */
    public void setPrintSpeed(Boolean isLowSpeed) {
        this.printSpeed = isLowSpeed;
    }

    /**
     * @brief Obtain the value of print density
     * @return Print density
     */
    public int getPrintDensity() {
        return printDensity;
    }

    /**
     * @brief Set the print density
     * @param density
     *            Print density
     */
    public void setPrintDensity(int density) {
        this.printDensity = density;
    }

    /**
     * @brief Obtain the value of copy count
     * @return Number of copies
     */
    public int getCopyCount() {
        return copyCount;
    }

    /**
     * @brief Set the number of copies
     * @param count
     *            Number of copies
     */
    public void setCopyCount(int count) {
        this.copyCount = count;
    }

    /**
     * @brief Obtain the printer
     * @return Printer information
     */
    public PrinterInformation getPrinter() {
        return printer;
    }

    /**
     * @brief Obtain the printer stored in the preferences.
     */
    public String getStoredPrinter() {
        SharedPreferences sp = this.getSharedPreferences("app_data",
                Context.MODE_PRIVATE);
        // Returns null until setStoredPrinter has stored a value.
        String printer = sp.getString("printer", null);

        return printer;
    }

    /**
     * @brief Store the printer in the preferences.
     */
    public void setStoredPrinter(String printer) {
        SharedPreferences sp = this.getSharedPreferences("app_data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("printer", printer);
        // commit writes synchronously before returning, so an immediate getStoredPrinter call sees
        // the new value.
        edit.commit();
    }

    /**
     * @brief Set the printer
     * @param printer
     *            Information of a printer
     */
    public void setPrinter(PrinterInformation printer) {
        // Passing null clears every printer-derived field and resets the resolution to 360, both
        // here and in Utility, so stale values from the previous printer never remain.
        if (printer == null) {
            this.printer = null;
            mPrint = null;
            printerStatus = null;
            printerName = null;
            printerSerialNo = null;
            // Set the default printer resolution when printer is reset.
            Utility.setPrinterResolution(360.0F);
            printerResolution = 360.0F;
        } else {
            this.printer = printer;
            printerName = printer.getName();
            printerSerialNo = printer.getSerialNumber();
            // Only this exact Bluetooth service type counts as non-WLAN. Every other type,
            // including unknown ones, is treated as WLAN.
            if (printer.getType().equals("_pdl-datastream._bluetooth.")) {
                isPrinterWLAN = false;
            } else {
                isPrinterWLAN = true;
            }

            String printerModel = null;
            if (printer.getType().equals("_pdl-datastream._bluetooth.")) {
                // For Bluetooth the serial number is persisted as the model key; for other types
                // getUsbmdl is persisted. getStoredPrinter later returns whichever was stored.
                printerModel = printer.getSerialNumber();
            } else {
                printerModel = printer.getUsbmdl();
            }
            // The model is persisted before the resolution query, so it is saved even if the
            // remote call fails.
            setStoredPrinter(printerModel);
            // The status of the previous printer is dropped and stays null until a new status is
            // set.
            setPrinterStatus(null);

            if (serviceIf != null && this.printer != null) {
                try {
                    float res = serviceIf.GetResolution(printer);
                    Utility.setPrinterResolution(res);
                    printerResolution = res;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    // Set the default printer resolution when the resolution cannot be obtained.
                    Utility.setPrinterResolution(360.0F);
                    printerResolution = 360.0F;
                }
            } else {
                // Set the default printer resolution when printer cannot be recognized.
                Utility.setPrinterResolution(360.0F);
                printerResolution = 360.0F;
            }
        }
    }

    public void setPreviewBackgroundColor(int[] color) {
        previewColor = color;
    }

    public int[] getPreviewBackgroundColor() {
        return previewColor;
    }

    public void setPreviewStringColor(int[] color) {
        previewStringColor = color;
    }

    public int[] getPreviewStringColor() {
        return previewStringColor;
    }

    public void setPreviewAlpha(boolean alpha) {
        previewAlpha = alpha;
    }

    /**
     * @brief Get previewAlpha value
     */
    public boolean getPreviewAlpha() {
        return previewAlpha;
    }

    /**
     * @brief Set the type of binarization
     * @param type
     *            Type of binarization
     */
    public void setBinarizationType(int type) {
        binarizationType = type;
    }

    /**
     * @brief Get the type of binarization
     * @return type of binarization
     */
    public int getBinarizationType() {
        return binarizationType;
    }

    /**
     * @brief Set threshold value for binarization
     * @param threshold
     *            Threshold value for binarization
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * @brief Get threshold value for binarization
     * @return Threshold value for binarization
     */
    public int getThreshold() {
        return threshold;
    }



    /**
     * @brief  Set DialogCallback value
     * @param dialogCallback An instance of class that implements DialogCallback.
     */
    public void setDialogCallback(DialogCallback dialogCallback) {
        this.dialogCallback = dialogCallback;
    }

    /**
     * @brief  Get an object of DialogCallback.
     * @return An object of DialogCallback.
     */
    public DialogCallback getDialogCallback() {
        return this.dialogCallback;
    }

    /**
     * @brief  Set PrintDialogCallback value
     * @param printDialogCallback An instance of class that implements PrintDialogCallback.
     */
    public void setPrintDialogCallback(PrintDialogCallback printDialogCallback) {
        this.printDialogCallback = printDialogCallback;
    }

    /**
     * @brief  Get an object of PrintDialogCallback.
     * @return An object of PrintDialogCallback.
     */
    public PrintDialogCallback getPrintDialogCallback() {
        return this.printDialogCallback;
    }

    public void setUSFormat(boolean isUSFormat) {
        this.isUSFormat = isUSFormat;
    }

    public boolean isUSFormat() {
        return isUSFormat;
    }

    public void setUnitText(String unitText) {
        this.unitText = unitText;
    }

    public String getUnitText() {
        return this.unitText;
    }

    public void setTapeWidthInchList(String tapeWidthInchList) {
        this.tapeWidthInchList = tapeWidthInchList;
    }

    public String getTapeWidthInchList() {
        return tapeWidthInchList;
    }

    public void setServiceIf(IPrintService serviceIf) {
        this.serviceIf = serviceIf;
    }


    public IPrintService getServiceIf() {
        return serviceIf;
    }

    public void setInitializeTapeWidth(boolean initializeTapeWidth) {
        this.initializeTapeWidth = initializeTapeWidth;
    }

    /**
     * @brief Obtain whether the tape width is initial
     * @return Whether the tape width is initial
     */
    public boolean isInitializeTapeWidth() {
        return this.initializeTapeWidth;
    }

    /**
     * @brief  Obtain an object of Print.
     * @return An object of Print
     */
    public Print getPrint() {
        return mPrint;
    }

    /**
     * @brief  Set an object of Print.
     * @param print An object of Print.
     */
    public void setPrint(Print print) {
        this.mPrint = print;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public String getPrinterName() {
        return printerName;
    }

    /**
     * @brief setPrinting
     * @param isPrinting flag
     */
    public void setPrinting(boolean isPrinting) {

        if (isPrinting) {
            PackageManager packageManager = this.getApplicationContext()
                    .getPackageManager();
            ComponentName componentName = new ComponentName(
                    getApplicationContext(),
                    FileReceiveActivity.class);
            // Disable the receive activity while printing only on API level 19 and below.
            if (Build.VERSION.SDK_INT <= 19) {
                // The component state persists across restarts, so it stays disabled until
                // setPrinting(false) runs. DONT_KILL_APP keeps the running process alive during
                // the change.
                packageManager.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        } else {
            PackageManager packageManager = this.getApplicationContext()
                    .getPackageManager();
            ComponentName componentName = new ComponentName(
                    getApplicationContext(),
                    FileReceiveActivity.class);
            // Re-enabling runs on every API level and every time printing stops, whether or not it
            // was disabled.
            packageManager.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }

        // The flag is stored only after the component state has been changed.
        this.isPrinting = isPrinting;
    }

    public boolean isPrinting() {
        return isPrinting;
    }

    public void setSourceActivity(Activity sourceActivity) {
        this.sourceActivity = sourceActivity;
    }

    public Activity getSourceActivity() {
        return sourceActivity;
    }

    public void setRequireKeepSearchPrinter(boolean requireKeepSearchPrinter) {
        this.requireKeepSearchPrinter = requireKeepSearchPrinter;
    }

    public boolean isRequireKeepSearchPrinter() {
        return requireKeepSearchPrinter;
    }

    public void setPrinterSerialNo(String printerSerialNo) {
        this.printerSerialNo = printerSerialNo;
    }

    public String getPrinterSerialNo() {
        return printerSerialNo;
    }

    /**
     * @brief Set whether the printer is connected via WLAN
     * @param isPrinterWLAN
     *            True when the printer is connected by WLAN, false if
     *            the printer is not connected by WLAN
     */
    public void setPrinterWLAN(boolean isPrinterWLAN) {
        this.isPrinterWLAN = isPrinterWLAN;
    }

    /**
     * @brief Check whether the printer is connected via WLAN
     * @return True when the printer is connected by WLAN, false if the printer is not connected by
     *         WLAN
     */
    public boolean isPrinterWLAN() {
        return isPrinterWLAN;
    }

    public void setPrinterStatus(PrinterStatus printerStatus) {
        this.printerStatus = printerStatus;
    }

    public PrinterStatus getPrinterStatus() {
        return printerStatus;
    }

    /**
     * @brief  Obtain the file history list.
     * @param accessType Access type to stored file.
     *        <LI> 1 Print history.
     *        <LI> Other values: file history.
     * @return A history file list.
     */
    public ArrayList<String> getHistoryList(int accessType) {
        ArrayList<String> historys;

        // Any value other than 1 returns the file history, although addHistory and deleteHistory
        // act only on 0 and 1.
        if (accessType == 1) {
            historys = printHistoryList;
        } else {
            historys = fileHistoryList;
        }

        // This returns the live list, not a copy, so changes made by a caller change the history
        // here.
        return historys;
    }

    /**
     * @brief Add a file name to the list of stored files.
     * @param accessType Access type to stored file.
     *        <LI> 0 File history.
     *        <LI> 1 Print history.
     * @param path  File name
     */
    public void addHistory(int accessType, String path) {
        // A null path is ignored, as is an accessType other than 0 or 1. Duplicates are not
        // checked and there is no size cap here.
        if (path != null) {

            if (accessType == 0) {

                // Inserting at index 0 keeps the newest entry first, matching the descending order
                // set up by readHistory.
                fileHistoryList.add(0, path);

            } else if (accessType == 1) {

                printHistoryList.add(0, path);
            }
        }
    }

    /**
     * @brief Delete a file.
     * @param accessType Access type to stored file.
     *        <LI> 0 File history.
     *        <LI> 1 Print history.
     * @param fileName Specify a file name. If you use null, delete the last number of file.
     */
    public void deleteHistory(int accessType, String fileName) {
        // Precondition: the history lists exist, i.e. readSetting has run and releaseObject has
        // not run since.
        String deleteFile = fileName;

        if (accessType == 0) {

            // The size is read before any removal and is only used when no name is given.
            int size = fileHistoryList.size();

            if (fileName != null) {

                // A String argument selects remove(Object). A name not in the list leaves the list
                // unchanged, but its files are still deleted below.
                fileHistoryList.remove(fileName);

            } else {

                // With no name given, the entry at the end of the list is dropped. readHistory
                // sorts descending and addHistory inserts at index 0, so this is the entry
                // farthest from the newest insertion. An empty list removes nothing.
                if (size > 0) {
                    deleteFile = fileHistoryList.get(size - 1);
                    // An int argument selects remove(int), which removes by position.
                    fileHistoryList.remove(size - 1);
                }
            }

        } else if (accessType == 1) {

            int size = printHistoryList.size();

            if (fileName != null) {

                printHistoryList.remove(fileName);

            } else {

                if (size > 0) {
                    deleteFile = printHistoryList.get(size - 1);
                    printHistoryList.remove(size - 1);
                }
            }
        }

        // Stored files are removed from app-private storage even when no list entry matched, and
        // for an accessType other than 0 or 1 no list changes but all three deletions still run.
        // Context.deleteFile returns false for a missing file, so an absent png or UF1 companion
        // is harmless.
        deleteFile(deleteFile);

        // Only the last path component is used for the preview image, because Context.deleteFile
        // rejects names that contain a path separator; "a/b.x" gives "b.png".
        String photoFileName = Utility.lastPathComponent(deleteFile);

        photoFileName = Utility.removeFileExtension(photoFileName)
                + ".png";
        deleteFile(photoFileName);

        // Unlike the png, the UF1 companion keeps the whole stored name, so "b.x" gives "b.UF1"
        // beside it.
        deleteFile = Utility.removeFileExtension(deleteFile)
                + ".UF1";
        deleteFile(deleteFile);
    }

    /**
     * @brief Read the stored files into the history lists.
     */
    private void readHistory() {
        // Obtain a list of file names in an internal storage space.
        String[] fileNames = fileList();

        // The check on fileNames also covers platform versions where fileList returns null when
        // there are no files.
        if (fileNames != null) {
            for (String name : fileNames) {
                // The cache file has the le1 form but is never listed as history.
                if (name.equals("cache.le1")) {
                    continue;
                }

                if (FileUtils.isLe1File(name)) {
                    // A le1 file goes to the print history if isPrintSaveFile accepts it,
                    // otherwise to the file history. All other files are ignored.
                    if (FileUtils.isPrintSaveFile(name)) {
                        printHistoryList.add(name);
                    } else {
                        fileHistoryList.add(name);
                    }
                }
            }
        }

        // sort descending order.
        if (printHistoryList.size() > 0) {
            // Sorting and then reversing gives descending name order, matching addHistory, which
            // puts new entries at the front.
            Collections.sort(printHistoryList);
            Collections.reverse(printHistoryList);
        }

        if (fileHistoryList.size() > 0) {
            Collections.sort(fileHistoryList);
            Collections.reverse(fileHistoryList);
        }
    }

    /**
     * @brief Check if tapes can be stored.
     * @param accessType type
     * @return whether or not you can store tapes
     */
    public boolean isSaveTape(int accessType) {
        boolean ret = false;

        int size = 0;

        // Only 0 and 1 are counted. Any other accessType leaves size at 0, so the result is always
        // true.
        if (accessType == 0) {
            size = fileHistoryList.size();
        } else if (accessType == 1) {
            size = printHistoryList.size();
        }

        // Up to 99 stored entries allow one more save, so callers that check first keep each list
        // at no more than 100 entries.
        if (size < 100) {
            ret = true;
        }

        return ret;
    }

    public void setFont(int font) {
        this.font = font;
    }

    public int getFont() {
        return this.font;
    }

    /**
     * @brief Check mode of font is use the default font or custom font.
     * @return true: custom font.
     */
    public boolean isFontMode() {
        return this.mFontMode;
    }

    /**
     * @brief Set mode of font.
     * @param fontMode
     *            [in] true: custom font, false: default font
     */
    public void setFontMode(boolean fontMode) {
        this.mFontMode = fontMode;
    }

    /**
     * @brief Obtain the list of embedded font saved in this application.
     * @return List of embedded font
     */
    public Map<String, String> getFonts() {
        return mFonts;
    }

    /**
     * @brief Set list of embedded font.
     * @param fonts
     *            List of embedded font
     */
    public void setFonts(Map<String, String> fonts) {
        this.mFonts = fonts;
    }

    /**
     * @brief Obtain file name of the selected font.
     * @return The file name of the selected font.
     */
    public String getSelectedFontPath() {
        return mSelectedFontPath;
    }

    /**
     * @brief Set file name of the selected font.
     * @param selectedFontPath
     *            File name
     */
    public void setSelectedFontPath(String selectedFontPath) {
        this.mSelectedFontPath = selectedFontPath;
    }

    /**
     * @brief Obtain the name of selected font name.
     * @return Font name
     */
    public String getSelectedFontName() {
        return mSelectedFontName;
    }

    /**
     * @brief Set the name of font selected.
     * @param selectedFontName
     *            Font name
     */
    public void setSelectedFontName(String selectedFontName) {
        this.mSelectedFontName = selectedFontName;
    }

    /**
     * @brief Obtain the default system font path.
     * @return Default system font path
     */
    public String getDefaultSystemFontPath() {
        return mDefaultSystemFontPath;
    }

    /**
     * @brief Set the default system font path.
     * @param defaultSystemFontPath
     *            Font path
     */
    public void setDefaultSystemFontPath(String defaultSystemFontPath) {
        this.mDefaultSystemFontPath = defaultSystemFontPath;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setCatalogTapeList(ArrayList<LayoutData>[] listArray) {
        this.catalogList = listArray;
    }

    public ArrayList<LayoutData> getCatalogTapeList(int index) {

        ArrayList<LayoutData> list = null;
        // An index at or beyond the array length returns null, and a negative index throws
        // ArrayIndexOutOfBoundsException. setCatalogTapeList must have been called first.
        if (index < this.catalogList.length) {
            list = this.catalogList[index];
        }

        return list;
    }

    public void setShowTakeFileDialog(boolean showTakeFileDialog) {
        this.showTakeFileDialog = showTakeFileDialog;
    }

    public boolean isShowTakeFileDialog() {
        return showTakeFileDialog;
    }

    public void setIsHelpDisplay(boolean isDisplay) {
        isHelpDisplay = isDisplay;
    }

    public boolean getIsHelpDisplay() {
        return isHelpDisplay;
    }

    public void setPhotoSelected(Bitmap inPhotoImage) {
        PhotoImage = inPhotoImage;
    }

    public Bitmap getPhotoImage() {
        return PhotoImage;
    }

    /**
     * After this, getPhotoImage returns null. The bitmap itself is not recycled here.
     */
    public void ClearPhotoSelected() {
        if (PhotoImage != null) {
            PhotoImage = null;
        }
    }

    public void setImageFolderPath(String path) {
        imageFolderPath = path;
    }

    public String getImageFolderPath() {
        return imageFolderPath;
    }

    public void setDispGallary(boolean DispGallary) {
        isDispGallary = DispGallary;
    }

    public boolean getDispGallary() {
        return isDispGallary;
    }

    /**
     * @brief Set preview flag
     */
    public void setPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }

    /**
     * @brief Get preview flag
     */
    public boolean getPreview() {
        return isPreview;
    }

    /**
     * @brief Set mail flag
     */
    public void setMail(boolean isMail) {
        this.isMail = isMail;
    }

    /**
     * @brief Get mail flag
     */
    public boolean getMail() {
        return isMail;
    }

    /**
     * @brief Set print settings
     */
    public void setPrintSetting(boolean isPrintSet) {
        this.isPrintSet = isPrintSet;
    }

    /**
     * @brief  Get print settings
     */
    public boolean getPrintSetting() {
        return isPrintSet;
    }

    public void setColorSetting(boolean isColorSetting) {
        this.isColorSetting = isColorSetting;
    }

    public boolean getColorSetting() {
        return isColorSetting;
    }

    public void setRequireFinish(boolean isRequireFinish) {
        this.isRequireFinish = isRequireFinish;
    }

    public boolean isRequireFinish() {
        return isRequireFinish;
    }

    public void setDushBoardActivityLaunch(boolean isDushBoardActivityLaunch) {
        this.isDushBoardActivityLaunch = isDushBoardActivityLaunch;
    }

    public boolean isDushBoardActivityLaunch() {
        return isDushBoardActivityLaunch;
    }

    public void setCatalogCreateState(int state) {
        this.catalogCreateState = state;
    }

    public int getCatalogCreateState() {
        return catalogCreateState;
    }

    public void setLayoutCreateState(int state) {
        this.layoutCreateState = state;
    }

    public int getLayoutCreateState() {
        return layoutCreateState;
    }

    public boolean isStatusDisplay() {
        return isStatusDisplay;
    }

    public void setStatusDisplay(boolean isStatusDisplay) {
        this.isStatusDisplay = isStatusDisplay;
    }

    public void setStatusDisplayActivityName(String statusDisplayActivityName) {
        this.statusDisplayActivityName = statusDisplayActivityName;
    }

    public String getStatusDisplayActivityName() {
        return statusDisplayActivityName;
    }

    public void setOriginalTape(Tape tape) {
        this.mOrgTape = tape;
    }

    public Tape getOriginalTape() {
        return mOrgTape;
    }

    public void setRequireTapeListUpdate(boolean isRequireTapeListUpdate) {
        this.isRequireTapeListUpdate = isRequireTapeListUpdate;
    }

    public boolean isRequireTapeListUpdate() {
        return isRequireTapeListUpdate;
    }

    public void setFileExecuteComplete(boolean isFileExecuteComplete) {
        this.isFileExecuteComplete = isFileExecuteComplete;
    }

    public boolean isFileExecuteComplete() {
        return isFileExecuteComplete;
    }


    public boolean isSingleLayoutTapeEmpty() {
        return isSingleLayoutTapeEmpty;
    }

    public void setSingleLayoutTapeEmpty(boolean isEmpty) {
        isSingleLayoutTapeEmpty = isEmpty;
    }

    /**
     * @brief Obtain the layout marker for "Layout", otherwise the catalog marker.
     */
    public CurrentMarker getCurrentMarker(String listType) {

        // Only the exact, case-sensitive string "Layout" selects the layout marker; everything
        // else gets the catalog marker. A null listType throws NullPointerException.
        return listType.equals("Layout") ?
                currentLayoutMarker : currentCatalogMarker;
    }

    public CurrentMarker getCurrentCatalogMarker() {
        return currentCatalogMarker;
    }

    public void setCurrentCatalogMarker(CurrentMarker marker) {
        currentCatalogMarker = marker;
    }

    public CurrentMarker getCurrentLayoutMarker() {
        return currentLayoutMarker;
    }

    public void setCurrentLayoutMarker(CurrentMarker marker) {
        currentLayoutMarker = marker;
    }

    public void setSelectedContactsIds(String Ids) {
        selectedContactsIds = Ids;
    }

    public String getSelectedContactsIds() {
        return selectedContactsIds;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQRSelectedContactsIds(String Ids) {
        qrSelectedContactsIds = Ids;
    }

    public String getQRSelectedContactsIds() {
        return qrSelectedContactsIds;
    }

    public void setQRQueryString(String queryString) {
        qrQueryString = queryString;
    }

    public String getQRQueryString() {
        return qrQueryString;
    }

    public void setClickImageItem(ImageItem item) {
        clickImageItem = item;
    }

    public ImageItem getClickImageItem() {
        return clickImageItem;
    }

    public void setClickQRCodeItem(QRCodeItem item) {
        clickQRCodeItem = item;
    }

    public QRCodeItem getClickQRCodeItem() {
        return clickQRCodeItem;
    }

    public void setClickBarcodeItem(BarcodeItem item) {
        clickBarcodeItem = item;
    }

    public BarcodeItem getClickBarcodeItem() {
        return clickBarcodeItem;
    }

    /**
     * The int field is autoboxed, so the result is never null.
     */
    public Integer getNumberOfLabels() {
        return numberOfLabels;
    }

    /**
     * @brief Set the number of labels; values out of range are ignored.
     */
    public void setNumberOfLabels(int newValue) {
        // The accepted range is 0 to MAX_VALUE, both inclusive. Out-of-range values leave the
        // current count unchanged, with no error.
        if ((newValue >= 0) && (newValue <= NumberOfLabelDialog.MAX_VALUE)) {
            numberOfLabels = newValue;
        }
    }

    public boolean isNewMenuOnMixLengthFlag() {
        return newMenuOnMixLengthFlag;
    }

    public void setNewMenuOnMixLengthFlag(boolean flag) {
        newMenuOnMixLengthFlag = flag;
    }

    public boolean isInMixLength() {
        return inMixLength;
    }

    public void setInMixLength(boolean flag) {
        inMixLength = flag;
    }

    public boolean isMaskOverMainActivity() {
        return maskOverMainActivity;
    }

    public void setMaskOverMainActiviry(boolean flag) {
        maskOverMainActivity = flag;
    }

}
