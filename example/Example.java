/*
 * Runs inside Robolectric so the Android classes and shadows work on a plain JVM. Each input line
 * is split into a method name and a JSON object, and reflection finds the public jsmethod_ method
 * of that name taking a UZModuleContext. An anonymous context prints each answer as it arrives.
 * Answers from background work can print after later input lines have been read.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.belderix.sdk.MiCO2SDK;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Does the hybrid-app engine's part: loads MiCO2SDK and, for each line "NAME {json}" read from
 * standard input, calls jsmethod_NAME as a page's module.NAME({json}, callback) does, printing
 * every answer with the call's name. -Dexample.ssid=NAME sets the phone's Wi-Fi first.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		// Routes android.util.Log output to standard output, so lines the module's code logs
		// appear among the answers.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		String ssid = System.getProperty("example.ssid");
		if (ssid != null) {
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setSSID(ssid);
			shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		}
		MiCO2SDK module = new MiCO2SDK(new UZWebView(app));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			// The limit 2 keeps spaces inside the JSON: "login {\"a\": 1}" gives "login" and
			// "{\"a\": 1}". After trim, only a blank line gives an empty name.
			String[] call = line.trim().split("\\s+", 2);
			String name = call[0];
			if (name.isEmpty()) continue;
			try {
				// With no JSON the parameters are {}. Malformed JSON throws here and is printed by
				// the catch below.
				JSONObject params = new JSONObject(call.length > 1 ? call[1] : "{}");
				// An unknown name gives NoSuchMethodException. An exception thrown by the method
				// arrives wrapped in InvocationTargetException, and that wrapper is what gets
				// printed.
				module.getClass().getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module,
						new UZModuleContext(params) {
							@Override
							public void success(JSONObject ret, boolean deleteJsFunction) {
								System.out.println(name + " success " + ret + (deleteJsFunction ? "" : " (more to come)"));
							}

							@Override
							public void error(JSONObject ret, JSONObject err, boolean deleteJsFunction) {
								// Only err is printed; ret is dropped.
								System.out.println(name + " error " + err);
							}
						});
			} catch (Exception e) {
				System.out.println(name + ": " + e);
			}
		}
	}
}
