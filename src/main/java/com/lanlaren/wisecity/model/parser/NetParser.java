/*
 * Turns a finished HTTP request into a parsed result. The constructor installs an engine listener
 * that sends a completed response to doParsedData and a failed one to doParseError, and ignores
 * header and progress callbacks. doParsedData hands the body bytes to the subclass's parseData. It
 * then reports the outcome to the optional OnParseListener and, when parseCallbackIntent is set,
 * as a broadcast carrying the url, status code, headers, success flag and parsed object. Callers
 * set onParseListener and parseCallbackIntent before the request runs, because both are read only
 * when the engine calls back.
 */
package com.lanlaren.wisecity.model.parser;

import android.content.Intent;

import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.net.HttpAsyncEngine;
import com.lanlaren.wisecity.net.NetRequest;
import com.lanlaren.wisecity.net.NetResponse;
import com.lanlaren.wisecity.utils.GLog;

import java.io.Serializable;
import java.util.Hashtable;

import org.apache.http.HttpResponse;

public abstract class NetParser extends NetRequest {

	private static final long serialVersionUID = 6738240792298823179L;
	
	public String tag;
	public OnParseListener onParseListener;
    /**
     * Optional Intent that receives the outcome extras and is broadcast through the application
     * context on both success and failure.
     */
    public Intent parseCallbackIntent;

	public NetParser() {
		super();
		// Clears the callback intent inherited from NetRequest; outcomes from this class go out
		// through parseCallbackIntent instead.
		callbackIntent = null;
		
		onRequestListener = new HttpAsyncEngine.OnHttpRequestListener() {
			@Override
			public void onRequstError(NetResponse response) {
				doParseError(response);
			}
			@Override
			public void onReceiveReponse(HttpResponse reponse) {
			}
			@Override
			public void onResponseProgress(HttpResponse reponse,
					byte[] mResponseDataBytes, int performCount, int totalLength) {
			}
			@Override
			public void onRequstComplete(NetResponse response) {
				doParsedData(response);
			}
		};
	}

	private void doParsedData(final NetResponse netResponse) {
		// Request metadata is attached before parsing so the broadcast carries it whether parsing
		// succeeds or fails.
		if (parseCallbackIntent != null) {
		    parseCallbackIntent.putExtra("QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_ORIGINAL_URL_KEY", netResponse.url);
		    parseCallbackIntent.putExtra("QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_STATECODE_KEY", netResponse.stateCode);
		    parseCallbackIntent.putExtra("QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_HTTPRESPONSE_HEADERS_KEY", netResponse.responseHeaders);
		}

		try {
		    // A null or zero-length body counts as a failure, and parseData is not called.
		    if (netResponse.responseData != null && netResponse.responseData.length > 0) {
		        // parseData may throw; any exception lands in the catch below and is reported the
		        // same way as an empty body.
		        Serializable result = parseData(netResponse.responseData,
		                netResponse);
		        
		        if (parseCallbackIntent != null) {
		            parseCallbackIntent.putExtra("QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_SUCCESS_KEY", true);
		            parseCallbackIntent.putExtra("QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_PARSED_DATA_KEY", result);
		        }

		        // Both channels can fire for one response: the listener is called here, and the
		        // Intent is broadcast at the end of the method.
		        if (onParseListener != null) {
		            // If the listener itself throws, the catch below also calls onParseError and
		            // sets the broadcast flag to false.
		            onParseListener.onParseComplete(netResponse, result);
		        }
		    } else {
                if (parseCallbackIntent != null) {
                    parseCallbackIntent.putExtra("QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_SUCCESS_KEY", false);
                }

                if (onParseListener != null) {
                    onParseListener.onParseError(netResponse);
                }
		    }
		} catch (Exception e) {
		    GLog.e("解析数据错误", e);
            if (parseCallbackIntent != null) {
                parseCallbackIntent.putExtra("QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_SUCCESS_KEY", false);
            }

            if (onParseListener != null) {
                onParseListener.onParseError(netResponse);
            }
		}
		// The broadcast is sent once, after whichever branch ran, so the success flag has been set
		// by then.
		if (parseCallbackIntent != null) {
			WCApplication.getApplication().sendBroadcast(parseCallbackIntent);
		}
	}
	
	/**
	 * Handles transport failures. It marks the request cancelled, uses status -1 and null headers
	 * when there is no response, and notifies exactly one channel, unlike doParsedData, which may
	 * notify both.
	 */
	private void doParseError(NetResponse response) {
		GLog.e("doParseError....", "=========");
		isCancelled = true;
		int stateCode = -1;
		Hashtable<String, String> responseHeaders = null;
		if (response != null) {
			stateCode = response.stateCode;
			responseHeaders = response.responseHeaders;
		}
		else {
			// Gives the listener an empty response instead of null.
			response = new NetResponse();
		}
		if (onParseListener != null) {
			GLog.e("onParseListener....", "=========");
			onParseListener.onParseError(response);
		}
		else if (parseCallbackIntent == null) {
			Intent intent = new Intent();
			intent.setAction("com.tencent.qqsports.action.QQSPORTS_INTENT_ACTION_DATA_PARSE_COMPLETE");
			// Uses the request's own url field, so the url is reported even when the response was
			// null.
			intent.putExtra("QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_ORIGINAL_URL_KEY", url);
			intent.putExtra("QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_STATECODE_KEY", stateCode);
			intent.putExtra("QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_HTTPRESPONSE_HEADERS_KEY", responseHeaders);
			intent.putExtra("QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_SUCCESS_KEY", false);
			GLog.e("parseCallbackIntent  is  null....", "=========" + responseHeaders);
			WCApplication.getApplication().sendBroadcast(intent);
		}
		else {
			parseCallbackIntent.putExtra("QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_ORIGINAL_URL_KEY", url);
			parseCallbackIntent.putExtra("QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_STATECODE_KEY", stateCode);
			parseCallbackIntent.putExtra("QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_HTTPRESPONSE_HEADERS_KEY", responseHeaders);
			parseCallbackIntent.putExtra("QQSPORTS_DATA_KEY_DATA_PARSE_COMPLETE_SUCCESS_KEY", false);
			WCApplication.getApplication().sendBroadcast(parseCallbackIntent);
			GLog.e("parseCallbackIntent is  not  null....", "=========");
		}

	}

	/**
	 * Returns the parsed result for the raw body; any exception it throws becomes onParseError and
	 * a false success flag.
	 */
	protected abstract Serializable parseData(final byte[] data, final NetResponse response) throws Exception ;

	public interface OnParseListener {

		public abstract void onParseComplete(final NetResponse response,
				final Serializable parsedObject);

		public abstract void onParseError(final NetResponse response);

	}

	
}
