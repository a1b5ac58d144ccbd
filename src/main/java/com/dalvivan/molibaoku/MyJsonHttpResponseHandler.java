package com.dalvivan.molibaoku;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Reads the backend's answer {status, mod, message, data}: status 0 goes to onDataSuccess, any
 * other to onDataFailure. data is the JSON text of the answer's data.
 */
public abstract class MyJsonHttpResponseHandler extends JsonHttpResponseHandler {

	public abstract void onDataSuccess(int status, String mod, String message, String data, JSONObject obj);

	public abstract void onDataFailure(int status, String mod, String message, String data, JSONObject obj);

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		int status = response.optInt("status", -1);
		String mod = response.optString("mod");
		String message = response.optString("message");
		Object data = response.opt("data");
		String dataText = data == null || data == JSONObject.NULL ? "" : data.toString();
		if (status == 0) {
			onDataSuccess(status, mod, message, dataText, response);
		} else {
			onDataFailure(status, mod, message, dataText, response);
		}
	}

	/**
	 * A request that failed with no JSON answer also reaches the text form of onFailure.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		onFailure(statusCode, headers, (String) null, throwable);
	}
}
