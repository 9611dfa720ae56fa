package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.epson.ilabel.printer.PrinterInformation;

import java.util.Locale;

/**
 * Class of buy tape activity
 * 
 */
public class BuyTapeActivity extends BaseActivity {
	/** This is Activity finishing? */
	private boolean isDestroySkip;

	/**
	 * The activity is starting for the first time
	 * 
	 * @param savedInstanceState
	 *            If the activity is being re-initialized after previously being
	 *            shut down then this Bundle contains the data it most recently
	 *            supplied in onSaveInstanceState(Bundle). Note: Otherwise it is
	 *            null
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_tape);
		
		// When the app must finish, this activity closes at once without building the page.
		if( m_App.isRequireFinish( )){
			isDestroySkip = true;
			finish( );
			return;
		}
		
		WebView web = (WebView) findViewById(R.id.webview);

		// Preparation
		web.setVerticalScrollbarOverlay(true);
		web.setWebViewClient(new WebViewClient());
		WebSettings ws = web.getSettings();
		ws.setSupportMultipleWindows(true);
		ws.setLoadsImagesAutomatically(true);
		ws.setBuiltInZoomControls(true);
		ws.setSupportZoom(true);
		ws.setLightTouchEnabled(true);
		ws.setJavaScriptEnabled(true);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);

		// An initial scale of 1 percent, together with wide viewport and overview mode, opens the
		// page fully zoomed out.
		web.setInitialScale(1);
		// setDisplayZoomControls only exists from Honeycomb on. It hides the on-screen zoom
		// buttons while pinch zoom stays enabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			web.getSettings().setDisplayZoomControls(false);
		}

		// get printer name
		String strPRN = "";
		// The connected printer's model takes precedence over the "PRINTER" extra.
		PrinterInformation info = m_App.getPrinter();
		if (info != null) {
			strPRN = info.getUsbmdl();
		} else {
			strPRN = getIntent().getStringExtra("PRINTER");
			if (strPRN == null) {
				strPRN = "";
			} else {
				strPRN = Utility.removeEpsonString( strPRN );
			}
		}

		//
		// Create URL. Add parameters.
		// 
		String strHTTP = "https://go.vendor.example/redirect.aspx?";

		// Country Code
		strHTTP += "CN2=" + Locale.getDefault().getCountry();

		// Campign Code
		strHTTP += "&CTC=LwBuyTape";

		// Language Code
		strHTTP += "&LG2=" + Locale.getDefault().getLanguage();

		// Printer Name        
		String printerName;
		// The first matching model wins, so order matters. Names that match none of the models are
		// sent unchanged.
		if (strPRN.length() != 0) {
			printerName = strPRN;
			// LW-1000P
			if (strPRN.contains("LW-1000P")) {
				printerName = "LW-1000P";
			}
			// PictureOK
			else if (strPRN.contains("OK1000P")) {
				printerName = "OK1000P";
			}
			// LW-PX800
			else if (strPRN.contains("LW-PX800")) {
				printerName = "LW-PX800";
			}

			// For the Korean language the printer parameter uses a different prefix.
			if (!Utility.isKoreaLanguage()) {
                strHTTP += "&PRN=LabelWorks_" + printerName;
			} else {
                strHTTP += "&PRN=PRIFIA_" + printerName;                
			}
		} else {
			// not connect device
			printerName = "LW-600P";
            strHTTP += "&PRN=LabelWorks_" + printerName;            
		}

		// OS version
		strHTTP += "&OSV=ARDAPI_1.0." + Integer.toString(Build.VERSION.SDK_INT);

		//
		// Web access
		//
		web.loadUrl(strHTTP);
	}

	
    /**
     * Callback when key event is received<br>
     * <ul>
     * <li>For KEYCODE_BACK pressed when receive, Web-page back</li>
     * </ul>
     * 
     * @param keyCode
     *            Received key code
     * @param event
     *            Event pointer
     */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		boolean isResult = false;
	    WebView web = (WebView) findViewById(R.id.webview);

		// Back walks the page history first. The default back handling runs only when there is no
		// page to go back to.
		if (( keyCode == KeyEvent.KEYCODE_BACK ) && ( web.canGoBack( ) ) ) {
			// back
			web.goBack( );
			isResult = true;
		} else {
			isResult = super.onKeyDown( keyCode, event );
		}
		
		return isResult;
	}
}
