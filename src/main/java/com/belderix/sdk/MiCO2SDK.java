/*
 * Bridges JavaScript calls from a UZWebView to the MiCOUser and MiCODevice SDK objects. Each
 * jsmethod_ reads its named parameters from the UZModuleContext, rejects any missing or empty
 * required one with the _PARA_EMPTY error, and otherwise starts an asynchronous SDK call. The SDK
 * callback turns its string result into a JSONObject through MiCOErrorCode and hands it to
 * execCallBack, which answers the stored context. Account and device calls share the single
 * mJsCallback field, while device search uses its own mNDSCallBack so search results can keep
 * arriving alongside other requests. A reply sent with deleteJsFunction true ends the JavaScript
 * callback and clears the stored context.
 */
package com.belderix.sdk;

import android.os.Build;
import android.webkit.WebView;

import com.mico.micosdk.MiCODevice;
import com.mico.micosdk.MiCOUser;
import com.belderix.callbacks.EasyLinkCallBack;
import com.belderix.callbacks.ManageDeviceCallBack;
import com.belderix.callbacks.SearchDeviceCallBack;
import com.belderix.callbacks.UserCallBack;
import com.belderix.helper.FunctionHelper;
import com.belderix.helper.MiCOErrorCode;
import com.belderix.helper.ShareDeviceParams;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UZWeb module for Mico Cloud
 */
public class MiCO2SDK extends UZModule {
	/**
	 * Context of the latest account or device request. Every jsmethod except the search ones and
	 * openDebug overwrites it, so only one pending reply is tracked and an SDK callback answers
	 * whichever context was stored last. execCallBack nulls it after a final reply.
	 */
	private UZModuleContext mJsCallback;
	private MiCOUser micoUser;
	private MiCODevice micodev;
	private MiCOErrorCode errorCode;

	public MiCO2SDK(UZWebView webView) {
		super(webView);
		micoUser = new MiCOUser();
		micodev = new MiCODevice(getContext());
		// Constructing MiCOErrorCode fills its static result objects such as _PARA_EMPTY, which
		// indexCheckPara and startEasyLink use directly, so it must run before any jsmethod is
		// called.
		errorCode = new MiCOErrorCode();
	}

	/**
	 * 检验手机号或邮箱是否符合规则，向手机或邮箱发送验证码
	 * 
	 * @params loginname 验证的号码或邮箱
	 * @params appid 云账号申请的Appid
	 */
	public void jsmethod_test(UZModuleContext moduleContext) {
		// Sends the same getVerifyCode request, with the same parameters and replies, as
		// jsmethod_getVerifyCode.
		mJsCallback = moduleContext;
		String loginname = moduleContext.optString("loginname");
		String appid = moduleContext.optString("appid");
		if(indexCheckPara(loginname,appid)) {
			micoUser.getVerifyCode(loginname, appid, new UserCallBack() {

				@Override
				public void onSuccess(String message) {
					// setSuccJson parses the SDK message as JSON. Text that does not parse makes
					// the JavaScript success callback receive _JSON_ERROR (code 9003) instead.
					execCallBack("success", errorCode.setSuccJson(message), true);	
				}

				@Override
				public void onFailure(int code, String message) {
					execCallBack("error", errorCode.setFailureJsonCode(code,message), true);
				}
				
			});
		}
	}

	/**
	 * 检验手机号或邮箱是否符合规则，向手机或邮箱发送验证码
	 * 
	 * @params loginname 验证的号码或邮箱
	 * @params appid 云账号申请的Appid
	 */
	public void jsmethod_getVerifyCode(UZModuleContext moduleContext) {
		mJsCallback = moduleContext;
		String loginname = moduleContext.optString("loginname");
		String appid = moduleContext.optString("appid");
		// Both values must be non-null and non-empty. If not, indexCheckPara has already sent the
		// error and no SDK call is made.
		if(indexCheckPara(loginname,appid)) {
			micoUser.getVerifyCode(loginname, appid, new UserCallBack() {

				@Override
				public void onSuccess(String message) {
					execCallBack("success", errorCode.setSuccJson(message), true);	
				}

				@Override
				public void onFailure(int code, String message) {
					execCallBack("error", errorCode.setFailureJsonCode(code,message), true);
				}
				
			});
		}
	}
	
	/**
	 * 检验验证码是否正确
	 * 
	 * @params loginname 验证的号码或邮箱
	 * @params vercode 验证码
	 * @params appid 云账号申请的Appid
	 */
	public void jsmethod_checkVerifyCode(UZModuleContext moduleContext) {
		mJsCallback = moduleContext;
		String loginname = moduleContext.optString("loginname");
		String vercode = moduleContext.optString("vercode");
		String appid = moduleContext.optString("appid");
		if(indexCheckPara(loginname,vercode,appid)) {
			micoUser.checkVerifyCode(loginname,vercode,appid, new UserCallBack() {

				@Override
				public void onSuccess(String message) {
					execCallBack("success", errorCode.setSuccJson(message), true);	
				}

				@Override
				public void onFailure(int code, String message) {
					execCallBack("error", errorCode.setFailureJsonCode(code,message), true);
				}
				
			});
		}
	}
	
	/**
	 * 验证码验证通过后设置注册的密码
	 * 
	 * @params password1 密码
	 * @params password2 重复密码
	 * @params token 验证码验证成功后返回的token验证码
	 */
	public void jsmethod_setPassword(UZModuleContext moduleContext) {
		mJsCallback = moduleContext;
		String password1 = moduleContext.optString("password1");
		String password2 = moduleContext.optString("password2");
		String token = moduleContext.optString("token");
		// All three values only need to be non-empty, and password1 and password2 are not compared
		// here. register receives the token as its last argument, after the callback.
		if(indexCheckPara(password1,password2,token)) {
			micoUser.register(password1,password2, new UserCallBack() {

				@Override
				public void onSuccess(String message) {
					execCallBack("success", errorCode.setSuccJson(message), true);	
				}

				@Override
				public void onFailure(int code, String message) {
					execCallBack("error", errorCode.setFailureJsonCode(code,message), true);
				}
				
			}, token);
		}
	}
	
	/**
	 * 使用用户名和密码登陆
	 * 
	 * @params loginname 登陆的手机号或邮箱
	 * @params password 登陆密码
	 * @params appid 云账号申请的Appid
	 */
	public void jsmethod_login(UZModuleContext moduleContext) {
		mJsCallback = moduleContext;
		String loginname = moduleContext.optString("loginname");
		String password = moduleContext.optString("password");
		String appid = moduleContext.optString("appid");
		if(indexCheckPara(loginname,password,appid)) {
			micoUser.login(loginname,password,appid, new UserCallBack() {

				@Override
				public void onSuccess(String message) {
					execCallBack("success", errorCode.setSuccJson(message), true);	
				}

				@Override
				public void onFailure(int code, String message) {
					execCallBack("error", errorCode.setFailureJsonCode(code,message), true);
				}
				
			});
		}
	}
	
	/**
	 * 根据之前获取的Token刷新获取最新的Token
	 * 
	 * @params token 用户之前获取的token
	 */
	public void jsmethod_refreshToken(UZModuleContext moduleContext) {
		mJsCallback = moduleContext;
		String token = moduleContext.optString("token");
		if(indexCheckPara(token)) {
			micoUser.refreshToken(token, new UserCallBack() {

				@Override
				public void onSuccess(String message) {
					execCallBack("success", errorCode.setSuccJson(message), true);	
				}

				@Override
				public void onFailure(int code, String message) {
					execCallBack("error", errorCode.setFailureJsonCode(code,message), true);
				}
				
			});
		}
	}
	
	/**
	 * 获取当前连接热点的SSID值
	 * 
	 * @return result 返回当前连接的热点名称
	 */
	public void jsmethod_getSSID(UZModuleContext moduleContext) {
		mJsCallback = moduleContext;
		// Answers at once with no parameter check. JSONObject.quote escapes the SSID, so quotes or
		// backslashes in it still give valid JSON for setSuccJson.
		String ssid = micodev.getSSID();
		execCallBack("success", errorCode.setSuccJson("{\"ssid\":"+JSONObject.quote(ssid)+"}"), true);	
	}
	
	/**
	 * 发送SSID和ClientKey信息用于智能联机流程
	 * 
	 * @params ssid 发送给设备的SSID
	 * @params password 发送给设备通信用的密码
	 * @params runSecond easylink服务运行时长，默认60s
	 * @params sleeptime EasyLink发送数据间隔时间，默认20ms
	 * @params extraData 设备发送配置联接状态时需要反馈的数据
	 */
	public void jsmethod_startEasyLink(UZModuleContext moduleContext) {
		mJsCallback = moduleContext;
		String ssid = moduleContext.optString("ssid");
		String password = moduleContext.optString("password");
		// optInt gives 0 here, so 0 stands for an omitted value as well as an explicit zero.
		int runSecond = moduleContext.optInt("runSecond");
		int sleeptime = moduleContext.optInt("sleeptime");
		String extraData = moduleContext.optString("extraData");
		// With the zero defaults, runSecond becomes 60 * 1000 = 60000 and sleeptime becomes 20, so
		// only a negative value reaches the else branch.
		if(runSecond == 0) runSecond = 60 * 1000;
		if(sleeptime == 0) sleeptime = 20;
		// indexCheckPara runs first. When it fails it clears mJsCallback, so the else branch's
		// execCallBack then finds no context and sends nothing more.
		if(indexCheckPara(ssid,password) && runSecond > 0 && sleeptime > 0) {
			micodev.startEasyLink(ssid,password,runSecond,sleeptime, new EasyLinkCallBack() {

				@Override
				public void onSuccess(String message) {
					// A message equal to "success" is sent with deleteJsFunction false, so the
					// JavaScript callback stays registered for later EasyLink reports. Any other
					// message is a final reply that clears mJsCallback. "keep" and "success" take
					// the same path in execCallBack; only the flag differs.
					if("success".equals(message)) {
						execCallBack("keep", errorCode.setSuccJson("{\"message\":\""+message+"\"}"), false);	
					} else {
						execCallBack("keep", errorCode.setSuccJson("{\"message\":"+JSONObject.quote(message)+"}"), true);
					}
				}

				@Override
				public void onFailure(int code, String message) {
					execCallBack("error", errorCode.setFailureJsonCode(code,message), true);
				}
				
			},extraData);
		} else {
			// a negative runSecond or sleeptime; an empty parameter has already been answered
			execCallBack("error", MiCOErrorCode._PARA_EMPTY, true);
		}
	}
	
	/**
	 * 停止EasyLink服务，释放资源
	 */
	public void jsmethod_stopEasyLink(UZModuleContext moduleContext) {
		mJsCallback = moduleContext;
		// Overwrites mJsCallback, so from this point a still-open startEasyLink report goes to
		// this stop request's context.
		micodev.stopEasyLink(new EasyLinkCallBack() {

			@Override
			public void onSuccess(String message) {
				execCallBack("success", errorCode.setSuccJson("{\"message\":\""+message+"\"}"), true);	
			}

			@Override
			public void onFailure(int code, String message) {
				execCallBack("error", errorCode.setFailureJsonCode(code,message), true);
			}
			
		});
	}
	
	/**
	 * Kept apart from mJsCallback, so search reports reach their own JavaScript callback while
	 * account and device requests use mJsCallback.
	 */
	private UZModuleContext mNDSCallBack = null;
	/**
	 * 搜索局域网内 _easylink._tcp.local. 服务的设备
	 * 
	 * @return devices 搜索到设备的结果状态
	 */
	public void jsmethod_startSearchDevices(UZModuleContext moduleContext) {
		mNDSCallBack = moduleContext;
		String serviceName = "_easylink._tcp.local.";
		micodev.startSearchDevices(serviceName,new SearchDeviceCallBack() {

			@Override
			public void onSuccess(String message) {
				// deleteJsFunction false keeps the JavaScript callback alive, so each later
				// onDevicesFind can still report through it.
				mNDSCallBack.success(errorCode.setSuccJson("{\"message\":\""+message+"\"}"), false);
			}

			@Override
			public void onFailure(int code, String message) {
				mNDSCallBack.error(null, errorCode.setFailureJsonCode(code,message), true);
			}

			@Override
			public void onDevicesFind(JSONArray deviceStatus) {
				// deviceStatus.toString() yields JSON array text, so the reply parses to
				// {"devices":[...]} with one entry per element of the SDK's array.
				mNDSCallBack.success(errorCode.setSuccJson("{\"devices\":"+deviceStatus.toString()+"}"), false);
			}
			
		});
	}
	
	/**
	 * 停止局域网设备搜索
	 */
	public void jsmethod_stopSearchDevices(UZModuleContext moduleContext) {
		// Replaces the search context with this one, so the stop result, and any search report
		// arriving before a stop callback clears the field, goes to the caller of
		// stopSearchDevices.
		mNDSCallBack = moduleContext;
		micodev.stopSearchDevices(new SearchDeviceCallBack() {

			@Override
			public void onSuccess(String message) {
				mNDSCallBack.success(errorCode.setSuccJson("{\"message\":\""+message+"\"}"), true);
				// Cleared after the final stop reply, so a later startSearchDevices begins with a
				// fresh context.
				mNDSCallBack = null;
			}

			@Override
			public void onFailure(int code, String message) {
				mNDSCallBack.error(null, errorCode.setFailureJsonCode(code,message), true);
				mNDSCallBack = null;
			}
			
		});
	}
	
	/**
	 * 绑定局域网设备
	 * 
	 * @params ip 需要绑定的设备的IP地址
	 * @params token 之前获取ClientToken
	 */
	public void jsmethod_bindDevice(UZModuleContext moduleContext) {
		mJsCallback = moduleContext;
		String ip = moduleContext.optString("ip");
		String token = moduleContext.optString("token");
		// The token is only checked for emptiness here; bindDevice receives it separately, after
		// the callback argument.
		if (indexCheckPara(ip,token)) {
			micodev.bindDevice(ip,new ManageDeviceCallBack() {

				@Override
				public void onSuccess(String message) {
					execCallBack("success", errorCode.setSuccJson(message), true);	
				}

				@Override
				public void onFailure(int code, String message) {
					execCallBack("error", errorCode.setFailureJsonCode(code,message), true);
				}
				
			}, token);
		}
	}
	
	/**
	 * 解绑已绑定的设备
	 * 
	 * @params deviceid 需要解绑的设备ID
	 * @params token 之前获取ClientToken
	 */
	public void jsmethod_unBindDevice(UZModuleContext moduleContext) {
		mJsCallback = moduleContext;
		String deviceid = moduleContext.optString("deviceid");
		String token = moduleContext.optString("token");
		if(indexCheckPara(deviceid, token)) {
			micodev.unBindDevice(deviceid,new ManageDeviceCallBack() {

				@Override
				public void onSuccess(String message) {
					execCallBack("success", errorCode.setSuccJson(message), true);	
				}

				@Override
				public void onFailure(int code, String message) {
					execCallBack("error", errorCode.setFailureJsonCode(code,message), true);
				}
				
			}, token);
		}
	}
	
	/**
	 * 获取绑定的设备列表
	 * 
	 * @params token 之前获取ClientToken
	 * @return result 返回绑定的设备列表
	 */
	public void jsmethod_getDeviceList(UZModuleContext moduleContext) {
		mJsCallback = moduleContext;
		String token = moduleContext.optString("token");
		if(indexCheckPara(token)) {
			// Only the token is required, and getDeviceList receives it after the callback.
			micoUser.getDeviceList(new UserCallBack() {

				@Override
				public void onSuccess(String message) {
					execCallBack("success", errorCode.setSuccJson(message), true);	
				}

				@Override
				public void onFailure(int code, String message) {
					execCallBack("error", errorCode.setFailureJsonCode(code,message), true);
				}

			},token);
		}
	}
	
	/**
	 * 获取指定的设备信息
	 * 
	 * @params deviceid 需要获取的设备ID
	 * @params token 之前获取ClientToken
	 * @return deviceInfo 指定设备的详细信息
	 */
	public void jsmethod_getDeviceInfo(UZModuleContext moduleContext) {
		mJsCallback = moduleContext;
		String deviceid = moduleContext.optString("deviceid");
		String token = moduleContext.optString("token");
		if(indexCheckPara(deviceid, token)) {
			micoUser.getDeviceInfo(deviceid,new UserCallBack() {

				@Override
				public void onSuccess(String message) {
					execCallBack("success", errorCode.setSuccJson(message), true);	
				}

				@Override
				public void onFailure(int code, String message) {
					execCallBack("error", errorCode.setFailureJsonCode(code,message), true);
				}
				
			}, token);
		}
	}
	
	/**
	 * 请求设备分享用的验证码，分享给第三方使用
	 * 
	 * @params deviceid 需要分享设备的设备ID
	 * @params token 之前获取ClientToken
	 * @return result 验证码
	 */
	public void jsmethod_getShareVerCode(UZModuleContext moduleContext) {
		mJsCallback = moduleContext;
		String deviceid = moduleContext.optString("deviceid");
		String token = moduleContext.optString("token");
		if(indexCheckPara(deviceid, token)) {
			micodev.getShareVerCode(deviceid,new ManageDeviceCallBack() {

				@Override
				public void onSuccess(String message) {
					// The bare verification code is wrapped as {"vercode":"..."} text, which
					// setSuccJson then parses back into an object.
					execCallBack("success", errorCode.setSuccJson("{\"vercode\":\""+message+"\"}"), true);	
				}

				@Override
				public void onFailure(int code, String message) {
					execCallBack("error", errorCode.setFailureJsonCode(code,message), true);
				}
				
			}, token);
		}
	}
	
	/**
	 * 通过分享给用户的验证码进入设备管理
	 * 
	 * @params bindvercode 已分享的绑定验证码
	 * @params role 进入设备之后的权限级别[2,3]，默认为3
	 * @params bindingtype 用户定义的类型(例如 home, work, hotel, 默认为home)
	 * @params iscallback 请求者权限为2或3时是否需要管理员允许才能加入设备管理，默认为false
	 * @params deviceid 管理员设备ID
	 * @params devicepw 管理员设备密码
	 * @params token 用户的Token
	 */
	public void jsmethod_addDeviceByVerCode(UZModuleContext moduleContext) {
		mJsCallback = moduleContext;
		String bindvercode = moduleContext.optString("bindvercode");
		int role = moduleContext.optInt("role");
		String bindingtype = moduleContext.optString("bindingtype");
		boolean iscallback = moduleContext.optBoolean("iscallback");
		String deviceid = moduleContext.optString("deviceid");
		String devicepw = moduleContext.optString("devicepw");
		String token = moduleContext.optString("token");
		// role, bindingtype and iscallback are optional and not passed to indexCheckPara. The
		// other four values must be non-empty.
		if(indexCheckPara(bindvercode, deviceid, devicepw, token)) {
			ShareDeviceParams sdp = new ShareDeviceParams();
			sdp.bindvercode = bindvercode;
			// Role is kept only when it is 2 or 3. For example, an omitted role (0 from optInt) or
			// 5 becomes 3, while 2 stays 2.
			sdp.role = (role>1 && role<4) ? role : 3;
			// A missing or empty bindingtype becomes "home".
			sdp.bindingtype = FunctionHelper.checkPara(bindingtype) ? bindingtype : "home";
			sdp.iscallback = iscallback;
			sdp.deviceid = deviceid;
			sdp.devicepw = devicepw;
			// The token travels beside the ShareDeviceParams object rather than inside it.
			micodev.addDeviceByVerCode(sdp, new ManageDeviceCallBack() {

				@Override
				public void onSuccess(String message) {
					execCallBack("success", errorCode.setSuccJson(message), true);	
				}

				@Override
				public void onFailure(int code, String message) {
					execCallBack("error", errorCode.setFailureJsonCode(code,message), true);
				}
				
			}, token);
		}
	}
	
	/**
	 * 打开Android WEB调试
	 */
	public void jsmethod_openDebug(UZModuleContext moduleContext) {
		// WebView debugging exists only from API 19 (KitKat), so on older devices nothing happens.
		// On newer ones the static setting affects every WebView in the app process, and no reply
		// is sent to the JavaScript callback in either case.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
        }
	}
	
	// 参数检查工具类
	private boolean indexCheckPara(String... param) {
		// checkPara fails on a null array, on zero arguments, or on any null or "" element. A
		// whitespace-only value such as " " passes.
		if (FunctionHelper.checkPara(param)) {
			return true;
		}
		
		// The error goes to mJsCallback with deleteJsFunction true, so the request's context is
		// closed and cleared before the caller sees false.
		execCallBack("error", MiCOErrorCode._PARA_EMPTY, true);
		return false;
	}
	
	// 执行回调类
	private void execCallBack(String type, JSONObject result, boolean deleteJsFunction) {
		// A null context means no request is pending, or its final reply was already sent, so the
		// result is dropped.
		if (mJsCallback != null) {
			// "success" and "keep" both go to success(). Any other type, such as "error", goes to
			// error() with a null first argument.
			if (type.equals("success")) {
				mJsCallback.success(result, deleteJsFunction);
			} else if(type.equals("keep")) {
				mJsCallback.success(result, deleteJsFunction);
			} else {
				mJsCallback.error(null, result, deleteJsFunction);
			}
			// Clearing the context after a final reply turns any later callback from the same SDK
			// request into a no-op.
			if (deleteJsFunction) {
				mJsCallback = null;
			}
		}		
	}
}
