/*
 * Holds one picture placed on a tape label, keeping both the raw bytes it was given and a decoded
 * Bitmap. setImageData decodes the bytes with BitmapFactory, or through the native TIFF decoder
 * when that fails. getImageData re-encodes the current Bitmap as PNG, while getContentData returns
 * the original bytes. The binarization mode is stored as an int (an ordinal of
 * PhotoSelectActivity.ButtonType) and mapped to and from the "LWBinarizationMode…" strings. clone
 * builds a deep copy.
 */
package com.epson.ilabel.tape;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.epson.ilabel.PhotoSelectActivity;
import com.tiffdecoder.TiffDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageItem extends TapeItem {
	public final static int IMAGE_SETTING_FROM_CATEGORY = 1;
	public final static int IMAGE_SETTING_FROM_PHOTO = 2;

	private byte[] imageData = null;
	private String binarizationMode = null;
	private Bitmap image;
	private int settingFrom;
	private int threshold;
	/**
	 * Ordinal of PhotoSelectActivity.ButtonType; getBinarizationModeForString derives its string
	 * from this value.
	 */
	private int type;
	/**
	 * Nullable, and clone passes null through unchanged.
	 */
	private Integer contactMode = null;
	public ImageItem() {
		this.itemID = "CTID-2";
	}

	public void setImageData(byte[] data) {
		imageData = data;
		// The raw bytes are kept even when neither decoder succeeds, and null data leaves the
		// current image untouched.
		if (data != null) {
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bmp != null) {
				this.image = bmp;
			} else {
				// Not decodable by BitmapFactory: fall back to the native TIFF decoder via a temp file
				File tempFile = null;
				// Set only after nativeTiffOpen returns, so the finally block calls
				// nativeTiffClose only for a file that was opened.
				boolean tiffOpened = false;
				try {
					tempFile = File.createTempFile("temptiff", ".tiff");
					FileOutputStream fos = new FileOutputStream(tempFile);
					try {
						fos.write(data);
					} finally {
						// Closed before the native open so that all bytes are written to the file
						// the decoder reads.
						fos.close();
					}
					TiffDecoder.nativeTiffOpen(tempFile.getPath());
					tiffOpened = true;
					int[] pixels = TiffDecoder.nativeTiffGetBytes();
					// The pixel array is taken as ARGB ints with the decoder's width and height,
					// so its length must equal width*height.
					this.image = Bitmap.createBitmap(pixels,
							TiffDecoder.nativeTiffGetWidth(),
							TiffDecoder.nativeTiffGetHeight(),
							Bitmap.Config.ARGB_8888);
				} catch (FileNotFoundException e) {
					// If writing the temp file fails, image keeps its previous value.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (tiffOpened) {
						TiffDecoder.nativeTiffClose();
					}
					if (tempFile != null) {
						tempFile.delete();
					}
				}
			}
		}
	}

	/**
	 * Returns null when there is no Bitmap. The PNG is lossless, so the quality of 100 has no
	 * effect.
	 */
	public byte[] getImageData() {
		byte[] data = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if (image != null) {
			image.compress(Bitmap.CompressFormat.PNG, 100, stream);
			data = stream.toByteArray();
		}
		return data;
	}

	@Override
	public Object getContentData() {
		return imageData;
	}

	public void setBinarizationModeForString(String mode) {
		// An unrecognised string leaves type unchanged but is still stored as binarizationMode.
		if ("LWBinarizationModeThreshold"
				.equals(mode)) {
			type = PhotoSelectActivity.ButtonType.ThresholdType.ordinal();
		} else if ("LWBinarizationModeDither"
				.equals(mode)) {
			type = PhotoSelectActivity.ButtonType.MarginType.ordinal();
		} else if ("LWBinarizationModeHalftone"
				.equals(mode)) {
			type = PhotoSelectActivity.ButtonType.ScreenType.ordinal();
		}

		this.binarizationMode = mode;
	}

	public String getBinarizationModeForString() {

		// type wins over the stored string; if type matches none of the three ordinals, the last
		// stored string (possibly null) is returned.
		if(type == PhotoSelectActivity.ButtonType.ThresholdType.ordinal()){
			binarizationMode = "LWBinarizationModeThreshold";
		}else if (type == PhotoSelectActivity.ButtonType.MarginType.ordinal()){
			binarizationMode = "LWBinarizationModeDither";
		}else if(type == PhotoSelectActivity.ButtonType.ScreenType.ordinal()){
			binarizationMode = "LWBinarizationModeHalftone";
		}

		return binarizationMode;
	}

	public void setBinarizationMode(int mode) {
		// Sets type, the value getBinarizationModeForString reads.
		this.type = mode;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public int getSettingFrom() {
		return settingFrom;
	}

	public void setSettingFrom(int settingFrom) {
		this.settingFrom = settingFrom;
	}

	@Override
	public ImageItem clone() {
		ImageItem newItem = new ImageItem();
		newItem.setAlign(align);
		newItem.setBorderType(borderType);
		newItem.setItemID(itemID);
		newItem.setLineStyle(lineStyle);
		newItem.setLineThickness(lineThickness);
		newItem.setPosition(new RectF(position.left, position.top,
				position.right, position.bottom));
		if(framePosition != null)
		    newItem.setFramePosition(new RectF(framePosition));
		newItem.setRatio(ratio);
		newItem.setReverse(isReverse);

		// setImageData decodes the bytes again; the Bitmap copy below then replaces that result,
		// so the clone shows the source's current image.
		if (imageData != null)
			newItem.setImageData(imageData.clone());
		if (binarizationMode != null)
			newItem.setBinarizationModeForString(binarizationMode);
		if (image != null)
			newItem.setImage(image.copy(image.getConfig(), true));
		newItem.setSettingFrom(settingFrom);
		// Runs after setBinarizationModeForString, so the clone ends with the source's type even
		// if that differs from the type the string maps to.
		newItem.setType(type);
		newItem.setThreshold(threshold);
		newItem.setContactType(contactMode);
		return newItem;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setContactType(Integer contactMode) {
		this.contactMode = contactMode;
	}

	public Integer getContactType() {
		return contactMode;
	}

}
