/*
 * Loads images off the main thread and hands them to an ImageView. Each loadDrawable call creates
 * a Handler on the calling thread and submits a download task to a shared static pool. The task
 * posts the resulting Drawable back, so ImageCallback.imageLoaded runs on the caller's thread.
 * loadImageFromUrl keeps a disk cache keyed by the MD5 of the URL; it downloads to a per-thread
 * temp file and renames it into place.
 */
package com.lanlaren.wisecity.net.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.lanlaren.wisecity.utils.CommonUtil;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * 说明:异步下载图片
 * 
 */
public class AsyncImageLoader {
	/**
	 * The queue is unbounded, so the executor never grows past its five core threads, and extra
	 * tasks wait here.
	 */
	private static final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
			5, 30, 2 * 60, TimeUnit.SECONDS, queue);

	private static final String catchPath = FilePathUtil.getFullPath(
			"image/cache/", 5371165, true);

	/**
	 * Always returns null; the image arrives through the callback. The placeholder, if given, is
	 * delivered first, then the downloaded image, or the placeholder again if the download fails.
	 * Must be called on a thread with a Looper, because the Handler binds to it.
	 */
	public Drawable loadDrawable(final String url, final ImageView view,
			final ImageCallback callback, Drawable placeholderImage) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				callback.imageLoaded(view, (Drawable) message.obj);
			}
		};

		// 显示占位图
		if (placeholderImage != null) {
			Message message = handler.obtainMessage(0, placeholderImage);
			handler.sendMessage(message);
		}
		final Drawable placeholder = placeholderImage;

		executor.execute(new Runnable() {
			public void run() {
				Drawable drawable = loadImageFromUrl(url);
				Message message = handler.obtainMessage(0,
						drawable == null ? placeholder : drawable);
				handler.sendMessage(message);
			}
		});
		return null;
	}

	/**
	 * Same flow without a placeholder, so a failed load delivers null, which ImageCallback
	 * ignores.
	 */
	public Drawable loadDrawable(final String url, final ImageView imageView,
			final ImageCallback callback) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				callback.imageLoaded(imageView, (Drawable) message.obj);
			}
		};

		executor.execute(new Runnable() {
			public void run() {
				Drawable drawable = loadImageFromUrl(url);
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		});
		return null;
	}

	/**
	 * 加载地址，如果本地已有，就使用本地的，尝试在本地加载；
	 */
	protected static Drawable loadImageFromUrl(String imageUrl) {
		Drawable drawable = null;
		if (imageUrl == null || imageUrl.length() == 0) {
			return drawable;
		}

		// Using the hashed URL as the file name keeps it filesystem-safe and makes repeat requests
		// hit the same cache entry.
		String fileName = CommonUtil.md5String(imageUrl);

		File path = new File(catchPath);
		if (!path.exists()) {
			path.mkdirs();
		}

		File file = new File(catchPath, fileName);
		if (file.exists() || file.isDirectory()) {
			drawable = Drawable.createFromPath(file.toString());
		} else {
			FileOutputStream fos = null;
			InputStream is = null;
			// The thread id in the temp name stops two workers fetching the same URL from writing
			// one file. Only a finished download is renamed to the cache name, so a partial file
			// is never read as a cache hit.
			File tmp = new File(catchPath, fileName + "."
					+ Thread.currentThread().getId() + ".tmp");
			try {
				fos = new FileOutputStream(tmp);
				is = new URL(imageUrl).openStream();
				byte[] b = new byte[1024];
				int len;
				while ((len = is.read(b)) != -1) {
					fos.write(b, 0, len);
				}
				fos.close();
				is.close();
				// If the rename fails, the temp copy is dropped; createFromPath then reads
				// whatever cache file exists, or yields null.
				if (!tmp.renameTo(file)) {
					tmp.delete();
				}
				drawable = Drawable.createFromPath(file.toString());
			} catch (IOException e) {
				tmp.delete();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
				}
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
				}
			}
		}
		return drawable;
	};

}
