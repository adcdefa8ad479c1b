package com.lanlaren.wisecity.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Reads and writes local files: whole byte arrays and Java-serialized objects (the cached
 * Index and item objects). Object reads and writes share one lock, so a reader never sees a
 * file that another thread is still writing.
 */
public class FileHandler {

	private static final String TAG = "FileHandler";

	private static final Object LOCK = new Object();

	/**
	 * True when a regular file exists at path.
	 */
	public static boolean containFileAtPath(String path) {
		return path != null && new File(path).isFile();
	}

	/**
	 * True when anything (file or directory) exists at path.
	 */
	public static boolean isDirFileExist(String path) {
		return path != null && new File(path).exists();
	}

	public static void createDirs(String dirPath) {
		if (dirPath != null) {
			new File(dirPath).mkdirs();
		}
	}

	/**
	 * Length in bytes of the file at path, 0 when there is none.
	 */
	public static long getFileSize(String path) {
		if (path == null) {
			return 0;
		}
		return new File(path).length();
	}

	/**
	 * Deletes the file, or the directory with all its content. True when nothing is left at
	 * path.
	 */
	public static boolean removeFileAtPath(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		synchronized (LOCK) {
			deleteRecursively(file);
		}
		return !file.exists();
	}

	private static void deleteRecursively(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursively(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * The whole content of the file, or null when it cannot be read.
	 */
	public static byte[] readDataFromPath(String path) {
		if (!containFileAtPath(path)) {
			return null;
		}
		InputStream in = null;
		try {
			File file = new File(path);
			byte[] data = new byte[(int) file.length()];
			in = new BufferedInputStream(new FileInputStream(file));
			int offset = 0;
			while (offset < data.length) {
				int read = in.read(data, offset, data.length - offset);
				if (read < 0) {
					break;
				}
				offset += read;
			}
			return data;
		} catch (IOException e) {
			GLog.e(TAG, e);
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * The object serialized at path, or null when there is none or it cannot be read (for
	 * example written by an older version of its class).
	 */
	public static Object readObjectFromPath(String path) {
		if (!containFileAtPath(path)) {
			return null;
		}
		synchronized (LOCK) {
			ObjectInputStream in = null;
			InputStream fileIn = null;
			try {
				fileIn = new FileInputStream(path);
				in = new ObjectInputStream(new BufferedInputStream(fileIn));
				return in.readObject();
			} catch (Exception e) {
				GLog.e(TAG, e);
				return null;
			} finally {
				closeQuietly(in);
				closeQuietly(fileIn);
			}
		}
	}

	/**
	 * Serializes obj to path, replacing the file and creating its folder. Failures are logged.
	 */
	public static void writeObjectToFilePath(Serializable obj, String path) {
		if (obj == null || path == null) {
			return;
		}
		synchronized (LOCK) {
			File file = new File(path);
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			ObjectOutputStream out = null;
			try {
				out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
				out.writeObject(obj);
				out.flush();
			} catch (IOException e) {
				GLog.e(TAG, e);
			} finally {
				closeQuietly(out);
			}
		}
	}

	/**
	 * Same as writeObjectToFilePath; used for single values such as a download size.
	 */
	public static void writeObjectToPath(Serializable obj, String path) {
		writeObjectToFilePath(obj, path);
	}

	/**
	 * With obj != null writes it to path and returns it; with obj == null returns the object
	 * read from path (null when there is none).
	 */
	public static Object synchronized_RW_Object(String path, Serializable obj) {
		synchronized (LOCK) {
			if (obj != null) {
				writeObjectToFilePath(obj, path);
				return obj;
			}
			return readObjectFromPath(path);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
