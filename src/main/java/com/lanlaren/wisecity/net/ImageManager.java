/*
 * Loads bitmaps for image URLs and Android resources through three tiers: two in-memory
 * soft-reference caches split by byte size, a disk file named by the MD5 of the URL, and a network
 * download through HttpEngine. Synchronous getters check memory first, then disk, and for the
 * no-clear directory also files bundled in the app's assets. The async getters either return a
 * local hit at once or queue an ImageRequest on a five-thread pool, which downloads, decodes,
 * caches, optionally saves to disk, and reports through a listener or a broadcast Intent. Two URL
 * filter lists, chosen by the saveImg flag, hold one pending request per URL and flag. Each entry
 * is added before queuing and removed when the request finishes or is drained by
 * stopAllRequestInThread. One instance is shared through getInstance, while the caches themselves
 * are static.
 */
package com.lanlaren.wisecity.net;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.ImageView;

import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.utils.CommonUtil;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.LRUCache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageManager {
	
	private static final String TAG = "ImageManager";
	/**
	 * Byte size (716,800) at or above which a decoded bitmap goes to the large-image cache instead
	 * of the normal one; addBitmapToCache compares it with row bytes times height.
	 */
	public static final int IMAGE_LARGE_THRESHOLD = 700 * 1024; // 缓存大图片阀值为700k
	/**
	 * Holds the single instance created by getInstance.
	 */
	private static ImageManager mImageManager = null;
	public static final int POOL_SIZE = 5;
	public static final int NORMAL_CACHE_SIZE = 10;
	/**
	 * Half the normal capacity, giving 5 entries; every entry placed there holds a bitmap of at
	 * least 700 KB.
	 */
	public static final int LARGE_CACHE_SIZE = NORMAL_CACHE_SIZE / 2;

	/**
	 * Both caches are static and keyed by URL, by URL with size appended, or by resource id as
	 * text. Values are SoftReferences, so the garbage collector may clear a bitmap under memory
	 * pressure, and every lookup must check for null.
	 */
	private static LRUCache<String, SoftReference<Bitmap>> normalImageCache = new LRUCache<String, SoftReference<Bitmap>>(
			NORMAL_CACHE_SIZE);

	private static LRUCache<String, SoftReference<Bitmap>> largeImageCache = new LRUCache<String, SoftReference<Bitmap>>(
			LARGE_CACHE_SIZE);
	
	/**
	 * Synchronized so that concurrent first calls cannot create two instances, each with its own
	 * pool.
	 */
	public static synchronized ImageManager getInstance() {
		if (mImageManager == null) {
			mImageManager = new ImageManager();
		}
		return mImageManager;
	}

	/**
	 * URLs with a pending download that will be saved to disk; unsavedImageFilter holds those that
	 * will not be saved. A URL can be pending once in each list at the same time.
	 */
	private final List<String> savedImageFilter = Collections
			.synchronizedList(new LinkedList<String>());
	private final List<String> unsavedImageFilter = Collections
			.synchronizedList(new LinkedList<String>());

	/**
	 * mWorkQueue is kept as a field so that stopAllRequestInThread can drain the requests that
	 * have not started yet.
	 */
	private ThreadPoolExecutor mThreadPool;
	private BlockingQueue<Runnable> mWorkQueue;

	private ImageManager() {
		mWorkQueue = new LinkedBlockingQueue<Runnable>();
		// Up to 5 workers run at once and further requests wait in the queue, so downloads never
		// run on the thread that asked for them. Idle workers exit after 10 seconds.
		mThreadPool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 10, TimeUnit.SECONDS,
				mWorkQueue, new ThreadPoolExecutor.CallerRunsPolicy());
		mThreadPool.allowCoreThreadTimeOut(true);
	}

	/**
	 * 
	 * Resource id to Bitmap.
	 * 
	 */
	public static Bitmap FromResToBitmap(Resources resources, int resId) {
		// Defaults to RGB_565, which uses 2 bytes per pixel instead of the 4 used by ARGB_8888.
		return FromResToBitmap(resources, resId, Bitmap.Config.RGB_565);
	}

	public static Bitmap FromResToBitmap(Resources resources, int resId,
			Bitmap.Config config) {

		Bitmap bitmap = null;
		InputStream is = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at a quarter of each side, e.g. an 800x600 resource comes back as 200x150,
			// one sixteenth of the pixels.
			options.inSampleSize = 4;
			options.inJustDecodeBounds = false;

			options.inDither = false;
			options.inPreferredConfig = config;

			is = resources.openRawResource(resId);

			// An OutOfMemoryError or IllegalArgumentException from decoding is swallowed below,
			// leaving bitmap null for the caller.
			bitmap = BitmapFactory.decodeStream(is, null, options);

		} catch (OutOfMemoryError e) {

		} catch (IllegalArgumentException e) {

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return bitmap;
	}

	/**
	 * A null url returns null; otherwise only the regular cache directory is used.
	 */
	public Bitmap getImageByURLFromLocal(String url) {
		return url == null ? null :getImageByURLFromLocal(url, false);
	}

	/**
	 * Looks up the memory cache, then the disk file for the URL. Only when noclearcahe is set and
	 * no file exists does it try an asset copy under the same imagecache/<md5>.cache name.
	 * Anything decoded is added to the memory cache; returns null when nothing is found or memory
	 * runs out.
	 */
	public Bitmap getImageByURLFromLocal(String url, boolean noclearcahe) {	
		if (url == null) return null;
		
		Bitmap image = getFromCache(url);

		if (image != null && !image.isRecycled()) {
			return image;
		}

		// filePathFromUrl also creates the target cache directory as a side effect.
		String fullPath = filePathFromUrl(url, noclearcahe);

		File f = new File(fullPath);
		if (f.exists()) {
			InputStream is = null;
			try {
				is = new FileInputStream(f);
				// Decodes at full size with default options; a file that is not an image yields
				// null, which addBitmapToCache ignores.
				image = BitmapFactory.decodeStream(is, null, null);
				addBitmapToCache(url, image);
			} catch (FileNotFoundException e) {
				GLog.e("In ImageManager:getImageByURLFromLocal, FileNotFoundException, "
						+ e.toString());
				return null;
			} catch (OutOfMemoryError e) {
				GLog.e("In ImageManager:getImageByURLFromLocal, OutOfMemory, "
						+ e.toString() + " littleImageCache.size(): "
						+ normalImageCache.usedEntries());
				// Drops all cached references so the garbage collector can reclaim their memory
				// before the next attempt.
				clearCache();
				return null;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			if (noclearcahe) {
				// Same naming scheme as filePathFromUrl, but relative to the assets root.
				final String urlMd5 = CommonUtil.md5String(url);
				final String cachepath = "imagecache" + File.separator + urlMd5
						+ ".cache";
				InputStream in = null;
				try {
					in = WCApplication.getApplication().getAssets().open(cachepath);
					if (in != null) {
						image = BitmapFactory.decodeStream(in, null, null);		
						addBitmapToCache(url, image);
						return image;
					}
				} catch (IOException e) {
					GLog.e("读取assets错误", e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
			}
			return null;
		}

		return image;
	}
	
	/**
	 * Caches resource bitmaps under the id as text, e.g. id 2130837504 becomes key "2130837504",
	 * in the same maps that hold URL keys. An id of 0 returns null at once.
	 */
	public Bitmap getResImageByURLFromLocal(Resources resources, int resId) {
		if (resId == 0) {
			return null;
		}
		
		GLog.e(TAG, "largeimageCache.size(): "
				+ largeImageCache.usedEntries());
		GLog.e(TAG, "littleImageCache.size(): "
				+ normalImageCache.usedEntries());
		
		Bitmap image = getFromCache(String.valueOf(resId));
		if (image == null || image.isRecycled()) {
			try {
				// Full-size decode with the default config; unlike FromResToBitmap, there is no
				// subsampling.
				image = BitmapFactory.decodeResource(resources, resId);
				addBitmapToCache(String.valueOf(resId), image);
			} catch (OutOfMemoryError e) {
				GLog.e(TAG, "In ImageManager:getImageByURLFromLocal, OutOfMemory, "
						+ e.toString() + " imageCache.size(): " + normalImageCache.usedEntries());
				clearCache();
				image = null;
			}
		}
		return image;
	}
	
	/**
	 * 读取本地内容,返回RGB565
	 */
	public Bitmap getImageByURLFromLocalRGB565(String url) {
		if (url == null)
			return null;

		GLog.e(TAG, "largeimageCache.size(): "
				+ largeImageCache.usedEntries());
		GLog.e(TAG, "littleImageCache.size(): "
				+ normalImageCache.usedEntries());

		Bitmap image = getFromCache(url);

		if (image != null && !image.isRecycled()) {
			return image;
		}

		String fullPath = filePathFromUrl(url);

		File f = new File(fullPath);
		if (f.exists()) {
			InputStream is = null;
			try {

				final BitmapFactory.Options op = new BitmapFactory.Options();
				op.inSampleSize = 1;
				op.inJustDecodeBounds = false;
				op.inDither = false;
				op.inPreferredConfig = Bitmap.Config.RGB_565;
				is = new FileInputStream(f);
				image = BitmapFactory.decodeStream(is, null, op);
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				addBitmapToCache(url, image);
				return image;

			} catch (OutOfMemoryError e) {
				GLog.e(TAG, "In ImageManager:getImageByURLFromLocalRGB565, OutOfMemory, "
						+ e.toString() + " imageCache.size(): " + normalImageCache.usedEntries());
				clearCache();
				return null;
			} catch (IllegalArgumentException e) {
				GLog.e(TAG, "In ImageManager:getImageByURLFromLocal, IllegalArgumentException, "
						+ e.toString());
				return null;
			} catch (FileNotFoundException e) {
				GLog.e(TAG, "In ImageManager:getImageByURLFromLocal, FileNotFoundException, "
						+ e.toString());
				return null;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * 从本地读取图片，并按指定宽高采样
	 */
	public Bitmap getImageByURLFromLocal(String url, int width, int height,boolean noclearcahe) {
		if (url == null)
			return null;

		Bitmap image = getFromCache(new StringBuilder().append(url).append(width)
				.append(height).toString());

		if (image != null && !image.isRecycled()) {
			return image;
		}

		String fullPath = filePathFromUrl(url, noclearcahe);

		byte[] imageBytes;
		if (FileHandler.containFileAtPath(fullPath)) {
			imageBytes = FileHandler.readDataFromPath(fullPath);
			// 跳过gif图片
			if (imageBytes != null && !isGIFFile(imageBytes)) {
				image = getBitmapFromBytes(imageBytes, width, height);
				addBitmapToCache(new StringBuilder().append(url).append(width)
						.append(height).toString(), image);
				return image;
			}
		}

		return null;
	}

	/**
	 * 同步加载网络图片。
	 * 
	 * @param url
	 * @param saveImg
	 *            是否需要对下载下来的图片缓存。
	 * @return 缓存中的图片，或需要缓存时下载下来的图片，否则为null
	 */
	public Bitmap getImageByURL(String url, boolean saveImg) {
		Bitmap image = getFromCache(url);

		if (image == null || image.isRecycled()) {
			HttpEngine httpEngine = new HttpEngine();
			NetResponse response = httpEngine.getData(url);
			byte[] bytes = response == null ? null : response.responseData;

			if (bytes != null && bytes.length > 0) {
				InputStream is = null;
				try {
					is = new ByteArrayInputStream(bytes);
					image = BitmapFactory.decodeStream(is, null, null);
					if (!saveImg || image == null) {
						return null;
					}else{
						// The disk write runs on its own thread, so this returns before the file
						// exists.
						asyncSaveImage(image, filePathFromUrl(url), url);
					}
					
					addBitmapToCache(url, image);
					return image;
				} catch (OutOfMemoryError e) {
					GLog.e("In ImageManager:getImageByURL, OutOfMemory, "
							+ e.toString() + " imageCache.size(): "
							+ normalImageCache.usedEntries());
					// After an out-of-memory error, the caches are cleared and control falls
					// through to the final return null.
					clearCache();
				} catch (Exception e) {
					GLog.e("In ImageManager:getImageByURL, Exception, "
							+ e.toString());
					return null;
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			}
			return null;
		}

		return image;
	}

	/**
	 * Same flow as the two-argument overload, but the decoded bitmap is set on imageView as soon
	 * as it decodes, even when saveImg is false and null is returned.
	 */
	public Bitmap getImageByURL(String url, ImageView imageView, boolean saveImg) {
		Bitmap image = getFromCache(url);

		if (image == null) {
			HttpEngine httpEngine = new HttpEngine();
			NetResponse response = httpEngine.getData(url);
			byte[] bytes = response == null ? null : response.responseData;

			if (bytes != null && bytes.length > 0) {
				InputStream is = null;
				try {
					is = new ByteArrayInputStream(bytes);
					image = BitmapFactory.decodeStream(is, null, null);
					if (imageView != null && image != null) {
						imageView.setImageBitmap(image);
					}
					if (!saveImg || image == null) {
						return null;
					}else{
						asyncSaveImage(image, filePathFromUrl(url), url);
					}
					addBitmapToCache(url, image);
					return image;
				} catch (OutOfMemoryError e) {
					GLog.e("In ImageManager:getImageByURL, OutOfMemory, "
							+ e.toString() + " imageCache.size(): "
							+ normalImageCache.usedEntries());
					clearCache();
				} catch (Exception e) {
					GLog.e("In ImageManager:getImageByURL, Exception, "
							+ e.toString());
					return null;
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			}
			return null;
		}

		return image;
	}

	/**
	 * 异步加载图片
	 * 
	 * @param url
	 * @param listener
	 * @param saveImg
	 *            是否需要对下载下来的图片缓存。
	 */
	public Bitmap getImageByURLAsync(String url, ImageLoadListener listener,
			boolean saveImg) {
		// Delegates with noclearcahe false and no size, so the worker decodes at full size.
		return getImageByURLAsync(url, listener, saveImg,false,0,0);
	}

	/**
	 * 异步加载图片
	 * 
	 * @param url
	 * @param listener
	 * @param saveImg
	 *            是否需要对下载下来的图片缓存。
	 * @param width
	 *            指定输出图片宽度
	 * @param height
	 *            指定输出图片高度
	 * @return Bitmap format image.
	 */
	public Bitmap getImageByURLAsync(String url, ImageLoadListener listener,
			boolean saveImg, int width, int height) {
		return getImageByURLAsync(url, listener, saveImg,false,width,height);
	}

	/**
	 * 异步加载图片
	 * 
	 * @param url
	 * @param listener
	 * @param saveImg
	 *            是否需要对下载下来的图片缓存，
	 * @return 本地已有的图片，没有则返回null
	 */
	public Bitmap getImageByURLAsync(String url, ImageLoadListener listener,
			boolean saveImg, boolean noclearcahe) {
		// The local lookup runs on the calling thread and includes disk I/O when the memory cache
		// misses.
		Bitmap image = getImageByURLFromLocal(url, noclearcahe);

		if (image != null) {
			return image;
		} else {

			// Marks the URL pending before queuing. If it was already pending under the same
			// saveImg flag, the new request is dropped and its listener is never called.
			if (checkDuplicatRequest(url, saveImg)) {
				return null;
			}
			startImageRequestOrShutdown(IMAGE_REQUEST, url, listener, null,
					saveImg,noclearcahe,0,0);
		}
		return null;
	}

	/**
	 * 异步加载图片
	 * 
	 * @param url
	 * @param listener
	 * @param saveImg
	 *            是否需要对下载下来的图片缓存，
	 * @param noclearcahe
	 *            图片会被保存到nocleardatacache下面，单独的一个缓存目录。
	 * @param width
	 *            图片显示的宽度
	 * @param height
	 *            图片显示的高度
	 * @return 本地已有的图片，没有则返回null
	 */
	public Bitmap getImageByURLAsync(String url, ImageLoadListener listener,
			boolean saveImg, boolean noclearcahe, int width, int height) {
		Bitmap image = getImageByURLFromLocal(url, noclearcahe);
		
		if (image != null) {
			return image;
		} else {
			if (checkDuplicatRequest(url, saveImg)) {
				return null;
			}
			
			// Sizes are passed on so that the worker samples the download; the local lookup above
			// ignores them.
			startImageRequestOrShutdown(IMAGE_REQUEST, url, listener, null,
					saveImg,noclearcahe,width,height);
		}
		
		return null;
	}

	/**
	 * 异步加载图片
	 * 
	 * @param url
	 * @param callbackIntent
	 *            回调intent
	 * @param saveImg
	 *            是否需要对下载下来的图片缓存，
	 * @return Bitmap format image.
	 */
	public Bitmap getImageByURLAsync(String url, Intent callbackIntent,
			boolean saveImg) {
		return getImageByURLAsync(url, callbackIntent, saveImg, false,0,0);
	}
	
	/**
	 * 异步加载图片,该接口回调使用广播。
	 * 
	 * @param url
	 *            图片的路径
	 * @param callbackIntent
	 *            回调intent
	 * @param saveImg
	 *            是否需要对下载下来的图片缓存，
	 * @param width
	 *            图片显示的宽度
	 * @param height
	 *            图片显示的高度
	 * @return 本地已有的图片，没有则返回null
	 */
	public Bitmap getImageByURLAsync(String url,
			Intent callbackIntent, boolean saveImg, int width, int height) {
		return getImageByURLAsync(url, callbackIntent, saveImg, false, width, height);
	}
	
	/**
	 * 异步加载图片,该接口回调使用广播。
	 * 
	 * @param url
	 * @param callbackIntent
	 *            回调intent
	 * @param saveImg
	 *            是否需要对下载下来的图片缓存，
	 * @param noclearcahe
	 *            图片保存在nocleardatacache目录下。
	 * @return 本地已有的图片，没有则返回null
	 */
	public Bitmap getImageByURLAsync(String url,
			Intent callbackIntent, boolean saveImg, boolean noclearcahe) {
		// Broadcast variant: the Intent carries no bitmap and is sent after the worker finishes,
		// even when no image was produced. A receiver therefore has to load the result itself,
		// e.g. through getImageByURLFromLocal.
		Bitmap image = getImageByURLFromLocal(url, noclearcahe);

		if (image != null) {
			return image;
		} else {
			if (checkDuplicatRequest(url, saveImg)) {
				return null;
			}
			startImageRequestOrShutdown(IMAGE_REQUEST, url, null,
					callbackIntent, saveImg,noclearcahe,0,0);
		}
		return null;
	}
	
	/**
	 * 异步加载图片,该接口回调使用广播。
	 * 
	 * @param url
	 *            图片的路径
	 * @param callbackIntent
	 *            回调intent
	 * @param saveImg
	 *            是否需要对下载下来的图片缓存，
	 * @param noclearcahe
	 *            图片保存在nocleardatacache目录下。
	 * @param width
	 *            图片显示的宽度
	 * @param height
	 *            图片显示的高度
	 * @return 本地已有的图片，没有则返回null
	 */
	public Bitmap getImageByURLAsync(String url,
			Intent callbackIntent, boolean saveImg, boolean noclearcahe, int width, int height) {
		Bitmap image = getImageByURLFromLocal(url, noclearcahe);

		if (image != null) {
			return image;
		} else {
			if (checkDuplicatRequest(url, saveImg)) {
				return null;
			}
			startImageRequestOrShutdown(IMAGE_REQUEST, url, null,
					callbackIntent, saveImg,noclearcahe,width,height);
		}
		return null;
	}
	
	/**
	 * Returns the path in the regular cache directory only, even for images stored with
	 * noclearcahe, and creates that directory as a side effect.
	 */
	public String getImageLocalPath(String url) {
		String fullPath = filePathFromUrl(url);
		return fullPath;
	}

	/**
	 * Called on a pool worker thread, with a null bitmap when the download or decoding failed.
	 */
	public static interface ImageLoadListener {
		public void onImageLoaded(Bitmap networkImage, String url);
	}

	/**
	 * 这个方法是通过byte[]转换为bitmap，并且可以指定显示的区域
	 * 
	 * @param imageBytes
	 * @param viewWidth
	 * @param viewHegiht
	 * @return 解码后的图片，宽高未指定或出错时为null
	 */
	public Bitmap getBitmapFromBytes(byte[] imageBytes, int viewWidth,
			int viewHegiht) {
		Bitmap image = null;
		if (imageBytes != null) {
			InputStream is = new ByteArrayInputStream(imageBytes);

			if (viewWidth > 0 && viewHegiht > 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// 先读取原图尺寸
				BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
				// minSize is the shorter view side and maxSize the view's pixel count;
				// computeSampleSize shows a worked example.
				int minSize = viewWidth < viewHegiht ? viewWidth : viewHegiht;
				int maxSize = viewHegiht * viewWidth;
				options.inSampleSize = computeSampleSize(options, minSize,
						maxSize);

				GLog.e("ImageManager", new StringBuilder().append(options.inSampleSize)
						.append(" ").toString());

				options.inJustDecodeBounds = false;
				// Requests purgeable pixel memory that may be re-decoded from the byte array,
				// which is shared rather than copied.
				options.inInputShareable = true;
				options.inPurgeable = true;

				try {
					image = BitmapFactory.decodeStream(is, null, options);

				} catch (OutOfMemoryError e) {
					GLog.e("写图片缓存io错误", e);
					clearCache();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}

			}

		}
		return image;
	}

	/**
	 * 保存图片到指定路径。
	 * 
	 * @param image
	 * @param fullPath
	 * @return 写入并关闭文件成功时为true
	 */
	public synchronized boolean saveImage(Bitmap image, String fullPath) {

		boolean retValue = false;

		BufferedOutputStream fileOut = null;
		try {

			if (image == null) {
				return retValue;
			}

			File myCaptureFile = null;

			myCaptureFile = new File(fullPath);
			fileOut = new BufferedOutputStream(new FileOutputStream(
					myCaptureFile));

			if (!image.compress(Bitmap.CompressFormat.JPEG, 80, fileOut)) {
				return retValue;
			}

			fileOut.flush();
			retValue = true;

		} catch (FileNotFoundException e) {
			GLog.e("图片缓存文件错误", e);

		} catch (IOException e) {
			GLog.e("写图片缓存io错误", e);

		} catch (Exception e) {
			GLog.e("写图片缓存错误", e);

		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					// A failed close can mean buffered bytes never reached the file, so success is
					// revoked.
					retValue = false;
					GLog.e("写图片缓存io错误finally", e);
				}
			}

		}
		return retValue;

	}

	/**
	 * Posts the same JPEG write to a new single-use HandlerThread. It returns true once the write
	 * is posted, not once it is written, and the compress result is never checked.
	 */
	public boolean asyncSaveImage(final Bitmap image, final String fullPath,
			final String url) {
		if (image == null) {
			return false;
		}
		HandlerThread ht = new HandlerThread("SaveImageHt");
		ht.start();
		final Handler handler = new Handler(ht.getLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {

				BufferedOutputStream fileOut = null;
				try {

					if (image == null) {
						return;
					}

					File myCaptureFile = new File(fullPath);
					fileOut = new BufferedOutputStream(new FileOutputStream(
							myCaptureFile));

					image.compress(Bitmap.CompressFormat.JPEG, 80, fileOut);
					fileOut.flush();

				} catch (FileNotFoundException e) {
					GLog.e("图片缓存文件错误", e);

				} catch (IOException e) {
					GLog.e("写图片缓存io错误", e);

				} catch (Exception e) {
					GLog.e("写图片缓存错误", e);

				} finally {
					if (fileOut != null) {
						try {
							fileOut.close();
						} catch (IOException e) {
							GLog.e("写图片缓存io错误finally", e);
						}
					}

					// Quitting the looper ends the HandlerThread; without this, each call would
					// leave a thread alive.
					handler.getLooper().quit();

				}
			}
		});

		return true;

	}

	/**
	 * Mode values for startImageRequestOrShutdown.
	 */
	private final static int IMAGE_REQUEST = 1;
	private final static int QUIT_REQUEST = 0;

	/**
	 * One queued download. Its fields are set in the constructor and read by run on a worker
	 * thread.
	 */
	private class ImageRequest implements Runnable {
		public String url;
		public ImageLoadListener listener;
		public Intent callbackIntent;
		public boolean saveImage;
		public boolean nocleardata;
		public int width;
		public int height;

		protected ImageRequest(String url, ImageLoadListener listener,
				Intent callbackIntent, boolean saveImage,boolean nocleardata) {
			this.url = url;
			this.listener = listener;
			this.callbackIntent = callbackIntent;
			this.saveImage = saveImage;
			this.nocleardata = nocleardata;
		}

		protected ImageRequest(String url, ImageLoadListener listener,
				Intent callbackIntent, boolean saveImage, boolean nocleardata, int width, int height) {
			this.url = url;
			this.listener = listener;
			this.callbackIntent = callbackIntent;
			this.saveImage = saveImage;
			this.nocleardata = nocleardata;
			this.width = width;
			this.height = height;
		}

		@Override
		public void run() {
			InputStream is = null;
			try {
				HttpEngine httpEngine = new HttpEngine();
				NetResponse response = httpEngine.getData(url);
				byte[] bytes = response == null ? null : response.responseData;

				Bitmap image = null;
				int viewWidth = width;
				int viewHeight = height;
				
				if (bytes != null && bytes.length > 0) {
					if (this.width > 0 && this.height > 0) {// 指定宽高时按比例采样
						image = getBitmapFromBytes(bytes, viewWidth, viewHeight);
					} else {// 否则按原始大小解码
						is = new ByteArrayInputStream(bytes);
						image = BitmapFactory.decodeStream(is, null, null);
					}
				}

				// Cached under the bare URL even when sampled to a size, so a later
				// getImageByURLFromLocal(url) can return the reduced bitmap; null images are
				// ignored.
				addBitmapToCache(url, image);
					
				if (listener != null) {
					// The listener gets the image before it is saved, and is called even when
					// image is null.
					listener.onImageLoaded(image, url);
					if (saveImage && image != null) {
						saveImage(image, filePathFromUrl(url, nocleardata));
					}
				}

				if (callbackIntent != null) {
					// Saving happens before the broadcast, so a receiver finds the file already
					// written. If both a listener and an Intent are set, the file is written
					// twice.
					if (saveImage && image != null) {
						saveImage(image, filePathFromUrl(url, nocleardata));
					}
					WCApplication.getApplication().sendBroadcast(callbackIntent);
				}

			} catch (Exception e) {
				GLog.e("图片下载错误", e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				// Always clears the pending mark, even after an exception, so the URL can be
				// requested again.
				delUrlFromImageFilter(url, saveImage);
			}
		}
	}

	/**
	 * Cancels only requests still waiting in the queue; requests already running finish and still
	 * call back.
	 */
	public void stopAllRequestInThread() {
		startImageRequestOrShutdown(QUIT_REQUEST, null, null, null, false, false, 0, 0);
	}

	private synchronized void startImageRequestOrShutdown(int mode, String url,
			ImageLoadListener listener, Intent callbackIntent,
			boolean saveImage, boolean nocleardata, int width, int height) {
		if (mode == QUIT_REQUEST) {
			List<Runnable> pending = new LinkedList<Runnable>();
			// The cast below holds because execute is only given ImageRequest objects in this
			// class.
			mWorkQueue.drainTo(pending);
			for (Runnable r : pending) {
				ImageRequest req = (ImageRequest) r;
				delUrlFromImageFilter(req.url, req.saveImage);
			}
			return;
		}
		// Sizes are kept only when both are positive; otherwise the short constructor leaves them
		// 0, and run decodes at full size.
		if (width > 0 && height > 0) {
			mThreadPool.execute(new ImageRequest(url, listener,
					callbackIntent, saveImage, nocleardata, width, height));
		} else {
			mThreadPool.execute(new ImageRequest(url, listener,
					callbackIntent, saveImage, nocleardata));
		}
	}

	/**
	 * Checks the normal cache first, and the large cache only when the normal one lacks the key; a
	 * cleared or recycled bitmap yields null.
	 */
	private synchronized Bitmap getFromCache(String url) {
		if (normalImageCache.containsKey(url)) {
			SoftReference<Bitmap> sr = normalImageCache.get(url);
			Bitmap b = sr.get();
			if (b != null && !b.isRecycled()) {
				GLog.d(TAG, "soft normal cache image is not null: " + url);
				return b;
			}
		} else if (largeImageCache.containsKey(url)) {
			SoftReference<Bitmap> sr = largeImageCache.get(url);
			Bitmap b = sr.get();
			if (b != null && !b.isRecycled()) {
				GLog.d(TAG, "soft large cache image is not null: " + url);
				return b;
			}
		}
		return null;
	}

	private synchronized void addBitmapToCache(String url, Bitmap b) {
		try {
			if (b != null) {
				// E.g. 600 pixels wide at 4 bytes per pixel gives 2400 row bytes; times 400 rows
				// that is 960,000, which goes to the large cache, while the same image in RGB_565
				// gives 480,000 and goes to the normal cache.
				if (b.getRowBytes() * b.getHeight() < IMAGE_LARGE_THRESHOLD)
					normalImageCache.put(url, new SoftReference<Bitmap>(b));
				else
					largeImageCache.put(url, new SoftReference<Bitmap>(b));
			}
		} catch (Exception e) {
			GLog.e(TAG, e);
		}
	}

	private synchronized void clearCache() {
		// Only drops the references; bitmaps still held elsewhere stay alive.
		normalImageCache.clear();
		largeImageCache.clear();
	}

	/**
	 * 从图片数据的前6个字节判断是否是gif文件
	 * 
	 * @param imageBytes
	 *            图片数据
	 * @return 是否是gif文件
	 */
	private boolean isGIFFile(byte[] imageBytes) {
		// Needs more than 6 bytes, so data of exactly 6 bytes is never reported as GIF. It then
		// checks for the GIF87a or GIF89a signature.
		if (imageBytes.length > 6) {
			boolean isGIF = imageBytes[0] == 'G' && imageBytes[1] == 'I'
					&& imageBytes[2] == 'F' && imageBytes[3] == '8'
					&& (imageBytes[4] == '7' || imageBytes[4] == '9')
					&& imageBytes[5] == 'a';
			return isGIF;
		}
		return false;
	}

	/* Handle sample for the fist time , than do again if needed. */
	private int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			// Above 8, rounds up to a multiple of 8, e.g. 10 becomes (10+7)/8*8 = 16.
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * lowerBound is the smallest factor that keeps the pixel count at or under maxNumOfPixels, and
	 * upperBound the largest that keeps both sides at or above minSideLength; -1 disables either
	 * limit. For 2000x1000 with 300 and 120000: lower = ceil(sqrt(2000000/120000)) = ceil(4.08) =
	 * 5, and upper = min(6, 3) = 3.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		GLog.e("option original width and height ", new StringBuilder().append(w)
				.append(" ").append(h).toString());
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
				.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			// When both limits apply and overlap, upperBound wins, giving the smallest bitmap that
			// still meets both limits.
			return upperBound;
		}
	}
	
	// For gurantee downloaded with same params, filenames should be same.
	private String filePathFromUrl(String url){
		return url == null ? null : filePathFromUrl(url, false);
	}

	/**
	 * The MD5 of the URL gives a fixed-length name that is the same on every call with the same
	 * URL. The two directories pass different numeric arguments to getFullPath, and each call
	 * repeats the directory creation.
	 */
	private String filePathFromUrl(String url, boolean noclearcahe) {
		if (url == null) return null;
		
		final String urlMd5 = CommonUtil.md5String(url);
		final String filePath = "imagecache" + File.separator + urlMd5
				+ ".cache";

		final String fullPath;
		if (noclearcahe) {
			fullPath = FilePathUtil.getFullPath(filePath, 5371167, false);
			FileHandler.createDirs(FilePathUtil.composiPath(FilePathUtil.getCachePath(), "nocleardatacache"));
		} else {
			fullPath = FilePathUtil.getFullPath(filePath, 5371163, false);
			FileHandler.createDirs(FilePathUtil.composiPath(FilePathUtil.getCachePath(), "imagecache"));
		}
		return fullPath;
	}

	/**
	 * Returns true if the URL is already pending in the list chosen by saveImg; otherwise it adds
	 * the URL and returns false. Each false result needs a later delUrlFromImageFilter with the
	 * same flag, as ImageRequest.run and the drain in startImageRequestOrShutdown provide.
	 */
	private boolean checkDuplicatRequest(String url, boolean saveImg) {
		if (saveImg) {
			if (savedImageFilter.contains(url)) {
				return true;
			} else {
				savedImageFilter.add(url);
			}
		} else {
			if (unsavedImageFilter.contains(url)) {
				return true;
			} else {
				unsavedImageFilter.add(url);
			}
		}
		return false;
	}

	/**
	 * The saveImg flag must match the one used in checkDuplicatRequest, or the mark stays in the
	 * other list and blocks that URL.
	 */
	private void delUrlFromImageFilter(String url, boolean saveImg) {
		if (saveImg) {
			savedImageFilter.remove(url);
		} else {
			unsavedImageFilter.remove(url);
		}
	}

}
