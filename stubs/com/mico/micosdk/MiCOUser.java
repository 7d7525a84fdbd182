package com.mico.micosdk;

import android.util.Log;

import com.belderix.callbacks.UserCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the vendor SDK's account client: signs users up and in, and reads their bound
 * devices, from the device cloud's stand-in (MiCOCloud). Only the members MiCO2SDK calls.
 */
public class MiCOUser {
	private static final String TAG = "MiCOUser";

	public void getVerifyCode(String loginname, String appid, UserCallBack usercb) {
		if (!loginname.matches("\\d+") && !loginname.contains("@")) {
			usercb.onFailure(MiCOCloud.BAD_REQUEST, MiCOCloud.error("loginname is no phone number or e-mail address"));
			return;
		}
		String code = MiCOCloud.code();
		MiCOCloud.verifyCodes.put(loginname, code);
		// the log stands for the SMS or e-mail that carries the code
		Log.i(TAG, "verify code for " + loginname + ": " + code);
		usercb.onSuccess(MiCOCloud.object("loginname", loginname).toString());
	}

	public void checkVerifyCode(String loginname, String vercode, String appid, UserCallBack usercb) {
		if (!vercode.equals(MiCOCloud.verifyCodes.get(loginname))) {
			usercb.onFailure(MiCOCloud.BAD_REQUEST, MiCOCloud.error("wrong verify code"));
			return;
		}
		usercb.onSuccess(MiCOCloud.token(MiCOCloud.signUpTokens, loginname));
	}

	public void register(String password1, String password2, UserCallBack usercb, String token) {
		String loginname = MiCOCloud.signUpTokens.get(token);
		if (loginname == null) {
			usercb.onFailure(MiCOCloud.BAD_TOKEN, MiCOCloud.error("token not from checkVerifyCode"));
		} else if (!password1.equals(password2)) {
			usercb.onFailure(MiCOCloud.BAD_REQUEST, MiCOCloud.error("passwords differ"));
		} else {
			MiCOCloud.passwords.put(loginname, password1);
			usercb.onSuccess(MiCOCloud.object("loginname", loginname).toString());
		}
	}

	public void login(String loginname, String password, String appid, UserCallBack usercb) {
		if (!password.equals(MiCOCloud.passwords.get(loginname))) {
			usercb.onFailure(MiCOCloud.BAD_REQUEST, MiCOCloud.error("wrong loginname or password"));
			return;
		}
		usercb.onSuccess(MiCOCloud.token(MiCOCloud.userTokens, loginname));
	}

	public void refreshToken(String token, UserCallBack usercb) {
		String user = MiCOCloud.user(token, usercb::onFailure);
		if (user == null) return;
		MiCOCloud.userTokens.remove(token);
		usercb.onSuccess(MiCOCloud.token(MiCOCloud.userTokens, user));
	}

	public void getDeviceList(UserCallBack usercb, String token) {
		String user = MiCOCloud.user(token, usercb::onFailure);
		if (user == null) return;
		usercb.onSuccess(MiCOCloud.object("devices", new JSONArray(MiCOCloud.bindings(user).values())).toString());
	}

	public void getDeviceInfo(String deviceid, UserCallBack usercb, String token) {
		String user = MiCOCloud.user(token, usercb::onFailure);
		if (user == null) return;
		JSONObject binding = MiCOCloud.bindings(user).get(deviceid);
		if (binding == null) {
			usercb.onFailure(MiCOCloud.NOT_FOUND, MiCOCloud.error("device not bound to this user"));
			return;
		}
		usercb.onSuccess(binding.toString());
	}
}
