/*
 * Loads an image file as a bitmap whose height equals a given preview size, keeping its aspect
 * ratio and turning it upright according to its EXIF orientation. loadScaled runs three steps that
 * share instance fields: readRotation sets rotation, computeSize sets the target width and height,
 * and decodeSampled reads all three. The steps must run in that order, and one instance should not
 * serve two loads at once. A missing or undecodable file gives null.
 */
package com.dallavan.superapplocker.applock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageDecoder {
Context context;
	public ImageDecoder(Context context) {
	this.context=context;
	}

	private int targetWidth;
	private int targetHeight;
	float rotation = 0;

	public Bitmap loadScaled(String imageFileName, int maxPreviewSize) {
		rotation = readRotation(imageFileName);
		computeSize(imageFileName, maxPreviewSize);
		return decodeSampled(imageFileName, targetWidth, targetHeight);
	}

	private void computeSize(String fileName, int maxPreviewSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);
		// A 4000x3000 photo with maxPreviewSize 800 gives a ratio of 1.333, so the target is
		// 1066x800.
		float ratio = (float) options.outWidth / (float) options.outHeight;
		targetWidth = (int) ((float) maxPreviewSize * ratio);
		targetHeight = maxPreviewSize;
	}

	private Bitmap decodeSampled(String fileName, int dstWidth, int dstHeight) {
		Bitmap unscaledBitmap = null;

		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			try (FileInputStream in = new FileInputStream(fileName)) {
				BitmapFactory.decodeStream(in, null, options);
			}

			int sampleSize = 1;
			int w = options.outWidth;
			int h = options.outHeight;
			// Halves only while the next halving would still be wider than the target, so when the
			// original is wider than dstWidth the decode stays wider too. For 4000 wide with a
			// target of 1066, this stops at sampleSize 2 and w 2000, giving scales of about 0.533.
			// Originals narrower than the target keep sampleSize 1 and are scaled up.
			while (w / 2 > dstWidth) {
				w /= 2;
				h /= 2;
				sampleSize *= 2;
			}
			float widthScale = (float) dstWidth / (float) w;
			float heightScale = (float) dstHeight / (float) h;

			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inSampleSize = sampleSize;
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			// A fresh stream is needed because the bounds pass above consumed the first one.
			try (FileInputStream in = new FileInputStream(fileName)) {
				unscaledBitmap = BitmapFactory.decodeStream(in, null, options);
			}
			if (unscaledBitmap == null) {
				return null;
			}


			Matrix scaleM = new Matrix();
			scaleM.postScale(widthScale, heightScale);
			scaleM.postRotate(rotation);
			unscaledBitmap = Bitmap.createBitmap(unscaledBitmap, 0, 0,
					unscaledBitmap.getWidth(), unscaledBitmap.getHeight(),
					scaleM, true);
		} catch (FileNotFoundException e) {
			Toast.makeText(context, "xxxxxxxxxxxxxx", Toast.LENGTH_SHORT).show();

			return null;
		} catch (IOException e) {
			// Only closing a stream can fail here.
			e.printStackTrace();
		}
		// Also reached after an IOException, returning whatever was decoded before it, which may
		// still be null.
		return unscaledBitmap;
	}

	private float readRotation(String imageFileName) {
		// Only the three plain rotations map to an angle; mirrored orientations, a missing tag and
		// an unreadable file all give 0.
		float rotation = 0;
		try {
			ExifInterface exif = new ExifInterface(imageFileName);
			int photoOrientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (photoOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
				rotation = 90;
			} else if (photoOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
				rotation = 180;
			} else if (photoOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
				rotation = 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotation;
	}
}
