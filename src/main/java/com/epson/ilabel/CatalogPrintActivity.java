package com.epson.ilabel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.epson.ilabel.printer.PrinterStatus;
import com.epson.ilabel.printlog.PrintLog;
import com.epson.ilabel.printlog.PrintLogContainer;
import com.epson.ilabel.tape.AnalyzeLayoutData;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeDefines;
import com.epson.ilabel.tape.TapeManager;
import com.epson.ilabel.tape.drawer.TapeDrawer;
import com.epson.ilabel.tape.util.TapeUtil;

import java.util.HashMap;

/**
 * This class is Activity of print catalog.<br>
 * Activity is called from "catalog print" screen button.
 */
public class CatalogPrintActivity extends BaseActivity implements DialogCallback, Printable {

    /** Dialog display key */
    private static final String KEY_IS_DIALOG_DISPLAY = "IS_DIALOG_DISPLAY";

    /**  Dialog type */
    private final int DIALOG_TAPE_WIDTH_WRONG = 1;

	
	/** This is Activity finishing? */
    private boolean isDestroySkip;

    /** print object */
    private Print print;

    /** Printing? */
    private boolean isPrinting;

    /** Print button Handler */
    private Handler printButtonHandler = new Handler();

    /** Catalog file path */
    private String catalogPath;

    /**
     * Printing posible tape width array.
     */
    private int[] tepeWArray;

    /**  Currently shown an dialog? */
    private boolean isDialogDisplay;

    /** Tape of the displayed catalog */
    private Tape displayTape = null;

    /**
     * Activity is being created for the first time
     * 
     * @param saveInstanceState
     *            If the activity is being re-initialized after previously being
     *            shut down then this Bundle contains the data it most recently
     *            supplied in onSaveInstanceState(Bundle). Note: Otherwise it is
     *            null
     */
    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_catalogprint);

        // list of tape widths (mm)
        tepeWArray = TapeDefines.TAPE_WIDTH_MM_LIST_All;

    	// The flag set here makes onDestroy return once without touching the buttons, which were
    	// never given listeners.
    	if( m_App.isRequireFinish( )){
    		isDestroySkip = true;
    		finish( );
    		return;
    	}
    	
        // set this Activity to DushBoard
        ((DushBoardActivity) m_App.getSourceActivity()).setMoveActivity(this);

        // get parameter
        getParameter();

        // set buttons
        setButtonOnClickListener();

        // set button state
        setButtonState();
    }

    /**
     * Callback when window focus changed
     * 
     * @param hasFocus
     *            Has focus?
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            setContentViewItems();

            //  if dialog displayed
            if (isDialogDisplay) {
                // After recreation the saved flag brings the tape-width dialog back once the
                // window has focus again.
                showTapeWidthWrongDialog();
            }
        }

    }

    /**
     * Activity is going to be active
     */
    @Override
    public void onResume() {
        super.onResume();

        // set items
        setContentViewItems();
    }

    /**
     * Activity is being destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

    	if( isDestroySkip ){
    		isDestroySkip = false;
    		return;
    	}
            
        Button btn;

        //  "Customize" button
        btn = (Button) findViewById(R.id.btn_customize);
        if (btn != null) {
            btn.setOnClickListener(null);
        }

        // "Tape feed" button
        ImageButton imgbtn = (ImageButton) findViewById(R.id.imgbtn_tapefeed);
        if (imgbtn != null) {
            imgbtn.setOnClickListener(null);
        }
        // "Print" button
        imgbtn = (ImageButton) findViewById(R.id.imgbtn_print);
        if (imgbtn != null) {
            imgbtn.setOnClickListener(null);
        }
        // "Tape cut feed" button
        imgbtn = (ImageButton) findViewById(R.id.imgbtn_tapecut);
        if (imgbtn != null) {
            imgbtn.setOnClickListener(null);
        }
    }

    /**
     * Set state to each button
     */
    private void setButtonState() {
        // get PrinterStaus
        PrinterStatus psus = m_App.getPrinterStatus();

        // set enable to buttons
        ImageButton btn;

        // "Tape feed" button
        btn = (ImageButton) findViewById(R.id.imgbtn_tapefeed);
        // Buttons are only ever disabled here, when no printer status is known. Nothing in this
        // class enables them again except the Print button through enablePrintButton.
        if (psus == null) {
            btn.setEnabled(false);
        }

        // "Print" button
        btn = (ImageButton) findViewById(R.id.imgbtn_print);
        if (psus == null) {
            btn.setEnabled(false);
        }

        // "TapeCut feed" button
        btn = (ImageButton) findViewById(R.id.imgbtn_tapecut);
        if (psus == null) {
            btn.setEnabled(false);
        }
    }

    /**
     * Getting data from parameters of Intent <br>
     * Reads the catalog file given by the catalog path and creates the tape to display.
     */
    private void getParameter() {
        Intent in = getIntent();
        if (in != null) {
            TapeManager tapeManager = TapeManager.getInstance();
            Tape currentTape = tapeManager.getCurrentTape();
            // The margin setting defaults to 1 when there is no current tape. It must be read
            // before the tape list is backed up and later replaced.
            int tapeMarginSetting = 1;
            if (currentTape != null) {
                tapeMarginSetting = currentTape.getTapeMarginSetting();
            }

            // The backup keeps the previous tape list, because Print removes all tapes and adds
            // only the catalog tape.
            tapeManager.backupTapeList();

            //  catalog path
            catalogPath = in.getStringExtra("CATALOG_PATH");
            if (catalogPath != null) {
                // The catalog file must parse to a map at its top level, or this cast throws.
                HashMap<String, Object> layoutList = (HashMap<String, Object>) XMLReader
                        .readInfoFileWithPath(catalogPath);

                // analyze catalog
                if (layoutList != null) {
                    displayTape = AnalyzeLayoutData.createLayout(layoutList, true, this);
                    if (displayTape != null) {
                        displayTape.setTapeMarginSetting(tapeMarginSetting);
                        
                        // get catalog mini width
                        String fileName = Utility.lastPathComponent(catalogPath);
                        fileName = Utility.removeFileExtension( fileName );
                        // The name must split into exactly 4 parts on "_", and the second part is
                        // the minimum width. For example, "a_24_b_c" gives 24. Any other part
                        // count leaves the minimum width unchanged. A non-numeric part throws
                        // NumberFormatException.
                        String[] strArray = fileName.split("_");

                        if( ( strArray != null ) && ( strArray.length == 4  ) ){
                            displayTape.setTapeMiniWidth( Integer.valueOf( strArray[1] ) );                            
                        }                        
                    }
                }
            }
        }
    }

    /**
     * Set drawing items to the screen
     */
    private void setContentViewItems() {
    	ImageView imageView; 
        
        //////////////////////////////
        // draw Tape image
        //////////////////////////////
    	imageView = (ImageView) findViewById(R.id.imgv_tape);
    	if( displayTape != null ){
    	    //
    	    // draw template name
    	    //
            String tmpName = displayTape.getTemplateName();
            TextView tv = (TextView) findViewById(R.id.tv_tapeinfo);
            tv.setText( tmpName );

    	    //
    	    // draw catalog image
    	    //
    		
            //
            //  Necessary information calculation
            //
            // calculate printing status
            TapeUtil.getPrintInfo(this, displayTape, m_App);

            // calculate layout display parameter
            TapeUtil.calcDisplayPosition(this, displayTape, m_App, 1);

            // create drawer
			TapeDrawer drawer = new TapeDrawer(this, displayTape, 1);

            // Bitmap.createBitmap throws IllegalArgumentException if either size is 0 or less, so
            // the tape must have a positive length and width here.
            int width = (int) displayTape.getTapeLength();
            int height = (int) displayTape.getTapeWidth();

            // create catalog image
           	Bitmap imageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(imageBitmap);

            // draw catalog layout objects
            drawer.drawCanvas(canvas, m_App);

            // set Bitmap to View
            imageView.setImageBitmap(imageBitmap);
    	}
    }

    /**
     * Method of add listener to "Customize" button, "Feed" printing from button
     */
    private void setButtonOnClickListener() {
        Button btn;

        // "Customize" button
        btn = (Button) findViewById(R.id.btn_customize);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCustomizeOnClick();
            }
        });

        // "Tape feed" button
        ImageButton imgbtn = (ImageButton) findViewById(R.id.imgbtn_tapefeed);
        imgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnTapeFeedOnClick();
            }
        });

        // "Print" button
        imgbtn = (ImageButton) findViewById(R.id.imgbtn_print);
        imgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPrintOnClick();
            }
        });


        // "TapeCut feed" button
        imgbtn = (ImageButton) findViewById(R.id.imgbtn_tapecut);
        imgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnTapeCutFeedOnClick();
            }
        });
    }

    /**
     * Callback of "Customize" button click
     */
    private void btnCustomizeOnClick() {
        String catalogFile = getIntent().getStringExtra("CATALOG_PATH");
        Intent intent = new Intent();
        intent.putExtra("SELECT_CATALOG_NAME", catalogFile);
        setResult(RESULT_OK, intent);

        System.gc();

        finish();
    }

    /**
     * Callback of "Feed" button click
     */
    private void btnTapeFeedOnClick() {
        // Feeding does not set isPrinting, so feed requests are only blocked while a print is
        // running.
        if (!isPrinting) {
            // feed
            Log.d(getClass().getSimpleName(), "btnTapeFeedOnClick");
            print = new Print(this);
            print.doTapeFeed(null);
        }
    }

    /**
     * Callback of "TapeCutFeed" button click
     */
    private void btnTapeCutFeedOnClick() {
        if (!isPrinting) {
            // feed
            Log.d(getClass().getSimpleName(), "btnTapeCutFeedOnClick");
            print = new Print(this);
            print.doTapeFeedAndCut(null);
        }
    }

    // print processing when button was pressed
    private void btnPrintOnClick() {
        if (!isPrinting) {
            Print();
        }
    }

    /**
     * Print catalog
     */
    private void Print() {
        if (displayTape == null) {
            return;
        }
        //
        // check printable
        //
        PrinterStatus stus = m_App.getPrinterStatus();
        // The tape takes the installed width only when that width reaches the catalog minimum. For
        // example, 24 mm installed with an 18 mm minimum sets the tape to 24 mm. Otherwise the
        // tape keeps its width and printing still starts.
        if( stus != null ){
            int posterWidth = Utility.convertTapeWidthDefineToActualTapeWidth( stus.getTapeWidth() );
            int catalogWidth = displayTape.getTapeMiniWidth();
            if( posterWidth >= catalogWidth ){
                if (displayTape != null) {
                    displayTape.setTapeWidthMM( Utility.convertTapeWidthDefineToActualTapeWidth( m_App.getPrinterStatus().getTapeWidth() ) );
                    TapeUtil.calcDisplayPosition(this, displayTape, m_App, displayTape.getLayoutType());
                    
                    // set category name and template name to tape
                    displayTape.setCategoryName( "Catalog." + m_App.getLastSelectFormName() );
                    displayTape.setTemplateFileName( Utility.lastPathComponent( catalogPath ));
                }                
            }
        }
        
        //
        // create print job
        //
        TapeManager tapeManager = TapeManager.getInstance();
        // This leaves the catalog tape as the only tape. The previous list survives only in the
        // backup made in getParameter.
        tapeManager.removeAllTape(); // remove old tape
        // add current tape
        tapeManager.addTapeObject(displayTape);
        tapeManager.setCurrentTape(displayTape);

        // set printing flag
        isPrinting = true;

        // print start
        print = new Print(this);
        print.doPrintForCatalog(displayTape.getTapeMiniWidth(), this);
    }

	
	@Override
    public void preparePrint( ) {
        // none
	}

    @Override
    public void onGetPrinterStatus(PrinterStatus stat) {
        // none
    }

    /**
     * Show a dialog that the tape width is wrong for the catalog
     */
    private void showTapeWidthWrongDialog() {
        //
        // create message
        //
        int catalogWidth = displayTape.getTapeMiniWidth();

        // width one step below the catalog minimum width
        int dispWidth = 0;
        // This picks the width one step below the catalog minimum. For example, with a list of 6,
        // 9, 12 and 18 and a minimum of 12, it shows 9. If the minimum is the first entry or is
        // not in the list, the first entry is used.
        for (int index = 0; index < tepeWArray.length; index++) {
            if (tepeWArray[index] == catalogWidth) {
                dispWidth = index - 1;
                if (dispWidth < 0) {
                    dispWidth = 0;
                }
                break;
            }
        }

        dispWidth = tepeWArray[dispWidth];
        
        String msg = getString(R.string.Catalog_Tape_Confirm_Msg_, Utility.tapeWidthMmToInchStyleAsNeeded(dispWidth, m_App));

        //
        // show dialog
        //
        // create dialog
        FragmentManager fm = getSupportFragmentManager();
        Bundle args = new Bundle();
        args.putString("MESSAGE", msg);
        NormalAlertDialog dialog = new NormalAlertDialog();
        dialog.setArguments(args);
        dialog.setBtnOkText(getString(R.string.OK));
        // OK button display setting
        dialog.setOkButtonDisplay( false );
        dialog.setDialogCallback(this, DIALOG_TAPE_WIDTH_WRONG);
        // show dialog
        dialog.show(fm, "dialog");

        // Save whether dialog display
        isDialogDisplay = true;
    }

    /**
     * Enable/Disable Print button
     * 
     * @param enable
     *            if enable is true, button is enable.
     */
    public void enablePrintButton(final boolean enable) {
        // The Handler was created with the activity, so the button change runs on that thread even
        // when this method is called from elsewhere.
        printButtonHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageButton btn = (ImageButton) findViewById(R.id.imgbtn_print);
                btn.setEnabled(enable);
            }
        }, 1);
    }

    @Override
    public int preparePreview() {
        // none
        return 104;
    }

    @Override
    public ToolBar getToolBar() {
        // none for preview
        return null;
    }

    @Override
    public boolean existPrintData() {
        // none for preview
        return false;
    }

    @Override
    public void onPrintEnd() {
        // clear printing flag
        isPrinting = false;
        print = null;

        //  create print log
        PrinterStatus stus = m_App.getPrinterStatus();
        // A log entry is written only under the same width check that Print uses. The tape is then
        // set to the installed width, which covers a media change made during printing.
        if( stus != null ){
            int posterWidth = Utility.convertTapeWidthDefineToActualTapeWidth( stus.getTapeWidth() );
            int catalogWidth = displayTape.getTapeMiniWidth();
            if( posterWidth >= catalogWidth ){
                CurrentMarker cMarker = m_App.getCurrentCatalogMarker();
                new PrintLog(this, m_App, new PrintLogContainer( Utility.removeFileExtension( Utility.lastPathComponent( catalogPath ) ), cMarker.isAssetCopy( ) ? 2 : 3 ));

                //  postertape width correct it of media is exchanged
                displayTape.setTapeWidthMM( posterWidth );
            }            
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The Print object is kept in the application across recreation. onRestoreInstanceState
        // takes it back and binds it to the new activity.
        m_App.setPrint(print);

        // Save whether dialog display
        outState.putBoolean(KEY_IS_DIALOG_DISPLAY, isDialogDisplay);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        print = m_App.getPrint();
        if (print != null) {
            // set BaseActivity
            print.setActivity(this);
        }

        // Dialog results must reach this new instance rather than the destroyed one.
        m_App.setDialogCallback(this);

        isDialogDisplay = savedInstanceState.getBoolean(KEY_IS_DIALOG_DISPLAY, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isResult = false;

        switch (keyCode) {
        // back key
        case KeyEvent.KEYCODE_BACK:
            // if not printing
            if (!isPrinting) {
                // Close Activity
                Intent intent = new Intent();
                // Back is swallowed while printing: super is not called, so the activity stays
                // open.
                setResult(RESULT_CANCELED, intent);

                System.gc();

                finish();
            }
            break;

        default:
            isResult = super.onKeyDown(keyCode, event);
            break;
        }

        return isResult;
    }

    @Override
    public void onDialogOK(int dialogId, Object returnObject) {
        super.onDialogOK(dialogId, returnObject);

        switch( dialogId ){
        case DIALOG_TAPE_WIDTH_WRONG:
            // keep the dialog display flag when closed by rotation
            if( !((String)returnObject).equals( "ROTATION" )){
                // reset dialog display flag
                isDialogDisplay = false;                
            }
            break;
        }
    }
}
