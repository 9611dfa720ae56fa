/*
 * Typed getters and setters for print options, kept in one SharedPreferences store that defaults
 * to the app's default preferences. Writes use commit, so each setter's edit reaches disk before
 * it returns. Unset values default to tape cut and half cut on, width 18, one copy, density 0,
 * Normal margin and High speed.
 */
package com.epson.ilabel.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class PrintSettingsManager {

    public enum Margin { Normal, Minimum }

    public enum PrintSpeed { High, Low }

    private static final String PrintDensityKey = "PrintSetting_PrintDensityKey";
    private static final String PrintSpeedKey = "PrintSetting_PrintSpeedKey";
    private static final String TapeCutKey = "PrintSetting_TapeCutKey";
    private static final String HalfCutKey = "PrintSetting_HalfCutKey";
    private static final String MarginKey = "PrintSetting_MarginKey";
    private static final String TapeBreadthKey = "PrintSetting_TapeBreadthKey";
    private static final String NumberOfCopiesKey = "PringSetting_NumberOfCopiesKey";

    private SharedPreferences mPreferences;

    public PrintSettingsManager(Context context) {
        this(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Takes any SharedPreferences, so a separate store can be used in place of the default one.
     */
    public PrintSettingsManager(SharedPreferences preferences) {
        this.mPreferences = preferences;
    }

    public void setTapeCut(boolean tapeCut) {
        writeBoolean(TapeCutKey, tapeCut);
    }

    public boolean getTapeCut() {
        return readBoolean(TapeCutKey, true);
    }

    public void setHalfCut(boolean halfCut) {
        writeBoolean(HalfCutKey, halfCut);
    }

    public boolean getHalfCut() {
        return readBoolean(HalfCutKey, true);
    }

    public void setTapeBreadth(int breadth) {
        writeInt(TapeBreadthKey, breadth);
    }

    public int getTapeBreadth() {
        return readInt(TapeBreadthKey, 18);
    }

    /**
     * Enums are stored by ordinal. Reordering the Margin or PrintSpeed constants changes what
     * saved values mean, and a stored number outside the range makes the getter throw
     * ArrayIndexOutOfBoundsException.
     */
    public void setMargin(Margin margin) {
        writeInt(MarginKey, margin.ordinal());
    }

    public Margin getMargin() {
        return Margin.values()[readInt(MarginKey)];
    }

    public void setPrintSpeed(PrintSpeed speed) {
        writeInt(PrintSpeedKey, speed.ordinal());
    }

    public PrintSpeed getPrintSpeed() {
        return PrintSpeed.values()[readInt(PrintSpeedKey, PrintSpeed.High.ordinal())];
    }
    public void setNumberOfCopies(int n) {
        writeInt(NumberOfCopiesKey, n);
    }

    public int getNumberOfCopies() {
        return readInt(NumberOfCopiesKey, 1);
    }

    public void setPrintDensity(int density) {
        writeInt(PrintDensityKey, density);
    }

    public int getPrintDensity() {
        return readInt(PrintDensityKey);
    }

    /**
     * commit blocks until written; its success flag is ignored here and in writeInt.
     */
    private void writeBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    private void writeInt(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    private boolean readBoolean(String key) {
        return readBoolean(key, false);
    }

    private boolean readBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    private int readInt(String key) {
        return readInt(key, 0);
    }

    private int readInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }
}
