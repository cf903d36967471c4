/*
 * Sends one authenticated REST request through BrarotroRestClient and reduces the outcome to a
 * single int code. run adds a Basic Push-Authorization header and makes up to three tries, with an
 * exponential wait between them. It returns OPERATION_COMPLETED, a mapped HTTP error,
 * OPERATION_FAILED, or ERROR_PUSH_SERVICE_NOT_AVAILABLE. doInBackground runs the same blocking
 * call on a new thread and delivers the result to a MessageSentListener through a Handler.
 */
package com.brarotro.push.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.brarotro.push.lib.util.Prefs;
import com.brarotro.push.lib.util.Util;

import org.json.JSONObject;

public class SendPostMessage {
	public static final int GET							= 1;
	public static final int POST						= 2;
	public static final int PUT							= 3;

	private static final int MAX_RETRY_COUNT 			= 3;
	private static final int SEND_REQUEST_WAIT_SECONDS	= 1;

	// Operation response messages
	public static final int OPERATION_COMPLETED 		= 11;
	/**
	 * The operation codes (11 to 13), the value 2 and the HTTP-valued error codes never overlap,
	 * so one int can carry any of them.
	 */
	public static final int OPERATION_FAILED 			= 12;
	public static final int OPERATION_RETRY				= 13;
	// Error code responses
	public static final int ERROR_PUSH_SERVICE_NOT_AVAILABLE = 2;
	public static final int ERROR_BAD_REQUEST 			= 400;
	public static final int ERROR_UNAUTHORIZED 			= 401;
	public static final int ERROR_FORBIDDEN 			= 403;
	public static final int ERROR_NOT_FOUND 			= 404;
	public static final int ERROR_METHOD_NOT_ALLOWED 	= 405;
	public static final int ERROR_GONE 					= 410;
	public static final int ERROR_INTERNAL_SERVER_ERROR = 500;
	
	private BrarotroRestClient rest;
	private JSONObject modelObject;
	/**
	 * Stays POST for the (url, model) constructor, which does not set it.
	 */
	private int method = POST;
	private int backoff = SEND_REQUEST_WAIT_SECONDS * 1000;
	
	/**
	 * POST or PUT method
	 * 
	 * @param urlString
	 * @param modelObject
	 * @param method
	 */
	public SendPostMessage(String urlString, JSONObject modelObject, int method) {
		this.modelObject = modelObject;
		this.method = method;
		rest = new BrarotroRestClient(urlString);
	}
	
	/**
	 * GET, POST and PUT method
	 * 
	 * @param urlString
	 * @param method
	 */
	public SendPostMessage(String urlString, int method) {
		// No model is set here, so exec sends POST and PUT requests without a JSON body unless
		// params were added with addParam or addParams.
		this.method = method;
		rest = new BrarotroRestClient(urlString);
	}

	/**
	 * POST method
	 * 
	 * @param urlString
	 * @param modelObject
	 */
	public SendPostMessage(String urlString, JSONObject modelObject) {
		this.modelObject = modelObject;
		rest = new BrarotroRestClient(urlString);
	}

	/**
	 * Blocking execution
	 * 
	 * @return operation message ({@link SendPostMessage#OPERATION_COMPLETED} etc)
	 */
	public int run(Context context){
		// Add authorization token
		addHeaders(context);
		
		// Retry in case there is a problem with connection.
		for (int i = 0; i < MAX_RETRY_COUNT; i++) {
			Util.LogDebug("Performing request try #" + String.valueOf(i + 1) + " (of " + MAX_RETRY_COUNT + ")");
			try {
				int operationSuccess = OPERATION_RETRY;
				// Being offline counts the same as an unmapped response: the try is used up and
				// the loop waits before the next one.
				if (Util.isNetworkConnected(context)) {
					operationSuccess = exec(modelObject);
				}

				// Any mapped HTTP result ends the loop at once. Only unmapped codes, a failed
				// connection and the offline case are retried.
				if (operationSuccess != OPERATION_RETRY) {
					return operationSuccess;
				} else if (MAX_RETRY_COUNT > i + 1) {
					try {
						Util.LogDebug("Waiting " + backoff / 1000 + " seconds until retry...");
						// The wait starts at 1000 ms and doubles after each wait: try 1 fails,
						// wait 1000 ms; try 2 fails, wait 2000 ms; try 3 fails and the loop ends
						// with no wait.
						Thread.sleep(backoff);
					} catch (InterruptedException e) {
						Util.LogError("Thread interrupted. Received message 'OPERATION_FAILED'", this);
						return OPERATION_FAILED;
					}
					backoff *= 2;
				}
			} catch (Exception e) {
				Util.LogError(e.toString(), this);
				// Any exception from exec, including one thrown by rest.execute, ends the run at
				// once with OPERATION_FAILED and no further try.
				return OPERATION_FAILED;
			}
		}
		// A problem with connection that can't be fixed
		Util.LogDebug("Received message 'PUSH_SERVICE_NOT_AVAILABLE' - Brarotro Push Service is not available.", this);
		// Reached only when all three tries returned OPERATION_RETRY.
		return ERROR_PUSH_SERVICE_NOT_AVAILABLE;
	}
	
	private void addHeaders(Context context){
		Prefs prefs = new Prefs(context);
		// The header value is the Base64 of "applicationId:applicationSecret". NO_WRAP keeps line
		// breaks out of the header value.
		String base64 = Base64.encodeToString((prefs.getApplicationId() + ":" +
					prefs.getApplicationSecret()).getBytes(), Base64.NO_WRAP);
		
		rest.addHeader("Push-Authorization", "Basic " + base64);
	}
	
	/**
	 * Executes the request with the configured method
	 * 
	 * @return operation message ({@link SendPostMessage#OPERATION_COMPLETED} etc)
	 */
	private int exec(JSONObject modelObject) throws Exception{
		switch (method) {
			case GET:
				rest.execute(GET);
				break;
			case POST:
				if(modelObject != null){
					rest.addParams(modelObject);
				}
				rest.execute(POST);
				break;
			case PUT:
				if(modelObject != null){
					rest.addParams(modelObject);
				}
				rest.execute(PUT);
				break;
		}

		int responseCode = getResponseCode();
		switch (responseCode) {
			// 200, 201, 202 and 204 count as success. Every other unlisted status, such as 503,
			// falls to default and is retried by run.
			case 201:
			case 202:
			case 204:
			case 200: 
				Util.LogDebug("Received message 'OPERATION_COMPLETED'", this);
				return OPERATION_COMPLETED;
			case 400:
				Util.LogDebug("Received message 'BAD_REQUEST'", this);
				return ERROR_BAD_REQUEST;
			case 401:
				Util.LogDebug("Received message 'UNAUTHORIZED'", this);
				return ERROR_UNAUTHORIZED;
			case 403:
				Util.LogDebug("Received message 'FORBIDDEN'", this);
				return ERROR_FORBIDDEN;
			case 404:
				Util.LogDebug("Received message 'NOT_FOUND'", this);
				return ERROR_NOT_FOUND;
			case 405:
				Util.LogDebug("Received message 'METHOD_NOT_ALLOWED'", this);
				return ERROR_METHOD_NOT_ALLOWED;
			case 410:
				Util.LogDebug("Received message 'GONE'", this);
				return ERROR_GONE;
			case 500:
				Util.LogDebug("Received message 'INTERNAL_SERVER_ERROR'", this);
				return ERROR_INTERNAL_SERVER_ERROR;
			default:
				return SendPostMessage.OPERATION_RETRY;
		}
	}

	/**
	 * Runs the request in a background thread
	 * 
	 * @param context
	 * @param messageSentListener
	 */
	public void doInBackground(final Context context, final MessageSentListener messageSentListener) {
		// This handler works asynchronous. It receives the message and
		// execute the method onSendSuccess or onSendFailed
		final Handler networkOperationCompleteHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.what is the value run returned. Every value run can return has a case here,
				// and OPERATION_RETRY never arrives because run does not return it.
				switch (msg.what) {
					case OPERATION_COMPLETED:
						if (messageSentListener != null)
							messageSentListener.onSendSuccess();
						break;
						
					case OPERATION_FAILED:
						if (messageSentListener != null)
							messageSentListener.onSendFailed(MessageSentListener.OPERATION_FAILED);
						break;
						
					case ERROR_BAD_REQUEST:
						if (messageSentListener != null)
							messageSentListener.onSendFailed(MessageSentListener.ERROR_BAD_REQUEST);
						break;
						
					case ERROR_UNAUTHORIZED:
						if (messageSentListener != null)
							messageSentListener.onSendFailed(MessageSentListener.ERROR_UNAUTHORIZED);
						break;
						
					case ERROR_FORBIDDEN:
						if (messageSentListener != null)
							messageSentListener.onSendFailed(MessageSentListener.ERROR_FORBIDDEN);
						break;
						
					case ERROR_NOT_FOUND:
						if (messageSentListener != null)
							messageSentListener.onSendFailed(MessageSentListener.ERROR_NOT_FOUND);
						break;
						
					case ERROR_GONE:
						if (messageSentListener != null)
							messageSentListener.onSendFailed(MessageSentListener.ERROR_GONE);
						break;
						
					case ERROR_METHOD_NOT_ALLOWED:
						if (messageSentListener != null)
							messageSentListener.onSendFailed(MessageSentListener.ERROR_METHOD_NOT_ALLOWED);
						break;
						
					case ERROR_PUSH_SERVICE_NOT_AVAILABLE:
						if (messageSentListener != null)
							messageSentListener.onSendFailed(MessageSentListener.ERROR_PUSH_SERVICE_NOT_AVAILABLE);
						break;
						
					case ERROR_INTERNAL_SERVER_ERROR:
						if (messageSentListener != null)
							messageSentListener.onSendFailed(MessageSentListener.ERROR_INTERNAL_SERVER_ERROR);
						break;
				}
			}
		};

		// This does the networking stuff
		Thread networkThread = new Thread(new Runnable() {
			public void run() {
				int operationResult = SendPostMessage.this.run(context);
				// The Handler was created on the thread that called doInBackground, so the
				// listener callbacks run on that thread. That thread needs a Looper.
				networkOperationCompleteHandler.sendEmptyMessage(operationResult);
			}
		});
		networkThread.start();
	}
	
	/**
	 * Get response code
	 * 
	 * @return
	 */
	public int getResponseCode(){
		// Reflects the last request executed by rest.
		return rest.getResponseCode();
	}
	
	/**
	 * Get message
	 * 
	 * @return
	 */
	public String getMessage(){
		return rest.getMessage();
	}
	
	/**
	 * Get server response
	 * 
	 * @return
	 */
	public String getResponse(){
		return rest.getResponse();
	}

	public void addParam(String name, String value){
		rest.addParam(name, value);
	}
	
	public void addParams(JSONObject jsonParams){
		rest.addParams(jsonParams);
	}
	
	/**
	 * These constants have the same values as the outer class codes, so a code passed to
	 * onSendFailed can be compared with either set.
	 */
	public interface MessageSentListener {
		public static final int ERROR_PUSH_SERVICE_NOT_AVAILABLE = 2;
		public static final int ERROR_BAD_REQUEST 			= 400;
		public static final int ERROR_UNAUTHORIZED 			= 401;
		public static final int ERROR_FORBIDDEN 			= 403;
		public static final int ERROR_NOT_FOUND 			= 404;
		public static final int ERROR_METHOD_NOT_ALLOWED 	= 405;
		public static final int ERROR_GONE 					= 410;
		public static final int ERROR_INTERNAL_SERVER_ERROR = 500;
		public static final int OPERATION_FAILED 			= 12;

		public void onSendSuccess();
		public void onSendFailed(int failedMessage);
	}
}
