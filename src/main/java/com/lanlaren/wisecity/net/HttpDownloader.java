package com.lanlaren.wisecity.net;

import android.os.Handler;
import android.os.HandlerThread;

import com.lanlaren.wisecity.utils.CommonUtil;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FileWriter;

import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * 文件下载类
 */
public class HttpDownloader
{
    /**
     * Suffix of a sidecar file holding the expected total size as a serialized Long, for example
     * "a.apk" gives "a.apk.sext".
     */
    private static final String SIZE_FILE_EXTENDS = ".sext";

    /** io异常错误码，用于在listener回调当中标注错误类型 */
    public static final int ERROR_CODE_IOEXCEPTION = 0;
    /** http回显代码错误错误码，用于在listener回调当中标注错误类型 */
    public static final int ERROR_CODE_HTTP_ERROR = 1;
    /** 其他错误错误码，用于在listener回调当中标注错误类型 */
    public static final int ERROR_CODE_OTHER_ERROR = 2;

    /** 文件写入对象 */
    private FileWriter fileWriter;
    /** 下载url */
    private final String url;
    /** 下载设置请求头 */
    private Hashtable<String, String> header;
    /** 下载进度监听对象 */
    private final OnDownloadListener downloadListener;

    private HandlerThread looper;

    /**
     * 构造函数
     *
     * @param downloadUrl 下载url
     * @param cachePath 下载缓存文件路径
     * @param headers 设置请求头
     * @param downloadListener 下载进度监听对象
     */
    public HttpDownloader(String downloadUrl, String cachePath, Hashtable<String, String> headers, OnDownloadListener downloadListener)
    {
        this.url = downloadUrl;
        fileWriter = new FileWriter();
        fileWriter.setFilePath(cachePath);
        this.header = headers;
        this.downloadListener = downloadListener;
    }

    /**
     * 获取下载url
     *
     * @return 下载url
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * 获取文件下载路径
     *
     * @return 文件下载路径
     */
    public String getDownloadPath()
    {
        return fileWriter.getFilePath();
    }

    /**
     * 开始下载
     *
     * @param threaded true表示开单独线程下载，false表示在当前线程下载
     */
    public void startDownload(boolean threaded)
    {
        final HttpAsyncEngine.OnHttpRequestListener httpRequestListener = new HttpAsyncEngine.OnHttpRequestListener()
        {
            private boolean writeFailed;

            /**
             * 开始接收数据
             *
             * @param response http请求返回对象
             */
            @Override
            public void onReceiveReponse(HttpResponse response)
            {
                Header[] headers = response.getAllHeaders();
                boolean isGetFileSizeSucceed = false;
                // The size is recorded once. If the sidecar already exists, the first recorded
                // size is kept and a later response cannot replace it.
                String distSizePath = getDownloadFileOriginSizePath(getDownloadPath());
                if (headers != null && !FileHandler.isDirFileExist(distSizePath))
                {
                    for (int i = 0; i < headers.length; i++)
                    {
                        Header hd = headers[i];
                        if (hd.getName().equalsIgnoreCase("Content-Length"))
                        {
                            // parseLong throws NumberFormatException on a non-numeric value, and
                            // this escapes the callback.
                            saveDownloadFileOriginSize(Long.parseLong(hd.getValue().trim()));
                            isGetFileSizeSucceed = true;
                            break;
                        }
                    }
                }
                else if (FileHandler.isDirFileExist(distSizePath))
                {
                    isGetFileSizeSucceed = true;
                }

                // 如果获取文件大小失败，则回调下载失败
                if (!isGetFileSizeSucceed)
                {
                    // This reports an error but does not stop the transfer here.
                    downloadListener.onDownloadError(getUrl(), getDownloadPath(), ERROR_CODE_HTTP_ERROR);
                }
            }

            /**
             * 接受数据进度
             *
             * @param response http请求返回对象
             * @param responseData 到当前为止，服务器返回的所有数据
             * @param begin 当前接受到的字节个数
             * @param totalLength 服务器返回的数据总的字节数
             */
            @Override
            public void onResponseProgress(HttpResponse response, byte[] responseData, int begin, int totalLength)
            {
                // Event 0 writes the chunk through the writer, opening it on first use.
                if (writeFailed)
                    return;
                if (!writeOrCloseWriter(0, responseData))
                {
                    writeFailed = true;
                    downloadListener.onDownloadError(url, getDownloadPath(), ERROR_CODE_IOEXCEPTION);
                    return;
                }
                downloadListener.onDownloadProgress(begin, totalLength);
            }

            /**
             * 请求数据异常回调
             *
             * @param errorResponse 错误响应对象
             */
            @Override
            public void onRequstError(NetResponse errorResponse)
            {
                writeOrCloseWriter(2, null);
                downloadListener.onDownloadError(url, getDownloadPath(), ERROR_CODE_HTTP_ERROR);
            }

            /**
             * http请求成功回调
             *
             * @param response 请求响应对象
             */
            @Override
            public void onRequstComplete(NetResponse response)
            {
                writeOrCloseWriter(2, null);
                if (!writeFailed)
                    downloadListener.onDownloadComplete(getUrl(), getDownloadPath());
            }
        };

        final HttpEngine enging = new HttpEngine();
        // A partial file larger than 0 bytes turns on resuming.
        if (geSrcSize(getDownloadPath()) > 0)
        {
            // 断点续传设置
            if (header == null)
                header = new Hashtable<String, String>();
            // The value is an open byte range: 1024 bytes already on disk gives "bytes=1024-". This puts
            // into the same Hashtable the caller passed in.
            header.put("range", "bytes=" + geSrcSize(getDownloadPath()) + "-");
        }
        if (threaded)
        {
            // Each threaded call starts its own looper thread; it quits when getData returns, or on stopDownload.
            if (looper != null)
                looper.quit();
            looper = new HandlerThread("HttpDownloader");
            looper.start();
            final HandlerThread thread = looper;
            final Handler handler = new Handler(looper.getLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    enging.getData(url, header, false, httpRequestListener);
                    thread.quit();
                }
            });
        }
        else
        {
            // The unthreaded path blocks the caller until getData returns.
            enging.getData(url, header, false, httpRequestListener);
        }
    }

    /**
     * 停止下载
     */
    public void stopDownload()
    {
        // Event 1 closes the writer and sets it to null, so this instance cannot write again.
        // Create a new downloader to restart.
        writeOrCloseWriter(1, null);
        if (looper != null)
        {
            // quit drops pending messages but does not interrupt a getData call already running on
            // that thread.
            looper.quit();
            looper = null;
        }
    }

    /**
     * 检查给定的文件是否下载成功
     *
     * @param distFilePath 文件路径
     * @return true表示已经下载成功，false表示未下载成功或未下载完成
     */
    public static boolean hasDownloaded(String distFilePath)
    {
        // True only when both the file and its sidecar exist and the sizes match: 500 of 1000
        // bytes gives false.
        boolean result = false;
        if (FileHandler.containFileAtPath(distFilePath))
        {
            String distFileOriginSizePath = getDownloadFileOriginSizePath(distFilePath);
            if (FileHandler.containFileAtPath(distFileOriginSizePath))
            {
                long fileSize = FileHandler.getFileSize(distFilePath);
                // Unboxing throws NullPointerException if the read yields null, and
                // ClassCastException if the sidecar holds something other than a Long.
                long originSize = (Long) FileHandler.readObjectFromPath(distFileOriginSizePath);
                if (fileSize == originSize)
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 获取文件已经下载大小
     *
     * @param distFilePath 文件路径
     * @return 已经下载大小
     */
    public static long geSrcSize(String distFilePath)
    {
        long result = FileHandler.getFileSize(distFilePath);
        return result;
    }

    /**
     * 获取文件源文件原始大小
     *
     * @param distFilePath 文件路径
     * @return 原始大小
     */
    public static long getOriginSize(String distFilePath)
    {
        String distFileOriginSizePath = getDownloadFileOriginSizePath(distFilePath);
        // Requires the sidecar; see hasDownloaded for the same unboxing rule.
        long originSize = (Long) FileHandler.readObjectFromPath(distFileOriginSizePath);
        return originSize;
    }

    /**
     * 删除给定路径的下载文件
     *
     * @param distFilePath 文件路径
     */
    public static void deleteDownloadFile(String distFilePath)
    {
        FileHandler.removeFileAtPath(distFilePath);
        // Removes the sidecar too, so the next download records a fresh size.
        FileHandler.removeFileAtPath(distFilePath + SIZE_FILE_EXTENDS);
    }

    /**
     * 获取文件下载md5名称
     *
     * @param src 下载源字符串
     * @return 下载文件名称
     */
    public static String getDownloadFileMD5Name(String src)
    {
        String result = CommonUtil.md5String(src);
        return result;
    }

    /**
     * Synchronized so a close from stopDownload cannot interleave with a write from the download
     * thread. A failed open returns false and drops the chunk. Event 1 closes and releases the writer,
     * event 2 only closes it; a chunk after event 1 is dropped.
     */
    private synchronized boolean writeOrCloseWriter(int event, byte[] data)
    {
        boolean result = true;

        // close file writer
        if (event == 1 || event == 2)
        {
            if (fileWriter != null)
                fileWriter.close();
            if (event == 1)
                fileWriter = null;
        }
        // write data to file
        else if (fileWriter != null)
        {
            if (!fileWriter.isOpened())
            {
                if (fileWriter.open())
                {
                    fileWriter.write(data);
                }
                else
                {
                    result = false;
                }
            }
            else
            {
                fileWriter.write(data);
            }
        }
        return result;
    }

    private static String getDownloadFileOriginSizePath(String distFilePath)
    {
        return distFilePath + SIZE_FILE_EXTENDS;
    }

    private void saveDownloadFileOriginSize(long totalSize)
    {
        final String distSizePath = getDownloadFileOriginSizePath(getDownloadPath());
        // Writes only when absent, so the first size recorded stays.
        if (!FileHandler.containFileAtPath(distSizePath))
        {
            FileHandler.writeObjectToPath(totalSize, distSizePath);
        }
    }

    /**
     * 文件下载监听接口
     */
    public interface OnDownloadListener
    {
        /**
         * 准备开始下载
         *
         * @param url 下载url
         * @param localPath 文件下载路径
         */
        public void onPrepareDownload(String url, String localPath);

        /**
         * 下载进度回调
         *
         * @param currentSize 当前已经下载字节数
         * @param totalSize 文件下载总字节数
         */
        public void onDownloadProgress(int currentSize, int totalSize);

        /**
         * 下载完成回调
         *
         * @param url 下载url
         * @param localPath 文件下载路径
         */
        public void onDownloadComplete(String url, String localPath);

        /**
         * 下载出错了
         *
         * @param url 下载url
         * @param localPath 文件下载路径
         * @param errorCode 错误码，值为ERROR_CODE_IOEXCEPTION、ERROR_CODE_HTTP_ERROR或ERROR_CODE_OTHER_ERROR
         */
        public void onDownloadError(String url, String localPath, int errorCode);

    }
}
