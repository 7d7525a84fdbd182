/*
 * Drives MiCO2SDK's jsmethod_ entry points as a page would, each through a Call context that
 * queues every success or error answer for the test to read in order. The account and device tests
 * go through signUp, which reads a verify code from the log, sets a password and logs in, so later
 * calls hold a user token. The EasyLink tests stand in for a device with a loopback UDP socket
 * named in the easylink.address property. The search test registers an mDNS service through its
 * own JmDNS on loopback. setUp builds a fresh module before each test.
 */
package com.belderix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

@RunWith(RobolectricTestRunner.class)
public class MiCO2SDKTest {
	private Application app;
	private MiCO2SDK module;

	// one JavaScript call, whose answers the test reads in order
	private static class Call extends UZModuleContext {
		/**
		 * A blocking queue, because EasyLink and search answers come from other threads. Polling
		 * with a timeout lets a test wait for them.
		 */
		final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();

		Call(JSONObject params) {
			super(params);
		}

		@Override
		public void success(JSONObject ret, boolean deleteJsFunction) {
			answers.add(new Object[] {"success", ret, deleteJsFunction});
		}

		@Override
		public void error(JSONObject ret, JSONObject err, boolean deleteJsFunction) {
			// Only err is kept, so next returns the error object for an error answer.
			answers.add(new Object[] {"error", err, deleteJsFunction});
		}

		/**
		 * Waits up to 10 seconds for the next answer, fails if none comes, checks its kind and
		 * deleteJsFunction, and returns its JSON.
		 */
		JSONObject next(String kind, boolean deleteJsFunction) throws InterruptedException {
			Object[] answer = answers.poll(10, TimeUnit.SECONDS);
			assertNotNull("no answer", answer);
			// The JSON sits on both sides, so a mismatch shows the whole answer, for example
			// expected "success {...}" but was "error {"code":4000,...}".
			assertEquals(kind + " " + answer[1], answer[0] + " " + answer[1]);
			assertEquals(deleteJsFunction, answer[2]);
			return (JSONObject) answer[1];
		}
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		module = new MiCO2SDK(new UZWebView(app));
	}

	/**
	 * Pairs alternate names and values: call(m, "token", t) gives {"token": t}. An odd count
	 * throws ArrayIndexOutOfBoundsException. The method runs at once, but its answers may come
	 * later.
	 */
	private Call call(Consumer<UZModuleContext> method, Object... namesAndValues) {
		Map<String, Object> params = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			params.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		Call call = new Call(new JSONObject(params));
		method.accept(call);
		return call;
	}

	// signs loginname up with the code read back from the log, logs in and gives the user token
	private String signUp(String loginname) throws Exception {
		call(module::jsmethod_getVerifyCode, "loginname", loginname, "appid", "app1").next("success", true);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MiCOUser");
		String code = logs.get(logs.size() - 1).msg.replaceAll(".*: ", "");
		// This sign-up token only serves setPassword; login below gives the user token every later
		// call needs.
		String token = call(module::jsmethod_checkVerifyCode, "loginname", loginname, "vercode", code, "appid", "app1")
				.next("success", true).getString("token");
		call(module::jsmethod_setPassword, "password1", "pw", "password2", "pw", "token", token).next("success", true);
		return call(module::jsmethod_login, "loginname", loginname, "password", "pw", "appid", "app1")
				.next("success", true).getString("token");
	}

	@Test
	public void emptyParameterAnswersParaEmpty() throws Exception {
		JSONObject err = call(module::jsmethod_login, "loginname", "", "password", "pw", "appid", "app1").next("error", true);
		assertEquals(9001, err.getInt("code"));
	}

	@Test
	public void signUpLogInAndRefreshToken() throws Exception {
		String token = signUp("13800000001");
		// Refreshing drops the old token, so the second getDeviceList with it must fail.
		String newToken = call(module::jsmethod_refreshToken, "token", token).next("success", true).getString("token");
		call(module::jsmethod_getDeviceList, "token", newToken).next("success", true);
		call(module::jsmethod_getDeviceList, "token", token).next("error", true);
	}

	@Test
	public void failureArrivesAsCodeAndJsonMessage() throws Exception {
		JSONObject err = call(module::jsmethod_checkVerifyCode, "loginname", "13800000002", "vercode", "1", "appid", "app1")
				.next("error", true);
		// The test expects the failure message as a nested JSON object, not as a string.
		assertEquals(4000, err.getInt("code"));
		assertEquals("wrong verify code", err.getJSONObject("message").getString("error"));
	}

	@Test
	public void bindShareAndUnbind() throws Exception {
		String owner = signUp("owner@example.com");
		JSONObject device = call(module::jsmethod_bindDevice, "ip", "192.0.2.10", "token", owner).next("success", true);
		String deviceid = device.getString("deviceid");
		call(module::jsmethod_bindDevice, "ip", "192.0.2.11", "token", owner).next("success", true);
		// Listed in bind order, so index 1 is the second device, 192.0.2.11.
		JSONArray devices = call(module::jsmethod_getDeviceList, "token", owner).next("success", true).getJSONArray("devices");
		assertEquals(2, devices.length());
		assertEquals("192.0.2.11", devices.getJSONObject(1).getString("ip"));
		assertEquals("192.0.2.10", call(module::jsmethod_getDeviceInfo, "deviceid", deviceid, "token", owner)
				.next("success", true).getString("ip"));

		String vercode = call(module::jsmethod_getShareVerCode, "deviceid", deviceid, "token", owner)
				.next("success", true).getString("vercode");
		String guest = signUp("guest@example.com");
		// Role 5 is passed, yet the test expects role 3 and bindingtype "home" in the answer.
		JSONObject binding = call(module::jsmethod_addDeviceByVerCode, "bindvercode", vercode, "role", 5, "deviceid",
				deviceid, "devicepw", device.getString("devicepw"), "token", guest).next("success", true);
		assertEquals(3, binding.getInt("role"));
		assertEquals("home", binding.getString("bindingtype"));

		// This removes only the guest's binding, so the guest's getDeviceInfo then fails.
		call(module::jsmethod_unBindDevice, "deviceid", deviceid, "token", guest).next("success", true);
		call(module::jsmethod_getDeviceInfo, "deviceid", deviceid, "token", guest).next("error", true);
	}

	@Test
	public void getSSIDReportsTheWifiWithoutQuotes() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// The answer must be the bare name, with no quotes around it.
		assertEquals("HomeNet", call(module::jsmethod_getSSID).next("success", true).getString("ssid"));
	}

	@Test
	public void easyLinkSendsUntilTheDeviceAnswers() throws Exception {
		// Port 0 takes any free loopback port, and the property points the EasyLink sender at it.
		try (DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			System.setProperty("easylink.address", "127.0.0.1:" + device.getLocalPort());
			Call start = call(module::jsmethod_startEasyLink, "ssid", "HomeNet", "password", "secret", "extraData", "x1");
			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			device.receive(packet);
			JSONObject sent = new JSONObject(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
			assertEquals("HomeNet secret x1", sent.getString("ssid") + " " + sent.getString("password") + " "
					+ sent.getString("extraData"));
			// deleteJsFunction false: the call stays open for the device's reply.
			assertEquals("success", start.next("success", false).getString("message"));
			device.send(new DatagramPacket("{\"ip\":\"10.0.0.7\"}".getBytes("UTF-8"), 17, packet.getSocketAddress()));
			// The device's reply text becomes the closing success message.
			assertEquals("{\"ip\":\"10.0.0.7\"}", start.next("success", true).getString("message"));
		}
	}

	@Test
	public void easyLinkRejectsNegativeSleeptimeAndEndsUnanswered() throws Exception {
		try (DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			System.setProperty("easylink.address", "127.0.0.1:" + device.getLocalPort());
			// The 300 ms timeout ends the check below that nothing was sent.
			device.setSoTimeout(300);
			// Sleeptime -1 must be refused with 9001 before any datagram goes out.
			assertEquals(9001, call(module::jsmethod_startEasyLink, "ssid", "HomeNet", "password", "secret", "sleeptime", -1)
					.next("error", true).getInt("code"));
			try {
				device.receive(new DatagramPacket(new byte[1024], 1024));
				throw new AssertionError("sent with sleeptime -1");
			} catch (SocketTimeoutException expected) {
			}
			// The device socket never replies, so after the first success the run must end in
			// error 5001 with deleteJsFunction true.
			Call start = call(module::jsmethod_startEasyLink, "ssid", "HomeNet", "password", "secret", "runSecond", 200);
			start.next("success", false);
			assertEquals(5001, start.next("error", true).getInt("code"));
		}
	}

	@Test
	public void stopEasyLinkEndsTheRun() throws Exception {
		Call start = call(module::jsmethod_startEasyLink, "ssid", "HomeNet", "password", "secret", "runSecond", 500);
		start.next("success", false);
		// Stopping answers on its own call; the stopped run must then stay silent for a full
		// second.
		call(module::jsmethod_stopEasyLink).next("success", true);
		// Polls the queue directly, because next would fail on no answer.
		assertNull(start.answers.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void searchFindsRegisteredDevicesUntilStopped() throws Exception {
		try (JmDNS device = JmDNS.create(InetAddress.getLoopbackAddress())) {
			// The TXT property mac lets the test tell a fully resolved report from an earlier one.
			device.registerService(ServiceInfo.create("_easylink._tcp.local.", "lamp-1", 8000, 0, 0, Map.of("mac", "C8:93:46:00:00:01")));
			Call search = call(module::jsmethod_startSearchDevices);
			JSONObject found;
			// Each report is the whole found list; index 0 is the only device. A report may come
			// before the TXT properties, so the loop reads on until mac appears.
			do {
				found = search.next("success", false).getJSONArray("devices").getJSONObject(0);
			} while (!found.has("mac"));
			assertEquals("lamp-1 127.0.0.1 8000 C8:93:46:00:00:01", found.getString("name") + " " + found.getString("ip")
					+ " " + found.getInt("port") + " " + found.getString("mac"));
			// Stopping answers once with deleteJsFunction true; the test's own JmDNS closes at the
			// end of the try.
			call(module::jsmethod_stopSearchDevices).next("success", true);
		}
	}
}
