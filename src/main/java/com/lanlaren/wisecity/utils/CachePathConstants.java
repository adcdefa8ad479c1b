/*
 * String constants naming cache folders, the cached-image file extension, the UTF-8 charset name
 * and SharedPreferences keys used by other code.
 */
package com.lanlaren.wisecity.utils;

public class CachePathConstants {
	public static final String UTF8 = "utf-8";

	public final static String imageCacheFolderName = "imagecache";
	
	public final static String imageCachedFileExt = ".cache";

	public final static String noClearDataCacheFolderName = "nocleardatacache";
	
	public final static String IMG_TXT_LIVE_DATA_CACHE_PATH = "ImgTxtLive";
    public static final String SP_NEWS_HAD_READ_ID = "SpNewsHadRead";//app的sharedpreference下的已读新闻数组
    
    // wx
    public static final String SP_WX_AUTH_INFO = "SpWXAuthInfo";
}
