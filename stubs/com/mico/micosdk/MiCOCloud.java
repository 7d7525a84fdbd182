package com.mico.micosdk;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the device cloud, a server that can't be had here: accounts, tokens, devices and
 * bindings, kept in memory for the life of the process and shared by MiCOUser and MiCODevice.
 * Failures answer the stand-in's own codes with a JSON message such as {"error":"..."}.
 */
class MiCOCloud {
	static final int BAD_REQUEST = 4000;
	static final int BAD_TOKEN = 4001;
	static final int FORBIDDEN = 4003;
	static final int NOT_FOUND = 4004;

	static final class Device {
		String ip, devicepw, owner, sharecode;
	}

	interface Failure {
		void onFailure(int code, String message);
	}

	private static final SecureRandom random = new SecureRandom();
	// loginname -> last verify code sent
	static final Map<String, String> verifyCodes = new HashMap<>();
	// token from checkVerifyCode -> loginname
	static final Map<String, String> signUpTokens = new HashMap<>();
	// loginname -> password
	static final Map<String, String> passwords = new HashMap<>();
	// user token in force -> loginname
	static final Map<String, String> userTokens = new HashMap<>();
	// deviceid -> device
	static final Map<String, Device> devices = new HashMap<>();
	// loginname -> deviceid -> binding
	private static final Map<String, Map<String, JSONObject>> bindings = new HashMap<>();

	// a new token for loginname, kept in tokens, as the answer {"token":...}
	static String token(Map<String, String> tokens, String loginname) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, loginname);
		return object("token", token).toString();
	}

	// a random 6-digit code
	static String code() {
		return String.format("%06d", random.nextInt(1000000));
	}

	static JSONObject object(Object... namesAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			map.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return new JSONObject(map);
	}

	static String error(String message) {
		return object("error", message).toString();
	}

	// the loginname whose user token is in force, or null once onFailure is answered
	static String user(String token, Failure cb) {
		String user = userTokens.get(token);
		if (user == null) {
			cb.onFailure(BAD_TOKEN, error("token not in force"));
		}
		return user;
	}

	// the user's bindings by deviceid
	static Map<String, JSONObject> bindings(String user) {
		return bindings.computeIfAbsent(user, k -> new LinkedHashMap<>());
	}

	static JSONObject bind(String user, String deviceid, int role, String bindingtype, boolean iscallback) {
		JSONObject binding = object("deviceid", deviceid, "ip", devices.get(deviceid).ip, "role", role,
				"bindingtype", bindingtype, "iscallback", iscallback);
		bindings(user).put(deviceid, binding);
		return binding;
	}
}
