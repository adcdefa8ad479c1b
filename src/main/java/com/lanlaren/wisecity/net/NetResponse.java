/*
 * Serializable result that HttpAsyncEngine puts into a broadcast Bundle. Its defaults mark an
 * unfilled response: stateCode -1, empty url and action, a one-byte data array and isGzip true.
 */
package com.lanlaren.wisecity.net;

import java.io.Serializable;
import java.util.Hashtable;

public class NetResponse implements Serializable
{
    private static final long serialVersionUID = 6455867253688418251L;

    /** 请求时的url */
    public String url = "";
    /** 返回数据是否是gzip方式压缩的数据 */
    public boolean isGzip = true;
    /** http响应码 */
    public int stateCode = -1;
    /** 返回数据的响应头 */
    public Hashtable<String, String> responseHeaders = new Hashtable<String, String>();
    /** 返回的数据 */
    public byte[] responseData = new byte[1];
    /** 接收完数据后，发送该广播intent */
    public String callbackIntentAction = "";
}
