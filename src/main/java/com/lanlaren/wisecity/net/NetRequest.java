/*
 * Mutable request holder read by HttpAsyncEngine and HttpIntentService. requestType equal to
 * NET_REQUEST_TYPE_GET selects GET and anything else posts; zero timeouts fall back to
 * HttpAsyncEngine's defaults; a callbackIntent with a non-empty action triggers a result
 * broadcast.
 */
package com.lanlaren.wisecity.net;

import android.content.Intent;

import java.io.Serializable;
import java.util.Hashtable;

public class NetRequest implements Serializable
{
    private static final long serialVersionUID = -6789913119094648191L;

    /** 请求地址:域名或ip地址 */
    public String url;
    /** 请求超时:连接超时时间(ms) */
    public int timeoutConnection;
    /** 请求超时:socket连接超时时间(ms) */
    public int timeoutSocket;
    /** 请求头部 */
    public Hashtable<String, String> header;
    /** 是否压缩请求:默认为false,不压缩 */
    public boolean isGzip;
    /** 请求类型:请求方式如get、post */
    public int requestType;
    /** 请求提交的参数 */
    public Hashtable<String, String> postNamePair;
    /** 请求post方式提交数据 */
    public byte[] postData;

    /** 接收到返回数据后,接受数据监听 */
    public HttpAsyncEngine.OnHttpRequestListener onRequestListener;
    /** 接收完数据后，调用对应的回调*/
    public Intent callbackIntent;
    /** 标志该请求是否已被取消 */
    public boolean isCancelled = false;
}
