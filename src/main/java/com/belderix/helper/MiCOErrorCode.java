package com.belderix.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error code helper class
 */
public class MiCOErrorCode {
	/**
	 * These fields are static but are only filled in by the constructor, so they stay null until
	 * some MiCOErrorCode has been built; every new instance rebuilds them.
	 */
	public static JSONObject _SUCCESS;
	public static JSONObject _USER_CANCEL;
	public static JSONObject _NOT_LOGIN;
	public static JSONObject _PARA_EMPTY;
	public static JSONObject _ONFAILURE;
	public static JSONObject _JSON_ERROR;
	
	public MiCOErrorCode() {
		try {
			_SUCCESS = new JSONObject("{\"code\":0,\"message\":\"success\"}");
			_USER_CANCEL = new JSONObject("{\"code\":1003,\"message\":\"取消\"}");
			_NOT_LOGIN = new JSONObject("{\"code\":9000,\"message\":\"未登陆\"}");
			_PARA_EMPTY = new JSONObject("{\"code\":9001,\"message\":\"请求参数错误\"}");
			_JSON_ERROR = new JSONObject("{\"code\":9003,\"message\":\"Json Exception\"}");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the failure object with the message as a JSON string.
	 */
	public JSONObject setFailureCode(int code,String message) {
		if(!FunctionHelper.checkPara(message)) {
			message = "";
		}
		try {
			_ONFAILURE = new JSONObject().put("code", code).put("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return _ONFAILURE;
	}
	
	/**
	 * Unlike setFailureCode, the message is put in unquoted, so it must itself be valid JSON (an
	 * object, array, number or quoted string). A null or empty message becomes an empty string.
	 */
	public JSONObject setFailureJsonCode(int code,String message) {
		if(!FunctionHelper.checkPara(message)) {
			message = "\"\"";
		}
		try {
			_ONFAILURE = new JSONObject("{\"code\":"+code+",\"message\":"+message+"}");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return _ONFAILURE;
	}

	/**
	 * Returns _JSON_ERROR when the text is not a JSON object, so a plain-text success message
	 * still reaches the caller as an error-shaped object with code 9003.
	 */
	public JSONObject setSuccJson(String message) {
		try {
			return new JSONObject(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return _JSON_ERROR;
	}
}
