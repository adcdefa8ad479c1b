package com.lanlaren.wisecity.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends chunks to one file (used by HttpDownloader): set the path, open, write, close.
 * open() appends to an existing file, so an interrupted download continues where it stopped.
 */
public class FileWriter {

	private static final String TAG = "FileWriter";

	private String filePath;

	private FileOutputStream out;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isOpened() {
		return out != null;
	}

	/**
	 * Opens the file for appending, creating its folder; false when that fails.
	 */
	public boolean open() {
		if (out != null) {
			return true;
		}
		if (filePath == null) {
			return false;
		}
		try {
			File file = new File(filePath);
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			out = new FileOutputStream(file, true);
			return true;
		} catch (IOException e) {
			GLog.e(TAG, e);
			out = null;
			return false;
		}
	}

	/**
	 * Appends data; does nothing when the file is not open. A write failure is logged and closes
	 * the file, so the next chunk opens it again.
	 */
	public void write(byte[] data) {
		if (out == null || data == null) {
			return;
		}
		try {
			out.write(data);
		} catch (IOException e) {
			GLog.e(TAG, e);
			close();
		}
	}

	public void close() {
		if (out != null) {
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				GLog.e(TAG, e);
			}
			out = null;
		}
	}
}
