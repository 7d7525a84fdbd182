package com.mico.micosdk;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.belderix.callbacks.EasyLinkCallBack;
import com.belderix.callbacks.ManageDeviceCallBack;
import com.belderix.callbacks.SearchDeviceCallBack;
import com.belderix.helper.ShareDeviceParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Stand-in for the vendor SDK's device client, with only the members MiCO2SDK calls. Binding and
 * sharing go to the device cloud's stand-in (MiCOCloud); the phone's side of the local network
 * (Wi-Fi name, EasyLink datagrams to the address in the system property easylink.address, mDNS
 * search on the address in mdns.address) is done for real, and the devices are not rebuilt.
 */
public class MiCODevice {
	private static final int NETWORK_ERROR = 5000;
	private static final int EASYLINK_TIMEOUT = 5001;

	private final Context mContext;
	// the socket of the EasyLink run in progress, null when none is
	private volatile DatagramSocket easyLinkSocket;
	private volatile JmDNS jmdns;

	public MiCODevice(Context context) {
		mContext = context;
	}

	public String getSSID() {
		WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String ssid = wifi.getConnectionInfo().getSSID();
		// Android puts quotes around a name it can read as text
		return ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
	}

	public void startEasyLink(String ssid, String password, int runSecond, int sleeptime, EasyLinkCallBack easylinkcb,
			String extraData) {
		DatagramSocket socket;
		try {
			socket = new DatagramSocket();
		} catch (IOException e) {
			easylinkcb.onFailure(NETWORK_ERROR, MiCOCloud.error(e.toString()));
			return;
		}
		easyLinkSocket = socket;
		new Thread(() -> {
			try {
				String address = System.getProperty("easylink.address", "127.0.0.1:8000");
				int colon = address.lastIndexOf(':');
				byte[] data = MiCOCloud.object("ssid", ssid, "password", password, "extraData", extraData).toString()
						.getBytes(StandardCharsets.UTF_8);
				DatagramPacket packet = new DatagramPacket(data, data.length, new InetSocketAddress(
						address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
				DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
				long end = System.currentTimeMillis() + runSecond;
				socket.setSoTimeout(sleeptime);
				socket.send(packet);
				easylinkcb.onSuccess("success");
				while (socket == easyLinkSocket && System.currentTimeMillis() < end) {
					try {
						socket.receive(answer);
						easyLinkSocket = null;
						easylinkcb.onSuccess(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
						return;
					} catch (SocketTimeoutException e) {
						socket.send(packet);
					}
				}
				if (socket == easyLinkSocket) {
					easyLinkSocket = null;
					easylinkcb.onFailure(EASYLINK_TIMEOUT, MiCOCloud.error("no device answered in " + runSecond + " ms"));
				}
			} catch (IOException | RuntimeException e) {
				// a run that stopEasyLink ended gets nothing more
				if (socket == easyLinkSocket) {
					easyLinkSocket = null;
					easylinkcb.onFailure(NETWORK_ERROR, MiCOCloud.error(e.toString()));
				}
			} finally {
				socket.close();
			}
		}).start();
	}

	public void stopEasyLink(EasyLinkCallBack easylinkcb) {
		DatagramSocket socket = easyLinkSocket;
		easyLinkSocket = null;
		if (socket != null) socket.close();
		easylinkcb.onSuccess("stopped");
	}

	public void startSearchDevices(String serviceName, SearchDeviceCallBack searchcb) {
		Map<String, JSONObject> found = new LinkedHashMap<>();
		try {
			jmdns = JmDNS.create(InetAddress.getByName(System.getProperty("mdns.address", "127.0.0.1")));
		} catch (IOException e) {
			searchcb.onFailure(NETWORK_ERROR, MiCOCloud.error(e.toString()));
			return;
		}
		jmdns.addServiceListener(serviceName, new ServiceListener() {
			@Override
			public void serviceAdded(ServiceEvent event) {
			}

			@Override
			public void serviceRemoved(ServiceEvent event) {
			}

			@Override
			public void serviceResolved(ServiceEvent event) {
				ServiceInfo info = event.getInfo();
				synchronized (found) {
					Map<String, Object> device = new LinkedHashMap<>();
					for (String name : Collections.list(info.getPropertyNames())) {
						device.put(name, info.getPropertyString(name));
					}
					device.put("name", info.getName());
					device.put("ip", info.getHostAddresses()[0]);
					device.put("port", info.getPort());
					// each device once, though JmDNS resolves it more than once, the first time
					// perhaps before its TXT properties: report it again only when it changed
					JSONObject resolved = new JSONObject(device);
					if (resolved.toString().equals(String.valueOf(found.put(info.getName(), resolved)))) return;
					searchcb.onDevicesFind(new JSONArray(found.values()));
				}
			}
		});
	}

	public void stopSearchDevices(SearchDeviceCallBack searchcb) {
		try {
			if (jmdns != null) jmdns.close();
		} catch (IOException e) {
			searchcb.onFailure(NETWORK_ERROR, MiCOCloud.error(e.toString()));
			return;
		}
		jmdns = null;
		searchcb.onSuccess("stopped");
	}

	public void bindDevice(String ip, ManageDeviceCallBack managecb, String token) {
		String user = MiCOCloud.user(token, managecb::onFailure);
		if (user == null) return;
		MiCOCloud.Device device = new MiCOCloud.Device();
		device.ip = ip;
		device.devicepw = MiCOCloud.code();
		device.owner = user;
		String deviceid = UUID.randomUUID().toString();
		MiCOCloud.devices.put(deviceid, device);
		// the owner's binding
		MiCOCloud.bind(user, deviceid, 1, "home", false);
		managecb.onSuccess(MiCOCloud.object("deviceid", deviceid, "devicepw", device.devicepw).toString());
	}

	public void unBindDevice(String deviceid, ManageDeviceCallBack managecb, String token) {
		String user = MiCOCloud.user(token, managecb::onFailure);
		if (user == null) return;
		if (MiCOCloud.bindings(user).remove(deviceid) == null) {
			managecb.onFailure(MiCOCloud.NOT_FOUND, MiCOCloud.error("device not bound to this user"));
			return;
		}
		managecb.onSuccess(MiCOCloud.object("deviceid", deviceid).toString());
	}

	public void getShareVerCode(String deviceid, ManageDeviceCallBack managecb, String token) {
		String user = MiCOCloud.user(token, managecb::onFailure);
		if (user == null) return;
		MiCOCloud.Device device = MiCOCloud.devices.get(deviceid);
		if (device == null || !user.equals(device.owner)) {
			managecb.onFailure(MiCOCloud.FORBIDDEN, MiCOCloud.error("only the device's owner can share it"));
			return;
		}
		device.sharecode = MiCOCloud.code();
		managecb.onSuccess(device.sharecode);
	}

	public void addDeviceByVerCode(ShareDeviceParams sdp, ManageDeviceCallBack managecb, String token) {
		String user = MiCOCloud.user(token, managecb::onFailure);
		if (user == null) return;
		MiCOCloud.Device device = MiCOCloud.devices.get(sdp.deviceid);
		if (device == null || !sdp.bindvercode.equals(device.sharecode) || !sdp.devicepw.equals(device.devicepw)) {
			managecb.onFailure(MiCOCloud.BAD_REQUEST, MiCOCloud.error("wrong share code or device password"));
			return;
		}
		managecb.onSuccess(MiCOCloud.bind(user, sdp.deviceid, sdp.role, sdp.bindingtype, sdp.iscallback).toString());
	}
}
