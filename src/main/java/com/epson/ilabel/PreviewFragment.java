package com.epson.ilabel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.epson.ilabel.common.PrintFragment;
import com.epson.ilabel.common.TapeInfo;
import com.epson.ilabel.common.status.PrinterStatusReceiver;
import com.epson.ilabel.draw.renderer.TapeRenderer;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Full-screen preview of a label. The active page of the tape info is shown in a
 * ScalablePreviewView, black on a white tape, where it can be moved and pinched; the print button
 * prints the label, enabled from the initial state and then from printer status broadcasts. The
 * left header button closes the screen.
 */
public class PreviewFragment extends FragmentBase implements
        PrintFragment.PrintEventListener, PrinterStatusReceiver.UpdateStatusListener {

    private static final String PrinterInformationKey = "PrinterInformationKey";
    private static final String TapeInfoKey = "TapeInfoKey";
    private static final String RendererDirectionKey = "RendererDirectionKey";
    private static final String IsInitialPrintEnabledKey = "IsInitialPrintEnabledKey";

    private ScalablePreviewView mPreviewView;
    private Button mPrintButton;

    /**
     * プリンタステータス受信ブロードキャスタ
     */
    private PrinterStatusReceiver mPrinterStatusReceiver;

    /**
     * 印刷実行中フラグ
     */
    private boolean mSuppressesPrint;

    public PreviewFragment() {
        setContentResourceId(R.layout.fragment_preview);
        setHeaderLeftButtonType(HeaderButtonType.Done);
        setHeaderRightButtonType(HeaderButtonType.None);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The renderer must be set before the view is measured.
        mPreviewView = view.findViewById(R.id.view_preview);
        mPreviewView.setColor(Color.BLACK);
        mPreviewView.setTapeColor(Color.WHITE);
        mPreviewView.setTapeRenderer(createPreviewRenderer());

        mPrintButton = view.findViewById(R.id.button_print);
        mPrintButton.setText(R.string.Print);
        mPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performPrint();
            }
        });
        // Later status updates override the initial state.
        mPrintButton.setEnabled(isInitialPrintEnabled());

        mPrinterStatusReceiver = new PrinterStatusReceiver(getParentFragmentManager(), getTag());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPrinterStatusReceiver.register(getActivity());
    }

    @Override
    public void onPause() {
        mPrinterStatusReceiver.unregister(getActivity());
        super.onPause();
    }

    /**
     * A copy of the active page's renderer, so that preparing it for this view leaves the
     * caller's renderer as it was. A direction set with setRendererDirection is applied to it.
     */
    private TapeRenderer createPreviewRenderer() {
        TapeInfo tapeInfo = getTapeInfo();
        List<TapeRenderer> renderers = tapeInfo.getRendererList();
        int index = tapeInfo.getActiveIndex();
        if (index < 0 || index >= renderers.size()) {
            index = 0;
        }
        TapeRenderer renderer = renderers.get(index);
        try {
            renderer = (TapeRenderer) renderer.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        if (getArguments().containsKey(RendererDirectionKey)) {
            boolean isPortrait = getArguments().getBoolean(RendererDirectionKey);
            if (renderer.isLandscape() == isPortrait) {
                renderer.setLandscape(!isPortrait);
                renderer.prepare();
            }
        }
        return renderer;
    }

    private void performPrint() {
        // Blocks double taps. The flag is cleared 500 ms after the request, or when printing
        // completes.
        if (mSuppressesPrint) return;
        mSuppressesPrint = true;
        PrintFragment.performPrint(getParentFragmentManager(), getTapeInfo(), getPrinterInformation(), getTag());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSuppressesPrint = false;
            }
        }, 500);
    }

    /**
     * Checked means portrait, as the editor's direction button.
     */
    public void setRendererDirection(boolean isPortrait) {
        getArguments().putBoolean(RendererDirectionKey, isPortrait);
    }

    public void setPrinterInformation(Map<String, String> printerInformation) {
        // A map that is not Serializable is dropped, and printing then does nothing.
        if (printerInformation instanceof Serializable) {
            getArguments().putSerializable(PrinterInformationKey, (Serializable) printerInformation);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> getPrinterInformation() {
        return (Map<String, String>) getArguments().getSerializable(PrinterInformationKey);
    }

    public void setTapeInfo(TapeInfo tapeInfo) {
        getArguments().putSerializable(TapeInfoKey, tapeInfo);
    }

    private TapeInfo getTapeInfo() {
        return (TapeInfo) getArguments().getSerializable(TapeInfoKey);
    }

    public void setInitialPrintEnabled(boolean initialPrintEnabled) {
        getArguments().putBoolean(IsInitialPrintEnabledKey, initialPrintEnabled);
    }

    private boolean isInitialPrintEnabled() {
        return getArguments().getBoolean(IsInitialPrintEnabledKey);
    }

    @Override
    protected String[] getSerializeTargetKeys() {
        return new String[] {
                TapeInfoKey
        };
    }

    //----------------------------------------------------------------------------------------------
    // PrintFragment.PrintEventListener
    //----------------------------------------------------------------------------------------------
    @Override
    public void onPrintComplete(PrintFragment printFragment) {
        mSuppressesPrint = false;
    }

    @Override
    public void onChangePrintingStatus(PrintFragment printFragment, int status, int taskCount) {
    }

    //----------------------------------------------------------------------------------------------
    // PrinterStatusReceiver.UpdateStatusListener
    //----------------------------------------------------------------------------------------------
    @Override
    public void onUpdateStatus(Map<String, String> printerInformation, Map<String, Integer> printerStatus) {
        // Needs printer information; device error -16 is the only one that disables printing.
        int errorCode = (printerStatus != null) ? MainActivity.sharedLWPrint().getDeviceErrorFromStatus(printerStatus) : 0;
        mPrintButton.setEnabled((printerInformation != null && printerInformation.size() > 0) && (errorCode != -16));
    }
}
