/*
 * Provides shared behaviour for the app's FragmentActivity screens. On creation it captures
 * display metrics and the AppData application object, and it registers a local broadcast receiver
 * that finishes the activity when the app-finish action arrives. onDestroy sends that action when
 * the default locale's country differs from the stored previous language. Resume and pause pass
 * the application's background flag to the service interface. Helpers copy files out for a share
 * chooser, save tape layouts and tape previews, and render form layout files into trimmed PNG
 * images. Out-of-memory handling runs through errorFlag: the alert shows only while it is 0,
 * makeSaveImage sets it to 1, and confirming the alert resets it to 0 two seconds later.
 */
package com.epson.ilabel;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.epson.ilabel.form.FormUtility;
import com.epson.ilabel.tape.AnalyzeLayoutData;
import com.epson.ilabel.tape.CreateLayoutData;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.tape.drawer.TapeDrawer;
import com.epson.ilabel.tape.util.TapeUtil;
import com.epson.ilabel.tapeview.util.TextUtil;
import com.epson.ilabel.utility.PrintLogHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public abstract class BaseActivity extends FragmentActivity
    implements DialogCallback
{

    /**
     * Holds the same value as the literal file name that makeSaveImage writes to and reads back
     * from private app storage.
     */
    protected final static String HAND_WRITE_FILE_NAME = "HandWrite.png";
    /**
     * Assigned in onCreate, so it is null for any code that runs before super.onCreate finishes
     * here.
     */
    protected AppData m_App;
    protected DisplayMetrics DispMetrics;

    /**
     * A value of 0 allows the out-of-memory alert. Any other value suppresses it until the delayed
     * reset after OK.
     */
    private int errorFlag;
    /**
     * Passed to setDialogCallback and matched in onDialogOK, so results from this alert are routed
     * to alertDialogResultOutOfMemoryError.
     */
    protected static final int DIALOG_ALERT_OUTOFMEMORYERROR = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DispMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(DispMetrics);
        m_App = (AppData)getApplication();


        //activities other than DushBoardActivity and FileReceiveActivity require a finish when DushBoardActivity is not running
        String instanceName = getClass().getName();
        // Keeps only the simple class name, so "a.b.MainActivity" becomes "MainActivity". A name
        // without a dot gives lastIndexOf -1, and substring(0) keeps the whole name.
        instanceName = instanceName.substring(instanceName.lastIndexOf(".")+1);
        if (m_App.isDushBoardActivityLaunch() == false) {
            if (!(instanceName.equals("DushBoardActivity")) && !(instanceName.equals("FileReceiveActivity"))) {
                m_App.setRequireFinish(true);
            }
        }

        //finish this activity when the app finish broadcast arrives
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.epson.ilable.APP_FINISH");
        // The receiver unregisters itself before finishing, so a second delivery of the same
        // action cannot reach an activity that is already finishing.
        mReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
                finish();
            }
        };
        // Registration and both unregister calls use the application context's
        // LocalBroadcastManager, so they work on the same receiver registry.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only onResume changes isbackground. onPause forwards whatever value the flag holds at
        // that moment.
        m_App.isbackground = false;
        try {
            if (m_App.getServiceIf() != null) {
                m_App.getServiceIf().executeBackground(m_App.isbackground);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (m_App.getServiceIf() !=null) {
                m_App.getServiceIf().executeBackground(m_App.isbackground);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //finish application (at the time of change language)
        String language = Locale.getDefault().getCountry();
        String previousLanguage = m_App.getPreviousLanguage();
        if (!language.equals(previousLanguage)) {
            // The cast assumes the stored source activity is a DushBoardActivity. Any other type
            // would throw ClassCastException here.
            DushBoardActivity da = (DushBoardActivity)m_App.getSourceActivity();
            if (da != null) {
                da.finish();
            }

            // On this path the local receiver is left registered. Every activity still listening,
            // including this one, handles the broadcast by unregistering itself and calling
            // finish.
            Intent appFinishIntent = new Intent();
            appFinishIntent.setAction("com.epson.ilable.APP_FINISH");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(appFinishIntent);

        } else {
            // On the normal destroy path the receiver is removed and the field cleared, so it does
            // not outlive the activity.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
   }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public AppData getApp()
    {
        return m_App;
    }

    protected DisplayMetrics getDisplayMetrics()
    {
        return DispMetrics;
    }

    /**
     * Send Mail
     */
    public boolean sendMail(String fileName) {
        boolean isSuccess = false;

        String path;

        if (Build.VERSION.SDK_INT >= 23) {
            String externalDirPath = getCacheDir().getAbsolutePath();
            path = externalDirPath + File.separator + fileName;
        } else {
            String externalDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            path = externalDirPath + File.separator + fileName;
        }

        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        try {
            // The source is the file with the same name in the app's private files directory. The
            // destination path is built from that same name.
            FileInputStream fin = openFileInput(fileName);
            // Opened in overwrite mode, so a file already at path is replaced by the copy.
            FileOutputStream fout = new FileOutputStream(path, false);

            in = new BufferedInputStream(fin);
            out = new BufferedOutputStream(fout);
            byte[] buffer = new byte[1024];
            int len;
            try {
                // read returns -1 at end of stream, which ends the loop. A read that returns 0
                // writes nothing.
                while ((len = in.read(buffer, 0, buffer.length)) >= 0) {
                    out.write(buffer, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            // If the source is missing, nothing is copied. The existence check below then succeeds
            // only if a file was already at the destination path.
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        File file = new File(path);
        // The method returns true as soon as the chooser is started, whether or not the user
        // completes the send.
        if (file.exists()) {
            // mail
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("application/octet-stream");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (Build.VERSION.SDK_INT >= 23) {
                // The content URI carries only the file name after the provider authority, not the
                // full cache path.
                Uri content = Uri.parse("content://com.epson.ilabel.utility.provider/" + fileName);
                intent.putExtra(Intent.EXTRA_STREAM, content);
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
            }
            startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Save tape information
     */
    public String saveTapeInfo(Tape saveTape, String endExtention, boolean isAllPages) {
        String saveFileName = null;

        if (saveTape != null) {
            HashMap<String, Object> layoutData;
            // Mixed-length tapes always produce all-page layout data, whatever isAllPages says.
            if (saveTape.isMixLength() == true) {
                // mix-length = all page
                layoutData = CreateLayoutData.createLayoutData(saveTape, this, true);
            } else {
                layoutData = CreateLayoutData.createLayoutData(saveTape, this, isAllPages);
            }

            if (layoutData != null) {
                Date date = (Date)layoutData.get("Date");
                if (date != null) {
                    // The pattern gives 14 digits, and endExtention is appended to them. "kk" is
                    // the 1–24 hour field, so midnight is written as 24 rather than 00.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
                    String dateStr = sdf.format(date);
                    String name = dateStr + endExtention;
                    // For ".otemp" the timestamp is dropped in favour of a fixed name, so each
                    // such save replaces the previous file.
                    if (endExtention.equals(".otemp")) {
                        // fixed name
                        name = "onlineserice.otemp";
                    }
                    // Returns null when the tape is null, the layout data or its "Date" entry is
                    // missing, or the plist write reports failure.
                    if (XMLWriter.writePlistFile(this, name, layoutData) == true) {
                        saveFileName = name;
                    }
                }
            }
        }
        return saveFileName;
    }

    public String saveUpdateInfo(Tape saveTape, String saveFileName) {
        return PrintLogHelper.saveUpdateFlagFile(getApplicationContext(), saveTape, saveFileName);
    }

    /**
     * Save tape image
     */
    public boolean saveTapeImage(String fileName, Bitmap image) {

        boolean isSuccess = false;
        FileOutputStream out;
        try {
            float scale = getBaseContext().getResources().getDisplayMetrics().density;
            // Worked example: with density 2.0, tapeHight is 50 × 2 × 0.95 = 95. On a 1920×1080
            // display with an image height of 190, scaledDisplayWidth is round(1920 × 190 / 95) =
            // 3840.
            float tapeHight = 50 * scale * 0.95F;
            Display display = getWindowManager().getDefaultDisplay();
            int scaledDisplayWidth = (int) Math.round(Math.max(display.getWidth(), display.getHeight()) * image.getHeight() / tapeHight);

            String name = Utility.removeFileExtension(Utility.lastPathComponent(fileName));   // filename(no extention) + .png => this is the file name
            name += ".png";
            out = openFileOutput(name, Context.MODE_PRIVATE);
            // An image narrower than that width is saved whole. A wider one is cropped from the
            // left edge to exactly scaledDisplayWidth columns.
            if (image.getWidth() < scaledDisplayWidth) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                Bitmap tmpBitmap = Bitmap.createBitmap(image, 0, 0, scaledDisplayWidth, image.getHeight());
                tmpBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                if (tmpBitmap != null) {
                    tmpBitmap.recycle();
                }
            }
            try {
                out.close();
                // Success is reported once the stream closes. The boolean returned by compress is
                // not checked.
                isSuccess = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Make save image
     */
    public Bitmap makeSaveImage( Tape tape ) {
        TapeManager.getInstance();
        Bitmap image;
        Bitmap imageTrim;
        try {
            WindowManager     mgr = getWindowManager();
            Display           disp = mgr.getDefaultDisplay();
            DisplayMetrics    dm = new DisplayMetrics();
            disp.getMetrics(dm);
            int screenWidthPixels = dm.widthPixels;
            int screenHeightPixels = dm.heightPixels;

            int widthDP = TextUtil.mmTodip(tape.getTapeWidthMM());
            // Worked example: a widthDP of 40 gives a ratio of 2.0, which doubles the cap computed
            // below.
            float ratio = (widthDP / 20.0F);

            // limit to twice the display length
            int width = (int) tape.getTapeLength();  // pixel
            int displayWidth = Math.max(screenHeightPixels, screenWidthPixels);
            // The width is capped at twice the longer screen side times ratio. With a 1920 px
            // longest side and ratio 2.0, the cap is 7680, so a tape length of 10000 renders at
            // 7680.
            width = Math.min(width, (int)(2.0 * displayWidth * ratio));

            TapeDrawer drawer = new TapeDrawer(this, tape, 3);
            image = Bitmap.createBitmap(width, (int)tape.getTapeWidth(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(image);
            drawer.drawCanvas(canvas, m_App);
            // Only the left margin of getTapeWMargin pixels is cut off. The right edge is kept up
            // to the capped width.
            imageTrim = Bitmap.createBitmap(image, (int)tape.getTapeWMargin(), 0, (int)(image.getWidth() - tape.getTapeWMargin()), image.getHeight());
        }
        catch (OutOfMemoryError e) {
            dispOutOfMemoryErrorDialog();
            setErrorFlag(1);
            return null;
        }

        OutputStream out;
        try {
            // The trimmed bitmap goes to the private "HandWrite.png" and is decoded back below.
            // The returned bitmap is therefore a fresh object, separate from the two bitmaps
            // recycled before it is decoded.
            out = openFileOutput("HandWrite.png", Context.MODE_PRIVATE);
            imageTrim.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Recycling happens only after compress has finished writing, because compress reads the
        // bitmap pixels.
        image.recycle();
        imageTrim.recycle();

        InputStream in;
        Bitmap tmp = null;
        try {
            in = openFileInput("HandWrite.png");
            // tmp stays null if opening or decoding fails, and callers then receive null.
            tmp = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tmp;
    }

    public int getErrorFlag() {
        return errorFlag;
    }

    public void setErrorFlag(int errorFlag) {
        this.errorFlag = errorFlag;
    }

    public void dispOutOfMemoryErrorDialog() {
        // A garbage collection is requested on every call, even when the alert is suppressed.
        System.gc();
        // While errorFlag is non-zero, repeated out-of-memory reports do not stack further alerts.
        if( errorFlag == 0 )
        {
            showAlertDialog();
        }
    }

    private void showAlertDialog() {
        FragmentManager fm = getSupportFragmentManager();

        Bundle args = new Bundle();
        args.putString("MESSAGE", getResources().getText(R.string.Out_of_memory).toString());

        NormalAlertDialog dialog = new NormalAlertDialog();

        dialog.setArguments(args);
        dialog.setBtnOkText(getString(R.string.OK));
        dialog.setOkButtonDisplay(false);
        dialog.setDialogCallback(this, DIALOG_ALERT_OUTOFMEMORYERROR);


        dialog.show(fm, "dialog");
    }


    @Override
    public void onDialogOK(int id, Object value) {
        // Unknown ids are ignored.
        switch(id) {
        case DIALOG_ALERT_OUTOFMEMORYERROR:
            alertDialogResultOutOfMemoryError(value);
            break;

        default:
            break;
        }
    }

    private void alertDialogResultOutOfMemoryError(Object value) {
        // value is cast to String, so a non-String result throws ClassCastException. Only "OK",
        // "CANCEL" and "ROTATION" are acted on.
        if( ((String)value).equals("OK") )
        {
            // The pending tape-list refresh runs only when this is a MainActivity. The request
            // flag is cleared in every case.
            if (m_App.isRequireTapeListUpdate()) {
                if (this instanceof MainActivity) {
                    ((MainActivity)this).tapeListAdapterUpdate();
                }
                m_App.setRequireTapeListUpdate(false);
            }

            // The flag is reset 2000 ms later through a Handler on the current thread's looper.
            // Until then, further alerts stay suppressed.
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    setErrorFlag( 0 );
                }
            }, 2000);
        }
        else if( ((String)value).equals("CANCEL") )
        {

        }
        else if( ((String)value).equals("ROTATION") )
        {
            // A new alert instance is shown, and errorFlag is left unchanged.
            showAlertDialog();
        }
    }

    /**
     * create image from form
     */
    public void createLayoutImage(String community) {
        File formFileFolder = new File(FormUtility.getFormFilePath(this, community));

        // Only files with the "LTD" extension are listed. File.list returns null when the folder
        // is missing or unreadable, and nothing is rendered in that case.
        String[] fileList = formFileFolder.list(FormUtility.filenameFilterForExtension("LTD"));
        TextUtil util = new TextUtil(getResources().getDisplayMetrics());

        if (fileList != null) {
            createImage(fileList, community, util);
        }
    }

    /**
     * create Image
     */
    private void createImage(String[] fileList, String community, TextUtil util) {

        int width;
        int height;
        String inputFileName;
        String outputFileName;

        int tapeWidth;

        String path ;
        Object obj ;
        // Files are handled one by one. A file that does not parse to a HashMap, or does not yield
        // a tape, is skipped without stopping the loop.
        for (int i = 0; i < fileList.length; i++) {
            inputFileName = fileList[i];

            path = FormUtility.getFormFilePath(this, community) + "/" + inputFileName;
            obj = XMLReader.readInfoFileWithPath(path);

            if (obj != null && obj instanceof HashMap) {
                Tape tape = AnalyzeLayoutData.createLayout((HashMap<String, Object>)obj, true, this);
                if (tape != null) {
                    tapeWidth = tape.getTapeMiniWidth();
                    // Minimum widths below 18 are raised to 18 before being passed to
                    // setTapeWidthMM.
                    if (tapeWidth < 18) {
                        tapeWidth = 18;
                    }
                    tape.setTapeWidthMM(tapeWidth);
                    // Display positions must be computed before tape length and width are read for
                    // the bitmap size.
                    TapeUtil.calcDisplayPosition( this, tape, 1, m_App );

                    width = (int)tape.getTapeLength();
                    height = (int)tape.getTapeWidth();

                    // Non-positive sizes are skipped because Bitmap.createBitmap rejects them.
                    if (width > 0 && height > 0) {
                        TapeDrawer drawer = new TapeDrawer(this, tape, 1);
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(bitmap);

                        drawer.drawCanvas(canvas, m_App);

                        // trim
                        int trimWidth = width - (int) (tape.getTapeWMargin() * 2);
                        int trimHeight = height - (int) (tape.getTapeHMargin() * 2);

                        Bitmap trimmedBitmap = Bitmap.createBitmap( trimWidth, trimHeight, Bitmap.Config.RGB_565 );
                        Canvas trimmedCanvas = new Canvas( trimmedBitmap );

                        Rect sourceRect = new Rect( (int) tape.getTapeWMargin(), (int) tape.getTapeHMargin(), (int)(tape.getTapeWMargin() + trimWidth), (int)(tape.getTapeHMargin() + trimHeight) );
                        Rect destinationRect = new Rect( 0, 0, trimWidth, trimHeight );
                        trimmedCanvas.drawBitmap( bitmap, sourceRect, destinationRect, null );

                        if (bitmap != null) {
                            bitmap.recycle();
                        }

                        // The image keeps the layout file's base name with a .png extension and
                        // goes into the community's image folder.
                        outputFileName = Utility.removeFileExtension(inputFileName) + ".png";
                        FileOutputStream outStream = null;
                        try {
                            outStream = new FileOutputStream(new File(FormUtility.getFormImagePath(this, community) + "/" + outputFileName));
                            trimmedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            if (outStream != null) {
                                try {
                                    outStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (trimmedBitmap != null) {
                            trimmedBitmap.recycle();
                        }
                    }
                }
            }
        }
    }

    // create file with InputStream
    protected void createFileWithInputStream(InputStream inputStream, File destFile) throws IOException {

        FileOutputStream fileOut = null;
        // Trace of the loop: end of stream is seen with cnt at 0 through 10, which raises cnt to
        // 11; the twelfth end-of-stream read then breaks. A read that returns 0 writes nothing and
        // loops.
        final int BUFFER_SIZE = 1024;
        int cnt = 0;

        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            // A FileNotFoundException here is caught and printed, and the method returns normally.
            // An IOException from read propagates to the caller after the file is closed.
            fileOut = new FileOutputStream(destFile);
            // end of stream is retried until it has been seen more than 10 times
            while ( true ) {
                if (( length = inputStream.read(buffer)) < 0) {
                    if (cnt > 10) {
                        break;
                    }
                    cnt++;
                } else if (length != 0) {
                    fileOut.write(buffer, 0, length);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally{
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Set in onCreate. It is cleared in onDestroy only on the path where the locale country has
     * not changed.
     */
    BroadcastReceiver mReceiver;

    protected String getFilePathPreview( Intent intent, String filePath ) {

        String retFilePath = null;
        ContentResolver cr = getContentResolver();

        try {

            String[] columns = null;
            Uri intentData = Uri.parse(filePath);
            // A null projection requests all columns. The first column of the first row is treated
            // as the file name.
            Cursor c = cr.query(intentData, columns, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToNext()) {

                        String fileName = c.getString(0);
                        String fileFolder;
                        // Above API 25 the staging folder is in the cache directory, otherwise it
                        // is in the files directory.
                        if (Build.VERSION.SDK_INT > 25) {
                            fileFolder = getCacheDir() + "/tmp/";
                        } else {
                            fileFolder = getFilesDir() + "/tmp/";
                        }

                        File inFile = new File(fileFolder);
                        // Any earlier staging folder is deleted recursively, so each call starts
                        // from an empty folder. Only a path is returned; no file is written here.
                        if (inFile.exists()) {
                            deleteDir(inFile);
                        }

                        if (inFile.mkdir() == false) {
                            retFilePath = null;
                        } else if (!isInsideFolder(inFile, new File(fileFolder + fileName))) {
                            retFilePath = null;
                        } else {
                            retFilePath = fileFolder + fileName;
                        }
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retFilePath;
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // The separator is appended so that a sibling such as ".../tmp2/a" does not pass as inside
        // ".../tmp".
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Deletes depth first: files are deleted directly, and directories are emptied before being
     * deleted themselves.
     */
    private static void deleteDir(File f) {

        if (f.exists()) {
            if (f.isFile()) {
                f.delete();
            }
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteDir(files[i]);
                }
                f.delete();
            }
        }
    }
}
