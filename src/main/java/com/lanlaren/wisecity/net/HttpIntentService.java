/*
 * Base service that runs one NetRequest per Intent, read as a serialized extra under a fixed key,
 * on the IntentService worker thread with a default-timeout HttpEngine. It uses GET for the GET
 * type and requestData otherwise, then passes the result to the subclass.
 */
package com.lanlaren.wisecity.net;

import android.app.IntentService;
import android.content.Intent;

public abstract class HttpIntentService extends IntentService
{

    public HttpIntentService()
    {
        super("HttpIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents are handled one at a time, in arrival order.
        NetRequest netRequest = (NetRequest) intent.getSerializableExtra("QQSPORTS_DATA_KEY_HTTP_INTENTSERVICE_REQUEST_KEY");
        HttpEngine httpEngine = new HttpEngine();
        NetResponse response = null;
        if (netRequest.requestType == HttpAsyncEngine.NET_REQUEST_TYPE_GET)
        {
            response = httpEngine.getData(netRequest);
        }
        else
        {
            response = httpEngine.requestData(netRequest);
        }
        onRequestComplete(response);
    }

    /**
     * 请求完成事件，该方法会在工作线程中，在onHandleIntent()中被执行 子类通过该方法处理请求结果
     *
     * @param response 请求响应对象
     */
    protected abstract void onRequestComplete(NetResponse response);
}
