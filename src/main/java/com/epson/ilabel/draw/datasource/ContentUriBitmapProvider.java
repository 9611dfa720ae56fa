/*
 * Supplies a bitmap for a content URI holding either an ordinary image or a PDF. The constructor
 * tries to load the URI as a PDF with the given password. setPdfFlg(true) then makes create() and
 * getSize() use that document, caps the page count and records a size. create() scales either kind
 * so its shorter side is at most a limit. clone() is shallow, so clones share the document and the
 * recorded size but keep their own page.
 */
package com.epson.ilabel.draw.datasource;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ContentUriBitmapProvider extends BitmapProvider implements Cloneable {
    private int mPage; //ページ
    private int mPageSize; //ページ数
    private Size mPdfFirstPageSize; //ページ１の画像サイズ
    private ContentResolver mContentResolver;
    private Uri mUri;
    private PDDocument document; //PDF画像にそのドキュメント構造データ
    private String password; //パスワード

    private final float PDF_RENDER_DPI = 360.0f;
    /**
     * Upper bound on the reported page count: a 150-page document reports 99.
     */
    private final int PDF_CREATE_PAGE_MAX = 99;

    public ContentUriBitmapProvider(final ContentResolver contentResolver,Uri uri,String password) {
        mContentResolver = contentResolver;
        mUri = uri;
        mPage = 0;
        mPdfFlg = false;
        mPageSize = 1;
        mPdfFirstPageSize = new Size();

        InputStream is = null;
        try {
            is = mContentResolver.openInputStream(mUri);
            // Any IOException is swallowed and leaves document null. The stream is closed in
            // finally either way.
            document = PDDocument.load(is, password);
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Loads with an empty password. A successful load means no password is needed, returns false
     * and closes the document at once. Any IOException from opening or parsing leaves the result
     * true.
     */
    public static boolean HasPassword(ContentResolver contentResolver,Uri uri) {

        PDDocument doc;
        boolean ret = true;

        InputStream is = null;
        try {
            is = contentResolver.openInputStream(uri);
            doc = PDDocument.load(is, "");
            if (doc != null) {
                ret = false;
                doc.close();
            }
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return ret;
    }

    /**
     * Clamped only from above, to mPageSize - 1. mPageSize is 1 until setPdfFlg(true) counts the
     * pages.
     */
    public void setPage(int pageNum){
        //PDF画像のページ最大ページ数を設定
        final int maxPage = mPageSize - 1;
        // With 5 pages maxPage is 4, so setPage(7) stores 4.
        if(pageNum > maxPage)pageNum = maxPage;
        mPage = pageNum;
    }

    @Override
    public Bitmap create() {
        Bitmap bitmap = null;

        try {
            if(mPdfFlg){
                // Clones share this document, so locking on it keeps renders through different
                // clones from overlapping.
                synchronized (document) {
                    try {
                        //PDF画像を360dpiでビットマップ生成
                        bitmap = new FixPDFRenderer(document).renderImageWithDPI(mPage, PDF_RENDER_DPI);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                bitmap = MediaStore.Images.Media.getBitmap(mContentResolver, mUri);
            }

            // If no bitmap was produced, getWidth throws and the catch below returns null.
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            // The limit bounds the shorter side. One specific Build.MODEL value lowers it to 200.
            float limit = 360;
            if(TextUtils.equals(Build.MODEL, "KYV35")) {
                limit = 200;
            }

            // Example: 1000 x 2000 with limit 360 gives a rate of about 2.78 and a result of about
            // 360 x 720. A 300 x 2000 image is returned unscaled.
            if (width < height) {
                if (width > limit) {
                    float rate = width / limit;
                    bitmap = Bitmap.createScaledBitmap(
                            bitmap, (int) (width / rate), (int) (height / rate), true);
                    System.gc();
                }
            } else {
                if (height > limit) {
                    float rate = height / limit;
                    bitmap = Bitmap.createScaledBitmap(
                            bitmap, (int) (width / rate), (int) (height / rate), true);
                    System.gc();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    public Size getSize() {

        if (mContentResolver == null || mUri == null) {
            return null;
        }

        // Returns the shared object recorded by setPdfFlg(true), not a copy, so a caller's change
        // to it shows in every clone.
        if (mPdfFlg){
            return mPdfFirstPageSize;
        }

        Size size = new Size();

        try {
            ParcelFileDescriptor parcelFileDescriptor = mContentResolver.openFileDescriptor(mUri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Only the header is read, and both values are -1 if the content cannot be decoded. A
            // FileNotFoundException leaves both at 0.
            BitmapFactory.decodeFileDescriptor(fileDescriptor, new Rect(), options);
            size.width = options.outWidth;
            size.height = options.outHeight;

            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return size;
    }

    @Override
    protected boolean isEqualToBitmapProvider(BitmapProvider other) {
        boolean isEqualTo = false;
        if (other instanceof ContentUriBitmapProvider) {
            ContentUriBitmapProvider compareTo = (ContentUriBitmapProvider) other;
            // Null URIs compare as the text "null", so two providers without a URI are equal.
            // Page, PDF flag and password are not compared.
            String uri = "null";
            if (mUri != null) {
                uri = mUri.toString();
            }
            String compareToUri = "null";
            if (compareTo.mUri != null) {
                compareToUri = compareTo.mUri.toString();
            }

            isEqualTo = TextUtils.equals(compareToUri, uri);
        }
        return isEqualTo;
    }

    public Uri getContentUri() {
        return mUri;
    }

    public int getPdfPageCount() {
        return mPageSize;
    }

    public boolean getPdfFlg() {
        return mPdfFlg;
    }

    public void setPdfFlg(boolean pdfFlg) {
        mPdfFlg = pdfFlg;

        // Turning the flag off keeps the earlier page count and size.
        if (mPdfFlg && document != null){
            try {
                //PDF画像を360dpiで作成
                Bitmap bitmap = new FixPDFRenderer(document).renderImageWithDPI(mPage, PDF_RENDER_DPI);
                //PDFページ数を設定,最大は PDF_CREATE_PAGE_MAX 値
                mPageSize = document.getNumberOfPages();
                if (mPageSize > PDF_CREATE_PAGE_MAX) {
                    mPageSize = PDF_CREATE_PAGE_MAX;
                }
                //高さを360としてbitmapの縦横比から幅を計算してサイズ設定
                int width = bitmap.getWidth() * (int) PDF_RENDER_DPI / bitmap.getHeight();
                // The page is rendered only for its aspect ratio. For example, a 2550 x 3300
                // render gives width 2550 * 360 / 3300 = 278 in integer math, with height 360.
                mPdfFirstPageSize.width = width;
                mPdfFirstPageSize.height = (int)PDF_RENDER_DPI;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public ContentUriBitmapProvider clone(){
        try{
            // Object.clone copies fields by reference, so the document, resolver, URI and size
            // object are shared. The class implements Cloneable, so the catch is not expected to
            // run.
            return (ContentUriBitmapProvider)super.clone();
        }catch(CloneNotSupportedException e){
            throw new InternalError(e.toString());
        }
    }

    //PDFライブラリを使用して画像のCropBox情報を取得
    public Size PDFCropbox(){
        Size crop = new Size();
        crop.width = 0;
        crop.height = 0;

        PDPage page = document.getPage(mPage);
        PDRectangle rectangle = page.getCropBox();
        crop.width  = (int)rectangle.getWidth();
        crop.height = (int)rectangle.getHeight();

        return crop;
    }

    //PDFライブラリを使用して画像の回転角を取得
    public int getRotation(){
        PDPage page = document.getPage(mPage);
        return page.getRotation();
    }

    //cropboxの値と回転角より画像のサイズを設定
    public Size getPDFSize(){
        int rotation;
        Size crop;
        crop = PDFCropbox();
        rotation = getRotation();
        // At 90 or 270 degrees the sides swap, e.g. a 612 x 792 crop box becomes 792 wide and 612
        // tall. Other angles keep the crop box as is.
        if ( rotation==90 || rotation==270 ) {
            int pdfWidth  = crop.width;
            int pdfHeight = crop.height;
            crop.height = pdfWidth;
            crop.width  = pdfHeight;
        }
        return crop;
    }
}
