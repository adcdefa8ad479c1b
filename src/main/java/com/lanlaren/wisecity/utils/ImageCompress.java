package com.lanlaren.wisecity.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * Shrinks pictures before upload: the result is a JPEG in the app's cache folder "upload",
 * whose path is returned (null when the picture cannot be read or written). Each call writes a
 * new file, so several pictures picked in a row keep their own files.
 */
public class ImageCompress {

	private static final String TAG = "ImageCompress";

	/** Longest side of an uploaded photo, in pixels. */
	private static final int MAX_PHOTO_SIDE = 1280;

	/** Longest side of an uploaded avatar or logo, in pixels. */
	private static final int MAX_AVATAR_SIDE = 640;

	private static final int JPEG_QUALITY = 80;

	private static final String UPLOAD_DIR = "upload";

	private static int fileCounter = 0;

	/**
	 * Decodes the picture file at srcPath scaled down to at most MAX_PHOTO_SIDE, turned upright
	 * from its EXIF orientation, and saves it as JPEG.
	 */
	public static String compress(Context context, String srcPath) {
		if (srcPath == null || !new File(srcPath).isFile()) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, MAX_PHOTO_SIDE);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(srcPath, options);
		} catch (OutOfMemoryError e) {
			GLog.e(TAG, e);
			return null;
		}
		if (bitmap == null) {
			return null;
		}
		Bitmap upright = rotate(bitmap, exifDegrees(srcPath));
		Bitmap scaled = scaleDown(upright, MAX_PHOTO_SIDE);
		String result = save(context, scaled);
		if (scaled != upright) {
			scaled.recycle();
		}
		if (upright != bitmap) {
			upright.recycle();
		}
		bitmap.recycle();
		return result;
	}

	/**
	 * Saves a cropped avatar or logo, scaled down to at most MAX_AVATAR_SIDE, as JPEG. The
	 * given bitmap is left as it is.
	 */
	public static String compressCircleBitmap(Context context, Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}
		Bitmap scaled = scaleDown(bitmap, MAX_AVATAR_SIDE);
		String result = save(context, scaled);
		if (scaled != bitmap) {
			scaled.recycle();
		}
		return result;
	}

	/** Largest power of two that keeps the longer side at or above maxSide. */
	private static int sampleSize(int width, int height, int maxSide) {
		int sample = 1;
		int longer = Math.max(width, height);
		while (longer / (sample * 2) >= maxSide) {
			sample *= 2;
		}
		return sample;
	}

	private static Bitmap scaleDown(Bitmap bitmap, int maxSide) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int longer = Math.max(width, height);
		if (longer <= maxSide) {
			return bitmap;
		}
		float ratio = (float) maxSide / longer;
		int w = Math.max(1, Math.round(width * ratio));
		int h = Math.max(1, Math.round(height * ratio));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	private static int exifDegrees(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	private static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	private static String save(Context context, Bitmap bitmap) {
		File dir = new File(context.getCacheDir(), UPLOAD_DIR);
		dir.mkdirs();
		File file = new File(dir, nextFileName());
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
				return null;
			}
			out.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			GLog.e(TAG, e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}

	private static synchronized String nextFileName() {
		fileCounter++;
		return "img_" + System.currentTimeMillis() + "_" + fileCounter + ".jpg";
	}
}
