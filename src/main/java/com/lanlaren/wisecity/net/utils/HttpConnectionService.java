/*
 * Runs HTTP requests off the main thread in two ways. Started with an intent, it spawns one thread
 * per start, calls HttpConnectionUtils according to the intent's action and broadcasts the body
 * under RECEIVER_SERVICE. Bound through MBinder, callers invoke doConnServer or doConnServerUpload
 * instead. These run on a new thread and report through an HttpAccpetCallBackInterface, with
 * onAcceptData posted to the handler created along with the service.
 */
package com.lanlaren.wisecity.net.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class HttpConnectionService extends Service {

    public static final String RECEIVER_SERVICE = "com.lanlaren.wisecity.internet.service";

    public static final String CONNECTION_URL = "url";
    public static final String BUNDLE_RESULT = "result";
    public static final String BUNDLE_FILE_KEY = "bundle_file";

    public static final String ACTION_DO_GET = "action_doget_wisecity";
    public static final String ACTION_DO_POST = "action_dopost_wisecity";

    public static int GET = 0;
    public static int POST = 1;

    /**
     * Created when the service is constructed, which happens on the main thread, so
     * CallbackRunnable runs there.
     */
    Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {

        return new MBinder();
    }

    public interface MCallBack {
        public void callback(String result);
    }

    @Override
    public void onStart(final Intent intent, int startId) {
        super.onStart(intent, startId);

        if (intent != null) {

            final String url = intent.getStringExtra(CONNECTION_URL);
            // Removed so the URL is not sent again as a request parameter, because the remaining
            // extras become the request's params.
            intent.removeExtra(CONNECTION_URL);

            // One new thread per start. When a request fails with IOException or TimeoutException,
            // a broadcast with a null result is sent.
            new Thread() {

                public void run() {

                    try {
                        if (ACTION_DO_GET.equals(intent.getAction())) {
                            String res = HttpConnectionUtils.doGet(url, intent.getExtras());
                            doSendBroadcast(res);
                        } else if (ACTION_DO_POST.equals(intent.getAction())) {

                            Bundle bundle = intent.getExtras();
                            // A nested bundle under BUNDLE_FILE_KEY switches to doPost4Multipart,
                            // which takes that bundle as fileParams; without it the request is a
                            // plain form POST.
                            Bundle b2 = bundle.getBundle(BUNDLE_FILE_KEY);

                            String res;
                            if (b2 == null) {
                                res = HttpConnectionUtils.doPost(url, intent.getExtras());
                            } else {
                                res = HttpConnectionUtils.doPost4Multipart(url, bundle, b2);
                            }

                            doSendBroadcast(res);
                        }

                    } catch (IOException e) {
                        // Non-200 replies end up here too, because getResponseBody throws
                        // ConnectException, an IOException.
                        doSendBroadcast(null);
                    } catch (TimeoutException e) {
                        doSendBroadcast(null);
                    }

                }
            }.start();

        }

    }

    public void doConnServer(String url, HttpConnectionUtils.Verb v, Bundle params, final HttpAccpetCallBackInterface mCallback) {
        doConnServerUpload(url, v, params, null, mCallback);
    }

    /**
     * A non-null mFileParams always means a multipart POST, whatever mVerb is.
     */
    public void doConnServerUpload(final String mUrl, final HttpConnectionUtils.Verb mVerb, final Bundle mParams,
            final Bundle mFileParams, final HttpAccpetCallBackInterface mCallback) {

        new Thread() {

            public void run() {
                if (null == handler) {
                    handler = new Handler();
                }

                String res = null;

                try {

                    if (null == mFileParams) {
                        switch (mVerb) {
                        case GET:
                            res = HttpConnectionUtils.doGet(mUrl, mParams);
                            break;
                        case POST:
                            res = HttpConnectionUtils.doPost(mUrl, mParams);
                            break;
                        default:
                            res = "HttpConnectionUtils.doConnServer.Thread.run.switch.default....!!!";
                            break;
                        }
                    } else {
                        res = HttpConnectionUtils.doPost4Multipart(mUrl, mParams, mFileParams);
                    }

                    // A null or empty body is treated as malformed data and reported through
                    // onDataIllegal.
                    if (null == res || res.equals("")) {
                        throw new JSONException("json--> " + res + " <--");
                    }
                } catch (IOException e) {
                    // The failure callbacks run on this worker thread, not through the handler.
                    mCallback.onInternetBroken();
                    return;
                } catch (TimeoutException e) {
                    mCallback.onConnTimeOut();
                    return;
                } catch (JSONException e) {
                    mCallback.onDataIllegal();
                    return;
                } finally {
                    // finally runs after the catch blocks' returns as well, so onAcceptData is
                    // posted in every case. res is null when a request threw and empty when the
                    // body was empty.
                    handler.post(new CallbackRunnable(mCallback, res));
                }

            }

        }.start();
    }

    /**
     * Carries one result to onAcceptData on the handler's thread.
     */
    class CallbackRunnable implements Runnable {
        HttpAccpetCallBackInterface mCallback;

        String res;

        public CallbackRunnable(HttpAccpetCallBackInterface mCallback, String res) {
            this.mCallback = mCallback;
            this.res = res;
        }

        @Override
        public void run() {
            mCallback.onAcceptData(res);
        }
    }

    public void doSendBroadcast(String res) {
        Intent mIntent = new Intent(RECEIVER_SERVICE);
        mIntent.putExtra(BUNDLE_RESULT, res);
        this.sendBroadcast(mIntent);
    }

    /**
     * Hands bound clients the service instance so they can call doConnServer directly.
     */
    public class MBinder extends Binder {
        public HttpConnectionService getService() {
            return HttpConnectionService.this;
        }

    }
}
