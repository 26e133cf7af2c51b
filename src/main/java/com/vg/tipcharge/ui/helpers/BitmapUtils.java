/*
 * Decodes image files and Base64 strings into Bitmaps at a reduced size, and encodes image files
 * as Base64 JPEG no wider than 800 pixels. Each path first reads only the image bounds, picks a
 * power-of-two inSampleSize from them, and then decodes again with that sample size. I/O failures
 * and malformed Base64 give null.
 */
package com.vg.tipcharge.ui.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class BitmapUtils {
	
	/**
	 * Picks the power of two closest to longerSide/200 on a log scale. For 1000x600, 200/1000 is
	 * 0.2, log base 0.5 of that is about 2.32, which rounds to 2, giving 4 and a decode of
	 * 250x150. Because of the rounding, the result can stay above 200.
	 */
	private static int calculateSampleSize(BitmapFactory.Options options) {
		final int IMAGE_MAX_SIZE = 200;
		
		int width = options.outWidth;
		int height = options.outHeight;
		if (height > IMAGE_MAX_SIZE || width > IMAGE_MAX_SIZE) {
			double longerSide = Math.max(height, width);
			double x = Math.log(IMAGE_MAX_SIZE / longerSide) / Math.log(0.5);
			int roundX = (int) Math.round(x);
			return (int) Math.pow(2.0d, roundX);
		} else {
			return 1;
		}
	}
	
	public static Bitmap decodeFile(File file) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The bounds-only pass fills outWidth and outHeight without allocating pixels. The
			// stream is then reopened because this pass has consumed it.
			options.inJustDecodeBounds = true;
			FileInputStream inputStream = new FileInputStream(file);
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();

			int scale = calculateSampleSize(options);
			
			BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
			sampleOptions.inSampleSize = scale;
			inputStream = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, sampleOptions);
			inputStream.close();
			return bitmap;
		} catch (IOException e) {
		}
		return null;
	}
	
	/**
	 * Invalid Base64 throws IllegalArgumentException, which is caught, so the method returns null.
	 */
	public static Bitmap decodeBase64(String encodedString) {
		try {
			byte[] data = Base64.decode(encodedString, Base64.DEFAULT);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeByteArray(data, 0, data.length, options);

			int scale = calculateSampleSize(options);
			
			BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
			sampleOptions.inSampleSize = scale;
			
			return BitmapFactory.decodeByteArray(data, 0, data.length, sampleOptions);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	static final int MAX_IMAGE_WIDTH = 800;
	
	/**
	 * Only the width is used here. For a width of 3000, 800/3000 gives a log base 0.5 of about
	 * 1.91, which rounds to 2, so scale starts at 4.
	 */
	public static String encodeFileToBase64(File file) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream inputStream = new FileInputStream(file);
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
			
			int width = options.outWidth;
			int scale = 1;
			if (width > MAX_IMAGE_WIDTH) {
				double x = Math.log((double) MAX_IMAGE_WIDTH / (double) width) / Math.log(0.5);
				int roundX = (int) Math.round(x);
				scale = (int) Math.pow(2.0d, roundX);
			}
			--scale;
			
			BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
			sampleOptions.inSampleSize = scale;
			inputStream = new FileInputStream(file);
			
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, sampleOptions);
			inputStream.close();
			
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			// Any decoded width still above 800 is scaled to exactly 800 with the aspect kept; for
			// example 1000x750 becomes 800x600.
			if (bitmapWidth > MAX_IMAGE_WIDTH) {
				bitmap = Bitmap.createScaledBitmap(bitmap, MAX_IMAGE_WIDTH,
						(int) (bitmapHeight * (float) MAX_IMAGE_WIDTH / bitmapWidth), true);
			}
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Encoded at JPEG quality 100, then the bitmap is recycled once its bytes are in the
			// Base64 string.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			String result = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
			bitmap.recycle();
			
			return result;
		} catch (IOException ex) {
			/* fallthrough */
		}
		return null;
	}
}
