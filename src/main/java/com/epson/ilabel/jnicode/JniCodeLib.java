/*
 * Loads the JniCode native library when the class loads and exposes its single Context-taking
 * string method.
 */
package com.epson.ilabel.jnicode;

import android.content.Context;

public class JniCodeLib {
    static{
        System.loadLibrary("JniCode");
    }
    public static native String stringFromJNI(Context context);

}
