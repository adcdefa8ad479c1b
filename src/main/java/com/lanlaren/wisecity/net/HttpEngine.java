/*
 * Performs blocking HTTP POST and GET requests through one Apache HttpClient built at
 * construction. Its timeouts come from the constructor, and its proxy is picked once from the
 * active network's APN name. Each request method builds the message with optional headers, a gzip
 * opt-in and a form or raw body, executes it, and copies status and headers into a NetResponse. It
 * then reads the body in 4096-byte chunks, unwrapping gzip where detected. An optional
 * OnHttpRequestListener hears about the raw response, each chunk's progress, failures and
 * completion, in that order. The NetRequest variants can be cancelled between chunks, and
 * shutdownEngine releases the client, after which requests fail.
 */
package com.lanlaren.wisecity.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.net.HttpAsyncEngine.OnHttpRequestListener;
import com.lanlaren.wisecity.utils.CommonUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.SystemUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

public class HttpEngine {

    private static final String TAG = "HttpEngine";

    /**
     * Milliseconds allowed to establish a connection when the no-argument constructor is used;
     * getHttpClient also always uses it as the wait for a pooled connection.
     */
    public static final int CONNECT_TIMEOUT = 10000;

    /**
     * Milliseconds of read inactivity allowed when the no-argument constructor is used.
     */
    public static final int SOCKET_TIMEOUT = 12000;

    /**
     * Shared by every request method. shutdownEngine sets it to null, after which hc.execute
     * throws a NullPointerException that the request methods catch and report as an error.
     */
    private HttpClient hc;

    /**
     * Serves as the chunk size for body reads, the starting capacity of the body buffer, and the
     * progress total used when Content-Length is missing or not a number.
     */
    private final int MAX_READ = 4096;

    public HttpEngine() {
        hc = this.getHttpClient(CONNECT_TIMEOUT, SOCKET_TIMEOUT);
    }

    /**
     * Both timeouts are in milliseconds; the wait for a pooled connection still uses
     * CONNECT_TIMEOUT.
     */
    public HttpEngine(int connetTimeout, int socketTimeout) {

        hc = this.getHttpClient(connetTimeout, socketTimeout);

    }

    /**
     * Builds the client once per engine. Connect and read timeouts come from the arguments, while
     * the pool wait is always CONNECT_TIMEOUT. The proxy is resolved only here, so a later change
     * of network does not change this engine's route.
     */
    private HttpClient getHttpClient(int connetTimeout, int socketTimeout) {
        HttpParams httpParams = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParams, connetTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
        ConnManagerParams.setTimeout(httpParams, CONNECT_TIMEOUT);
        HttpClient client = new DefaultHttpClient(httpParams);
        // Reads the context from WCApplication, so the application object must exist before any
        // engine is constructed.
        Context ctx = WCApplication.getApplication().getApplicationContext();
        HttpHost proxy = getHttpHost(ctx);
        // A null proxy from getHttpHost leaves requests without a proxy route.
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        return client;
    }

    /**
     * Maps the active network's APN name, compared without case, to a fixed proxy on port 80.
     * cmwap, uniwap and 3gwap use the first address and ctwap uses the second. Any other name, no
     * name, or a disconnected network gives null.
     */
    private HttpHost getHttpHost(Context ctx) {

        HttpHost proxy = null;
        String apnType = getActivityApnType(ctx);
        boolean isactivityApnConnected = isActivityApnConnected(ctx);
        int DEFAULT_PORT = 80;
        final String CM_WAP = "cmwap";
        final String CT_WAP = "ctwap";
        final String UN_3G_WAP = "3gwap";
        final String UN_WAP = "uniwap";

        final String CMWAP_PROXY = "10.0.0.172";
        final String CTWAP_PROXY = "10.0.0.200";

        // apnType is empty when there is no active network and may be null when the network
        // reports no extra info; both cases fall through to a null proxy.
        if (apnType != null && isactivityApnConnected) {

            if (apnType.equalsIgnoreCase(CM_WAP)) {
                proxy = new HttpHost(CMWAP_PROXY, DEFAULT_PORT);
            } else if (apnType.equalsIgnoreCase(CT_WAP)) {
                proxy = new HttpHost(CTWAP_PROXY, DEFAULT_PORT);
            } else if (apnType.equalsIgnoreCase(UN_WAP)) {
                proxy = new HttpHost(CMWAP_PROXY, DEFAULT_PORT);
            } else if (apnType.equalsIgnoreCase(UN_3G_WAP)) {
                proxy = new HttpHost(CMWAP_PROXY, DEFAULT_PORT);
            }
        }
        return proxy;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isActivityApnConnected(Context ctx) {
        boolean isConnected = false;
        ConnectivityManager conMgr =
                (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which leaves
        // isConnected false.
        NetworkInfo activeNetInfo = conMgr.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            isConnected = activeNetInfo.isConnected();
        }

        return isConnected;
    }

    /**
     * Returns the active network's extra info, which getHttpHost treats as the APN name; returns
     * an empty string when there is no active network.
     */
    private String getActivityApnType(Context ctx) {

        ConnectivityManager conMgr =
                (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = conMgr.getActiveNetworkInfo();
        if (activeNetInfo == null) {
            return "";
        }
        String apnType = activeNetInfo.getExtraInfo();
        return apnType;
    }

    /**
     * Every convenience overload ends in the full requestData, so all of them send POST; this one
     * sends a POST with no entity at all.
     */
    public NetResponse requestData(String url) {

        return requestData(url, null, null, null, false);

    }

    public NetResponse requestData(String url, boolean isGzip) {
        return requestData(url, null, null, null, isGzip);
    }

    public NetResponse requestData(String url, Hashtable<String, String> headers) {
        return requestData(url, null, null, headers, false);
    }

    public NetResponse requestData(String url, Hashtable<String, String> headers, boolean isGzip) {
        return requestData(url, null, null, headers, isGzip);
    }

    /**
     * Sends namePairs as a UTF-8 form body. These overloads differ only in headers and the gzip
     * flag, and none passes a listener.
     */
    public NetResponse requestDataNamePair(String url, Hashtable<String, String> namePairs) {
        return requestData(url, namePairs, null, null, false);
    }

    public NetResponse requestDataNamePair(String url, Hashtable<String, String> namePairs,
            boolean isGzip) {
        return requestData(url, namePairs, null, null, isGzip);
    }

    public NetResponse requestDataNamePair(String url, Hashtable<String, String> namePairs,
            Hashtable<String, String> headers) {
        return requestData(url, namePairs, null, headers, false);
    }

    public NetResponse requestDataNamePair(String url, Hashtable<String, String> namePairs,
            Hashtable<String, String> headers, boolean isGzip) {
        return requestData(url, namePairs, null, headers, isGzip);
    }

    /**
     * Passes a null listener, so no callbacks fire and only the returned NetResponse carries the
     * result.
     */
    public NetResponse requestData(String url, Hashtable<String, String> postNamePair, byte[] data,
            Hashtable<String, String> headers, boolean isGzip) {
        OnHttpRequestListener onHttpRequestListenr = null;
        return requestData(url, postNamePair, data, headers, isGzip, onHttpRequestListenr);
    }

    /**
     * Blocking POST whose returned NetResponse is never null. On failure it keeps whatever fields
     * were set before the exception, and responseData stays null. Callbacks run on the calling
     * thread: onReceiveReponse once headers arrive, onResponseProgress for each chunk,
     * onRequstError on failure, and onRequstComplete last in every case.
     */
    public NetResponse requestData(String url, Hashtable<String, String> postNamePair, byte[] data,
            Hashtable<String, String> headers, boolean isGzip,
            OnHttpRequestListener onRequestListener) {
        NetResponse nrp = new NetResponse();
        HttpPost request = null;

        request = new HttpPost(url);
        if (headers != null && headers.size() > 0) {
            // Caller headers are set before Accept-Encoding, and setHeader replaces by name, so
            // isGzip overrides any caller-supplied Accept-Encoding.
            setHeaders(request, headers);
        }
        if (isGzip) {
            request.setHeader("Accept-Encoding", "gzip");
        }

        HttpEntity entity = null;
        // Form pairs win: when postNamePair is non-null, data is ignored even if it is also given.
        // Null values are sent as empty strings.
        if (postNamePair != null) {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            Enumeration<String> enm = postNamePair.keys();
            while (enm.hasMoreElements()) {
                String key = enm.nextElement();
                String value = postNamePair.get(key);
                if (key != null) {
                    if (value == null) {
                        value = "";
                    }
                    nvps.add(new BasicNameValuePair(key, value));
                }
            }
            try {
                entity = new UrlEncodedFormEntity(nvps, "utf-8");
            } catch (UnsupportedEncodingException e) {

                // If UTF-8 encoding fails, the entity stays null and the POST goes out with no
                // body rather than failing.
                GLog.e(TAG, "HttpEngine.requestData UnsupportedEncodingException");
            }
        } else {
            if (data != null) {
                entity = new ByteArrayEntity(data);
            }
        }
        request.setEntity(entity);

        InputStream in = null;
        try {
            org.apache.http.HttpResponse response = hc.execute(request);
            // The listener sees the raw response before its body is read, so it must not consume
            // the entity.
            doResponse(response, onRequestListener);
            nrp.url = url;
            nrp.stateCode = response.getStatusLine().getStatusCode();
            nrp.responseHeaders = parserResponseHeader(response);
            ByteArrayBuffer buf = new ByteArrayBuffer(MAX_READ);
            in = response.getEntity().getContent();
            // When the network description contains wap, the body is sniffed for the gzip magic
            // bytes whatever the headers say. Otherwise gzip is unwrapped only when
            // Content-Encoding mentions gzip.
            if (SystemUtil.getNetworkTypeDesc().toLowerCase().contains("wap")) {
                in = getGzipStream(in);
            } else {
                if (response.getEntity().getContentEncoding() != null
                        && response.getEntity().getContentEncoding().getValue()
                                .contains("gzip")) {
                    in = new GZIPInputStream(in);
                }
            }

            if (in != null) {

                int len = 0;
                byte[] buffer = new byte[MAX_READ];
                // The progress total defaults to MAX_READ. The header lookup is case-sensitive, so
                // only a header named exactly Content-Length is used, and an unparseable value
                // keeps the default.
                int totspike = MAX_READ;
                if (nrp.responseHeaders.get("Content-Length") != null) {

                    try {
                        totspike =
                                Integer.parseInt(nrp.responseHeaders
                                        .get("Content-Length"));
                    } catch (Exception e) {
                    }
                }
                while ((len = in.read(buffer)) != -1) {

                    buf.append(buffer, 0, len);

                    // pg counts cumulative decompressed bytes, so with gzip it can exceed total,
                    // which is the compressed length. For example, Content-Length 10000 with reads
                    // of 4096, 4096 and 1808 bytes reports 4096, 8192 and 10000. The whole buffer
                    // array is passed, and only its first len bytes belong to this chunk.
                    doProgress(response, buf.length(), totspike, buffer, onRequestListener);
                }

                // toByteArray copies the accumulated bytes, so an empty body yields a zero-length
                // array rather than null.
                nrp.responseData = buf.toByteArray();
            }

        } catch (org.apache.http.client.ClientProtocolException e) {

            // Every failure lands in one of these handlers, which log it and notify the listener;
            // this includes a null entity, a rejected URL or a shut-down client. The partly filled
            // nrp is still returned.
            GLog.e(TAG, "HttpEngine.getData ClientProtocolException");
            doError(nrp, onRequestListener);
        } catch (IOException e) {

            GLog.e(TAG, "HttpEngine.getData IOException " + e.getMessage());
            doError(nrp, onRequestListener);
        } catch (Exception e) {
            GLog.e(TAG, e);
            doError(nrp, onRequestListener);
        } finally {
            // The stream is closed before onRequstComplete so the connection is released first; a
            // failure while closing is ignored.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
            // Runs from finally, so listeners get the completion call even after onRequstError.
            doComplete(nrp, onRequestListener);
        }

        return nrp;
    }
    
    /**
     * Same POST flow as the public requestData, driven by a NetRequest and cancellable.
     * request.isCancelled is checked after each chunk is read and before it is stored. When it is
     * set, the HTTP request is aborted and null is returned; finally still closes the stream and
     * skips onRequstComplete. Completion is also skipped if cancellation is first seen in finally,
     * though nrp is then returned.
     */
    protected NetResponse requestData(NetRequest request) {
        NetResponse nrp = new NetResponse();
        org.apache.http.client.methods.HttpPost httpRequest = null;

        InputStream in = null;
        try {
            // Because the request is built inside try, a URL that HttpPost rejects is reported
            // through doError like a network failure.
            httpRequest = new HttpPost(request.url);
            if (request.header != null && request.header.size() > 0) {
                setHeaders(httpRequest, request.header);
            }
            if (request.isGzip) {
                httpRequest.setHeader("Accept-Encoding", "gzip");
            }

            HttpEntity entity = null;
            if (request.postNamePair != null) {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                Enumeration<String> enm = request.postNamePair.keys();
                while (enm.hasMoreElements()) {
                    String key = enm.nextElement();
                    String value = request.postNamePair.get(key);
                    if (key != null) {
                        if (value == null) {
                            value = "";
                        }
                        nvps.add(new BasicNameValuePair(key, value));
                    }
                }
                try {
                    entity = new UrlEncodedFormEntity(nvps, "utf-8");
                } catch (UnsupportedEncodingException e) {

                    GLog.e(TAG, "HttpEngine.requestData UnsupportedEncodingException");
                }
            } else {
                if (request.postData != null) {
                    entity = new ByteArrayEntity(request.postData);
                }
            }
            httpRequest.setEntity(entity);

            org.apache.http.HttpResponse response = hc.execute(httpRequest);
            
            doResponse(response, request.onRequestListener);
            
            nrp.url = request.url;
            nrp.stateCode = response.getStatusLine().getStatusCode();
            nrp.responseHeaders = parserResponseHeader(response);
            ByteArrayBuffer buf = new ByteArrayBuffer(MAX_READ);
            in = response.getEntity().getContent();
            if (SystemUtil.getNetworkTypeDesc().toLowerCase().contains("wap")) {
                in = getGzipStream(in);
            } else {
                if (response.getEntity().getContentEncoding() != null
                        && response.getEntity().getContentEncoding().getValue()
                                .contains("gzip")) {
                    in = new GZIPInputStream(in);
                }
            }

            if (in != null) {

                int len = 0;
                byte[] buffer = new byte[MAX_READ];
                int totspike = MAX_READ;
                if (nrp.responseHeaders.get("Content-Length") != null) {

                    try {
                        totspike =
                                Integer.parseInt(nrp.responseHeaders
                                        .get("Content-Length"));
                    } catch (Exception e) {
                    }
                }
                while ((len = in.read(buffer)) != -1) {

                    // The check runs once per chunk, so cancellation takes effect only after the
                    // next read returns, which can take up to the socket timeout.
                    if (request.isCancelled) {
                        httpRequest.abort();
                        return null;
                    }
                    
                    buf.append(buffer, 0, len);

                    doProgress(response, buf.length(), totspike, buffer, request.onRequestListener);
                }

                nrp.responseData = buf.toByteArray();
            }

        } catch (org.apache.http.client.ClientProtocolException e) {

            GLog.e(TAG, "HttpEngine.getData ClientProtocolException");
            doError(nrp, request.onRequestListener);
        } catch (IOException e) {

            GLog.e(TAG, "HttpEngine.getData IOException " + e.getMessage());
            doError(nrp, request.onRequestListener);
        } catch (Exception e) {
            // Unlike the public POST, this handler logs only the exception message, not the
            // exception.
            GLog.e(TAG, "HttpEngine.getData Exception " + e.getMessage());
            doError(nrp, request.onRequestListener);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
            if (!request.isCancelled) {
                doComplete(nrp, request.onRequestListener);
            }
        }

        return nrp;
    }

    public NetResponse getData(String url) {
        return this.getData(url, null, false);
    }

    public NetResponse getData(String url, boolean isGzip) {
        return this.getData(url, null, isGzip);
    }

    public NetResponse getData(String url, Hashtable<String, String> headers, boolean isGzip) {
        OnHttpRequestListener onHttpRequestListenr = null;
        return this.getData(url, headers, isGzip, onHttpRequestListenr);
    }

    /**
     * Blocking GET that follows the same header, gzip, body-reading and callback rules as the full
     * requestData, without a request body; it always returns a non-null NetResponse.
     */
    public NetResponse getData(String url, Hashtable<String, String> headers, boolean isGzip,
            OnHttpRequestListener onRequestListener) {
        NetResponse nrp = new NetResponse();
        org.apache.http.client.methods.HttpGet request = null;

        InputStream in = null;
        try {
            // A URL that the HttpGet constructor rejects is caught by the generic handler and
            // reported through doError.
            request = new HttpGet(url);
            if (headers != null && headers.size() > 0) {
                setHeaders(request, headers);
            }
            if (isGzip) {
                request.setHeader("Accept-Encoding", "gzip");
            }
            org.apache.http.HttpResponse response = hc.execute(request);
            doResponse(response, onRequestListener);
            nrp.url = url;
            nrp.stateCode = response.getStatusLine().getStatusCode();
            nrp.responseHeaders = parserResponseHeader(response);
            ByteArrayBuffer buf = new ByteArrayBuffer(MAX_READ);
            in = response.getEntity().getContent();
            if (SystemUtil.getNetworkTypeDesc().toLowerCase().contains("wap")) {
                in = getGzipStream(in);
            } else {
                if (response.getEntity().getContentEncoding() != null
                        && response.getEntity().getContentEncoding().getValue()
                                .contains("gzip")) {
                    in = new GZIPInputStream(in);
                }
            }
            if (in != null) {

                int len = 0;
                byte[] buffer = new byte[MAX_READ];
                int totspike = MAX_READ;
                if (nrp.responseHeaders.get("Content-Length") != null) {

                    try {
                        totspike =
                                Integer.parseInt(nrp.responseHeaders
                                        .get("Content-Length"));
                    } catch (Exception e) {
                    }
                }
                while ((len = in.read(buffer)) != -1) {

                    buf.append(buffer, 0, len);

                    doProgress(response, buf.length(), totspike, buffer, onRequestListener);
                }

                nrp.responseData = buf.toByteArray();
            }

        } catch (org.apache.http.client.ClientProtocolException e) {

            GLog.e(TAG, "HttpEngine.getData ClientProtocolException");
            doError(nrp, onRequestListener);
        } catch (IOException e) {

            GLog.e(TAG, "HttpEngine.getData IOException " + e.getMessage());
            doError(nrp, onRequestListener);
        } catch (Exception e) {

            GLog.e(TAG, "HttpEngine.getData Exception " + e.getMessage());
            doError(nrp, onRequestListener);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {

            }
            doComplete(nrp, onRequestListener);
        }

        return nrp;
    }
    
    /**
     * Cancellable GET with the same per-chunk cancellation as the NetRequest POST. Here nrp is
     * created after HttpGet, so an invalid URL makes doError and doComplete receive null and the
     * method return null. Callers must therefore handle null both for cancellation and for that
     * case.
     */
    protected NetResponse getData(NetRequest request) {
        
        NetResponse nrp = null;
        org.apache.http.client.methods.HttpGet httpRequest = null;

        InputStream in = null;
        try {
            httpRequest = new HttpGet(request.url);
            nrp = new NetResponse();
            if (request.header != null && request.header.size() > 0) {
                setHeaders(httpRequest, request.header);
            }
            if (request.isGzip) {
                httpRequest.setHeader("Accept-Encoding", "gzip");
            }

            org.apache.http.HttpResponse response = hc.execute(httpRequest);
            doResponse(response, request.onRequestListener);
            
            nrp.url = request.url;
            nrp.stateCode = response.getStatusLine().getStatusCode();
            nrp.responseHeaders = parserResponseHeader(response);
            ByteArrayBuffer buf = new ByteArrayBuffer(MAX_READ);
            in = response.getEntity().getContent();
            if (SystemUtil.getNetworkTypeDesc().toLowerCase().contains("wap")) {
                in = getGzipStream(in);
            } else {
                if (response.getEntity().getContentEncoding() != null
                        && response.getEntity().getContentEncoding().getValue()
                                .contains("gzip")) {
                    in = new GZIPInputStream(in);
                }
            }
            if (in != null) {

                int len = 0;
                byte[] buffer = new byte[MAX_READ];
                int totspike = MAX_READ;
                if (nrp.responseHeaders.get("Content-Length") != null) {

                    try {
                        totspike =
                                Integer.parseInt(nrp.responseHeaders
                                        .get("Content-Length"));
                    } catch (Exception e) {
                    }
                }
                while ((len = in.read(buffer)) != -1) {

                    if (request.isCancelled) {
                        httpRequest.abort();
                        return null;
                    }

                    buf.append(buffer, 0, len);

                    doProgress(response, buf.length(), totspike, buffer, request.onRequestListener);
                }

                nrp.responseData = buf.toByteArray();

            }

        } catch (org.apache.http.client.ClientProtocolException e) {

            GLog.e("HttpEngine-----HttpEngine.getData ClientProtocolException", e);
            doError(nrp, request.onRequestListener);
        } catch (IOException e) {

            GLog.e("HttpEngine---HttpEngine.getData IOException " + e.getMessage(), e);
            doError(nrp, request.onRequestListener);
        } catch (Exception e) {

            GLog.e("HttpEngine---HttpEngine.getData Exception " + e.getMessage(), e);
            doError(nrp, request.onRequestListener);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                GLog.e("HttpEngine---HttpEngine.getData finally " + e.getMessage(), e);
            }
            if (!request.isCancelled) {
                doComplete(nrp, request.onRequestListener);
            }
        }

        return nrp;
    }

    /**
     * Shuts down the connection pool and drops the client. A second call does nothing because of
     * the null check, but the engine cannot be used for requests afterwards.
     */
    public void shutdownEngine() {

        if (hc != null) {
            hc.getConnectionManager().shutdown();
            hc = null;
        }
    }

    /**
     * This and the next three wrappers forward to the listener only when one was supplied, so
     * every request path can call them unconditionally.
     */
    private void doResponse(org.apache.http.HttpResponse response, OnHttpRequestListener request) {
        if (request != null) {
            request.onReceiveReponse(response);
        }
    }

    private void doProgress(org.apache.http.HttpResponse response, int pg, int total, byte[] data,
            OnHttpRequestListener request) {
        if (request != null) {
            request.onResponseProgress(response, data, pg, total);
        }
    }

    private void doError(NetResponse response, OnHttpRequestListener request) {

        if (request != null) {
            request.onRequstError(response);
        }
    }

    private void doComplete(NetResponse response, OnHttpRequestListener request) {

        if (request != null) {
            request.onRequstComplete(response);
        }
    }

    /**
     * Wraps the stream in a BufferedInputStream, peeks at the first two bytes and resets, so the
     * returned stream starts at the first byte either way. It becomes a GZIPInputStream only when
     * the value from CommonUtil.getShort matches GZIP_MAGIC; an empty stream is returned
     * unwrapped.
     */
    private InputStream getGzipStream(InputStream in) throws IOException {
        InputStream realStream = new BufferedInputStream(in);
        realStream.mark(2);

        byte[] header = new byte[2];
        // A read of a single byte leaves header[1] at zero, and that pair is still compared.
        // Resetting afterwards keeps the peeked bytes for the gzip parser as well as for a plain
        // reader.
        int result = realStream.read(header);
        // to fallback when it's a plain stream
        realStream.reset();

        if (result != -1) {
            int headerData = CommonUtil.getShort(header, 0);
            if (headerData == GZIPInputStream.GZIP_MAGIC) {
                // The GZIPInputStream constructor reads the gzip header itself and can throw
                // IOException, which the callers handle as a request failure.
                realStream = new GZIPInputStream(realStream);
            }
        }
        return realStream;
    }

    /**
     * Copies each entry as a header, replacing any earlier header of the same name; entries with a
     * null key or value are skipped.
     */
    private void setHeaders(AbstractHttpMessage request, Hashtable<String, String> headers) {
        if (headers != null) {
            Enumeration<String> enm = headers.keys();
            while (enm != null && enm.hasMoreElements()) {
                String key = enm.nextElement();
                String value = headers.get(key);
                if (key != null && value != null) {
                    request.setHeader(key, value);
                }
            }
        }
    }

    /**
     * Flattens the headers into a Hashtable keyed by exact name. For repeated names only the last
     * value is kept, for example the last of several Set-Cookie lines. It always returns a
     * non-null table, which is empty when there are no headers.
     */
    private Hashtable<String, String> parserResponseHeader(org.apache.http.HttpResponse response) {

        Hashtable<String, String> ret = new Hashtable<String, String>();
        Header allHeader[] = response.getAllHeaders();
        if (allHeader != null) {

            for (int i = 0; i < allHeader.length; i++) {

                Header h = allHeader[i];
                String name = h.getName();
                String value = h.getValue();
                if (name != null && value != null) {
                    ret.put(name, value);
                }
            }

            return ret;

        }

        return ret;

    }

}
