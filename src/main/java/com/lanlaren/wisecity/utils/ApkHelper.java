/*
 * Persists two integer markers as serialized objects in cache files: the last recorded app version
 * code and whether the guide was read. It then derives the launch kind from them. Every save
 * starts a new background thread, stored in the shared writeThread field, while reads run on the
 * calling thread; a read right after a save may therefore run before the write finishes.
 */
package com.lanlaren.wisecity.utils;

import java.io.Serializable;

public class ApkHelper {
	private static final String versionpath = "version";
	private static final String guidepath = "wcguide";
	private static final String filename = "/wcguide.info";
	private static Thread writeThread = null;
	
	public static final int START_FROM_NORMAL = 0;
	public static final int START_FROM_NEW_INSTALL = 1;
	public static final int START_FROM_UPDATE = 2;
	
	
	public static void saveVer(final Serializable obj){
		String cachefile = getCacheFile(versionpath);
		final String file = cachefile+filename;
		writeThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				FileHandler.synchronized_RW_Object(file, obj);
			}
		});
		writeThread.start();
	}
	

	public static void saveReadGuide(final Serializable obj){
		String cachefile = getCacheFile(guidepath);
		final String file = cachefile+filename;
		writeThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				FileHandler.synchronized_RW_Object(file, obj);
			}
		});
		writeThread.start();
	}
	
	/**
	 * Passes null as the object to read the stored value. A missing value (null cannot be unboxed)
	 * or a non-Integer lands in the catch and gives -1.
	 */
	public static int getVer(){
		int result = -1;
		try {
			String cachefile = getCacheFile(versionpath);
			String file = cachefile+filename;
			Object obj = FileHandler.synchronized_RW_Object(file, null);
			Integer ver = (Integer)obj;
			result = ver;
		} catch (Exception e) {
			result = -1;
		}
		
		return result;
	}
	
	public static int getReadGuide(){
		int result = -1;
		try {
			String cachefile = getCacheFile(guidepath);
			String file = cachefile+filename;
			Object obj = FileHandler.synchronized_RW_Object(file, null);
			Integer ver = (Integer)obj;
			result = ver;
		} catch (Exception e) {
		}
		
		return result;
	}

	
	/**
	 * Both markers use the same file name and differ only in the folder name passed here.
	 */
	private static String getCacheFile(String path){
		FilePathUtil.getCachePath();
		return FilePathUtil.getFullPath(path, 5371162, true);
	}
	
	/**
	 * 用户是否已经阅读过guide，读过则不进guide
	 * @return
	 */
	public static boolean isReadGuide(){
		boolean isread = false;
		// A stored 0, or any failed read giving -1, counts as not read.
		if (ApkHelper.getReadGuide() > 0) {
			isread = true;
		}
		return isread;
	}

	
	/**
	 * 判断登录启动的情况：
	 * {@link #START_FROM_NEW_INSTALL} 全新安装
	 * {@link #START_FROM_UPDATE} 更新版本
	 * {@link #START_FROM_NORMAL} 正常启动
	 * @return
	 */
	public static int startFromWhat(){
		int result = -1;
		// 保存在本地的app版本信息
		int preVersionCode = getVer();
		// Example: stored 3 and current 5 gives START_FROM_UPDATE; stored 5 and current 5, or a
		// current code lower than the stored one, gives START_FROM_NORMAL; nothing stored gives
		// START_FROM_NEW_INSTALL.
		if (preVersionCode < 0) {
			result = START_FROM_NEW_INSTALL;
		}else{
			// 当前app版本信息
			int curVersionCode = SystemUtil.getVersionCode();
			if (curVersionCode > preVersionCode) {
				// 进入更新版流程
				result = START_FROM_UPDATE;
			}else{
				result = START_FROM_NORMAL;
			}
		}
		return result;
	}
	
}
