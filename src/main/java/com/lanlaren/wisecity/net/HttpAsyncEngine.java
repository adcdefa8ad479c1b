/*
 * Runs NetRequests off the caller's thread through a lazily built singleton that owns a
 * ThreadPoolExecutor. startRequest wraps each request in HttpSyncRequest, whose run() calls
 * HttpEngine with GET or POST. When the request carries a callback Intent with a non-empty action,
 * run() also broadcasts the NetResponse back inside this application. A full pool does not refuse
 * work; it runs it on the calling thread instead.
 */
package com.lanlaren.wisecity.net;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.utils.GLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;

/**
 * 异步http请求引擎类
 */
public class HttpAsyncEngine
{
    /**
     * Values for NetRequest.requestType; run() tests only for GET, so POST and any other value go
     * through HttpEngine.requestData.
     */
    public static final int NET_REQUEST_TYPE_POST = 0;
    public static final int NET_REQUEST_TYPE_GET = 1;
    /**
     * Used both as the work queue capacity and as the per-CPU multiplier for the pool's maximum
     * thread count.
     */
    public static final int POOL_SIZE = 6;
    private BlockingQueue<Runnable> mWorkQueue;
    private ThreadPoolExecutor mThreadPool;

    /**
     * http请求监听回调接口
     */
    public interface OnHttpRequestListener
    {

        /**
         * 开始接收数据
         *
         * @param response http请求返回对象
         */
        void onReceiveReponse(HttpResponse response);

        /**
         * 接受数据进度
         *
         * @param response http请求返回对象
         * @param responseData 到当前为止，服务器返回的所有数据
         * @param currPerform 当前接受到的字节个数
         * @param totalLength 服务器返回的数据总的字节数
         */
        void onResponseProgress(HttpResponse response, byte[] responseData, int currPerform, int totalLength);

        /**
         * 请求数据异常回调
         *
         * @param errorResponse 响应对象
         */
        void onRequstError(NetResponse errorResponse);

        /**
         * http请求成功回调
         *
         * @param response 响应对象
         */
        void onRequstComplete(NetResponse response);
    }

    /**
     * Lazily created singleton; shutdownORStartRequest sets it back to null, so a later
     * getInstance builds a fresh engine.
     */
    private static HttpAsyncEngine httpAsyncEngine;
    private BlockingQueue<NetRequest> requestQueue;
    private ExecutorService executorService;
    private Handler handler;
    private HandlerThread looper;

    private boolean isStop = false;
    private boolean engineRunning = false;

    private HttpAsyncEngine()
    {
        int _CPU_COUNT = Runtime.getRuntime().availableProcessors();
        mWorkQueue = new ArrayBlockingQueue<Runnable>(POOL_SIZE);
        // Two core threads stay alive, further tasks fill the six-slot queue, then extra threads
        // start up to CPUs×6, and idle extras exit after 3 s. On 4 CPUs that is 24 running plus 6
        // queued, so the 31st concurrent task runs on the caller.
        mThreadPool = new ThreadPoolExecutor(2, _CPU_COUNT * POOL_SIZE, 3, TimeUnit.SECONDS, mWorkQueue, new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * Synchronized so two threads calling at once cannot each create an engine.
     */
    public static synchronized HttpAsyncEngine getInstance()
    {
        if (httpAsyncEngine == null)
            httpAsyncEngine = new HttpAsyncEngine();
        return httpAsyncEngine;
    }

    /**
     * 开始http请求操作
     *
     * @param netRequest 请求对象
     */
    public synchronized void startRequest(NetRequest netRequest)
    {
        // With CallerRunsPolicy a saturated pool runs the task on this thread instead of rejecting
        // it, so exceptions thrown while the request itself runs also land in this catch, and
        // other startRequest callers wait until it finishes.
        try
        {
            HttpSyncRequest httpSyncRequest = new HttpSyncRequest(netRequest);
            mThreadPool.execute(httpSyncRequest);
        }
        catch (Exception e)
        {
            /* 线程池无法接受任务时，通知监听者请求失败 */
            if (netRequest.onRequestListener != null)
            {
                // The listener gets null rather than a NetResponse here, so implementations must
                // accept a null argument.
                netRequest.onRequestListener.onRequstError(null);
            }
            GLog.e("线程池处理线程已满", e);
        }
    }

    /**
     * 设置引擎停止标志，表示引擎可以正式停止请求处理了
     */
    public void shutdownEngine()
    {
        // Only raises the flag; mThreadPool is untouched, so startRequest keeps accepting work
        // afterwards.
        isStop = true;
    }

    /**
     * A non-null request is queued only while engineRunning is set, returning offer's result. Null
     * shuts the executor down, waits up to 60 s, then forces it and waits again, and finally drops
     * the handler, queue and singleton.
     */
    private synchronized boolean shutdownORStartRequest(NetRequest netRequest)
    {
        boolean result = false;
        if (netRequest != null)
        {
            if (engineRunning)
            {
                result = requestQueue.offer(netRequest);
            }
        }
        else
        {// 停止引擎操作需要进行同步处理
            engineRunning = false;
            executorService.shutdown();
            try
            {
                if (!executorService.awaitTermination(60, TimeUnit.SECONDS))
                {
                    executorService.shutdownNow();
                    if (!executorService.awaitTermination(60, TimeUnit.SECONDS))
                    {
                        System.err.println("Pool did not terminate");
                    }
                }
            }
            catch (InterruptedException ie)
            {
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
            finally
            {
                executorService = null;
                if (handler != null)
                {
                    handler.getLooper().quit();
                    handler = null;
                }
                looper = null;
                requestQueue.clear();
                requestQueue = null;
                httpAsyncEngine = null;
            }
            result = true;
        }
        return result;
    }

    private class HttpSyncRequest implements Runnable
    {
        private final NetRequest request;

        public HttpSyncRequest(NetRequest netRequest)
        {
            this.request = netRequest;
        }

        public void run()
        {
            // Zero means unset: timeoutConnection 0 becomes 10000 ms while 5000 stays 5000; an
            // unset socket timeout becomes 12000 ms.
            int timeoutConn = request.timeoutConnection != 0 ? request.timeoutConnection : 10000;
            int timeoutSk = request.timeoutSocket != 0 ? request.timeoutSocket : 12000;
            HttpEngine httpEngine = new HttpEngine(timeoutConn, timeoutSk);
            NetResponse response;
            if (request.requestType == NET_REQUEST_TYPE_GET)
            {
                response = httpEngine.getData(request);
            }
            else
            {
                response = httpEngine.requestData(request);
            }
            // A null or empty action means no broadcast is sent for this request.
            if (request.callbackIntent != null && request.callbackIntent.getAction() != null && !request.callbackIntent.getAction().equals(""))
            {
                doCallbackIntent(response, request.callbackIntent);
            }

        }

        private void doCallbackIntent(NetResponse httpResponse, Intent intent)
        {
            Bundle bundle = new Bundle();
            // The caller's action is replaced by a fixed action, so receivers must register for
            // that one. The request's own Intent object is changed, and setPackage limits delivery
            // to this application.
            intent.setAction("com.tencent.qqsports.action.QQSPORTS_INTENT_ACTION_HTTP_REQUEST");
            intent.setPackage(WCApplication.getApplication().getPackageName());
            // A null response still broadcasts, with the success flag false and no response value.
            if (httpResponse != null)
            {
                bundle.putBoolean("QQSPORTS_DATA_KEY_HTTP_REQUEST_SUCCESS", true);
                bundle.putSerializable("QQSPORTS_DATA_KEY_HTTP_RESPONSE_VALUE", httpResponse);
            }
            else
            {
                bundle.putBoolean("QQSPORTS_DATA_KEY_HTTP_REQUEST_SUCCESS", false);
            }
            intent.putExtras(bundle);
            WCApplication.getApplication().sendBroadcast(intent);
        }
    }

    private final Runnable DeamonHandler = new Runnable()
    {

        @Override
        public void run()
        {
            /** 工作守护线程 */
            int nullLoopCount = 0;
            while (!isStop)
            {
                NetRequest netRequest = null;
                try
                {
                    netRequest = requestQueue.take();
                }
                catch (InterruptedException e)
                {
                    GLog.e("DeamonHandler处理错误", e);
                }
                if (netRequest != null)
                {
                    executorService.execute(new HttpSyncRequest(netRequest));
                    nullLoopCount = 0;
                }
                else
                {
                    nullLoopCount++;
                }

                // 每次等待10ms
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    GLog.e("DeamonHandler处理错误--sleep(10)", e);
                }
                // 连续空转超过300次且没有待处理任务时结束工作线程
                if (nullLoopCount > 300 && requestQueue.isEmpty() && executorService.isTerminated())
                {
                    GLog.e("nullLoopCount", String.format("%d", nullLoopCount));
                    break;
                }
            }
            // 同步方式关闭HTTP请求引擎
            shutdownORStartRequest(null);
        }
    };
}
