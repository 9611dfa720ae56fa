/*
 * Remembers a user-chosen document tree as the save destination. changeSaveFolder takes
 * persistable read and write permission for the URI so access survives a restart, then stores its
 * string in the private "save_url" preferences. The loaders turn that string back into a Uri and a
 * tree DocumentFile, used for listing names and checking writability. An empty stored string means
 * no destination.
 */
package com.epson.ilabel.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;

public class SaveUriRepository {

    public static final String KEY_DESTINATION_URI = "destination_uri";

    public static void changeSaveFolder(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        contentResolver.takePersistableUriPermission(uri, takeFlags);

        SaveUriRepository saveUriRepository = new SaveUriRepository();
        saveUriRepository.saveDestinationUri(context, uri);
    }

    /**
     * A null uri is stored as "", which loadDestinationUri reads back as null; apply updates
     * memory at once and writes to disk in the background.
     */
    public void saveDestinationUri(Context context, Uri uri) {
        String s;
        if (uri == null) {
            s = "";
        } else {
            s = uri.toString();
        }
        SharedPreferences sp = getPreferences(context);
        sp.edit().putString(KEY_DESTINATION_URI, s).apply();
    }

    public static String loadDestinationUriString(Context context) {
        SharedPreferences sp = getPreferences(context);
        String s = sp.getString(KEY_DESTINATION_URI, "");
        return s;
    }

    public static DocumentFile getDestinationDocument(Context context) {
        Uri uri = loadDestinationUri(context);
        if (uri == null) {
            return null;
        }

        DocumentFile doc = DocumentFile.fromTreeUri(context, uri);
        return doc;
    }

    public static Uri loadDestinationUri(Context context) {
        String s = loadDestinationUriString(context);
        if (s.isEmpty()) {
            return null;
        }

        Uri uri = Uri.parse(s);
        return uri;
    }

    /**
     * Returns an empty list when no destination is set; children whose getName returns null are
     * left out, so the list can be shorter than the folder's entries.
     */
    public ArrayList<String> getFileNameList(Context context) {
        DocumentFile destinationDocument = getDestinationDocument(context);
        if (destinationDocument == null) {
            return new ArrayList<>();
        }

        DocumentFile[] files = destinationDocument.listFiles();
        ArrayList<String> fileNameList = new ArrayList<>(files.length);

        for (DocumentFile df : files) {
            String filename = df.getName();
            if (filename != null) {
                fileNameList.add(filename);
            }
        }
        return fileNameList;
    }

    private static SharedPreferences getPreferences(Context context) {
        String prefName = "save_url";
        int mode = Context.MODE_PRIVATE;
        SharedPreferences sp = context.getSharedPreferences(prefName, mode);
        return sp;
    }

    /**
     * False when no destination is stored, otherwise whatever canWrite reports for the tree
     * document.
     */
    public static boolean checkSaveDestination(Context context) {

        DocumentFile doc = getDestinationDocument(context);
        if (doc == null) {
            return false;
        }
        return doc.canWrite();
    }
}
