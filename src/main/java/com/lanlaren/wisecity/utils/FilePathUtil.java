package com.lanlaren.wisecity.utils;

import java.io.File;

import android.content.Context;

import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.model.item.WCUser;

/**
 * Paths of the app's local files. Layout under the cache root (getCachePath()):
 * common/ (data shared by all users, dropped when the region changes), users/&lt;userId&gt;/ (data
 * of the logged-in user), nocleardatacache/ and the relative paths given to getFullPath.
 * Data that must survive a cache purge (getFullPath with keep = true) lives under the app's
 * files directory instead.
 */
public class FilePathUtil {

	/** getFullPath key of the images that are kept when the image cache is purged. */
	private static final int KEY_NO_CLEAR_DATA = 5371167;

	private static final String COMMON_DIR = "common";
	private static final String USERS_DIR = "users";

	/**
	 * Root of the cache files: the app's external cache directory when storage is mounted,
	 * otherwise its internal cache directory. The directory exists on return.
	 */
	public static String getCachePath() {
		Context context = WCApplication.getApplication();
		File dir = null;
		try {
			dir = context.getExternalCacheDir();
		} catch (Exception e) {
			dir = null;
		}
		if (dir == null) {
			dir = context.getCacheDir();
		}
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * dir and name joined with one separator.
	 */
	public static String composiPath(String dir, String name) {
		return new File(dir, name).getPath();
	}

	/**
	 * Full path of relativePath. keep = true puts it under the app's files directory (kept until
	 * the app is removed), otherwise under the cache root; the key KEY_NO_CLEAR_DATA adds the
	 * nocleardatacache folder. The parent directory is created, so callers can write at once.
	 */
	public static String getFullPath(String relativePath, int key, boolean keep) {
		String base;
		if (keep) {
			base = WCApplication.getApplication().getFilesDir().getAbsolutePath();
		} else {
			base = getCachePath();
		}
		if (key == KEY_NO_CLEAR_DATA) {
			base = composiPath(base, CachePathConstants.noClearDataCacheFolderName);
		}
		File file = new File(base, relativePath);
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		return file.getPath();
	}

	/**
	 * Folder of the cache files shared by all users; removed as a whole when the region changes.
	 */
	public static String rootPathForCommon() {
		return composiPath(getCachePath(), COMMON_DIR);
	}

	/**
	 * Path of a shared cache file, e.g. "comment_3_42.info". Its folder is created.
	 */
	public static String getCachePathForCommon(String fileName) {
		File dir = new File(rootPathForCommon());
		dir.mkdirs();
		return new File(dir, fileName).getPath();
	}

	/**
	 * Path of a cache file of the logged-in user (folder users/0 when nobody is logged in), so
	 * users of one device never read each other's lists. Its folder is created.
	 */
	public static String getCachePathForCurrentUser(String fileName) {
		File dir = new File(composiPath(getCachePath(), USERS_DIR),
				String.valueOf(WCUser.user().currentUserIdOrNoUser()));
		dir.mkdirs();
		return new File(dir, fileName).getPath();
	}
}
