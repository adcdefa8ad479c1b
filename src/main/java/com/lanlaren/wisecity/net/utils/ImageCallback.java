/*
 * Puts a loaded Drawable into an ImageView, first reshaping its bitmap according to the
 * ImageCallbackType chosen at construction.
 */
package com.lanlaren.wisecity.net.utils;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.lanlaren.wisecity.utils.SystemUtil;

/**
 * 回调
 */
public class ImageCallback {
	public enum ImageCallbackType {
		ImageCallbackType_None, // 不做改变
		ImageCallbackType_ToCircle, // 圆角化
		ImageCallbackType_ToSquareCorner_WithBorder, // 正方形,带边
		ImageCallbackType_ToSquareCorner_NoBorder, // 正方形,不带边
	}

	private ImageCallbackType type;

	/**
	 * The default type leaves the image unchanged.
	 */
	public ImageCallback() {
		type = ImageCallbackType.ImageCallbackType_None;
	}

	public ImageCallback(ImageCallbackType mType) {
		type = mType;
	}

	public void imageLoaded(ImageView imageView, Drawable image) {
		// A null image is ignored, so the view keeps what it showed, such as a placeholder
		// delivered by an earlier message.
		if (image != null) {
			switch (type) {
			case ImageCallbackType_ToCircle:
				// The reshaping types need a BitmapDrawable; any other Drawable subclass makes
				// this cast throw.
				BitmapDrawable bd = (BitmapDrawable) image;
				imageView.setImageBitmap(SystemUtil.toCircleFromRec(bd
						.getBitmap()));
				break;
			case ImageCallbackType_ToSquareCorner_WithBorder:
				BitmapDrawable bd2 = (BitmapDrawable) image;
				imageView.setImageBitmap(SystemUtil.toSquareCornerFromRec(bd2
						.getBitmap(), true));
				break;
			case ImageCallbackType_ToSquareCorner_NoBorder:
				BitmapDrawable bd3 = (BitmapDrawable) image;
				imageView.setImageBitmap(SystemUtil.toSquareCornerFromRec(bd3
						.getBitmap(), false));
				break;
			default:
				imageView.setImageDrawable(image);
				break;
			}
		}
	}
}
