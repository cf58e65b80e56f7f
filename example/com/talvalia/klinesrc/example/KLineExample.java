package com.talvalia.klinesrc.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.talvalia.klinesrc.AppDelegate;
import com.talvalia.klinesrc.KLineModule;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the app engine's part under Robolectric, the Android host. It sets up an
 * activity, runs AppDelegate.onApplicationCreate, builds the UZWebView and KLineModule, then makes
 * the script calls listed in a JSON file (-Dcalls, by default example/calls.json) and prints each
 * reply on its own line. Run with: mvn -B test -Dtest=KLineExample
 */
@RunWith(RobolectricTestRunner.class)
public class KLineExample {
	public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	public KLineModule module;
	/** Every reply, in order: the success data, or the error data of an error reply. */
	public final List<JSONObject> replies = new ArrayList<>();

	public KLineModule start() {
		new AppDelegate().onApplicationCreate(activity.getApplication(), new AppInfo());
		UZWebView webView = new UZWebView(activity);
		activity.setContentView(webView);
		module = new KLineModule(webView);
		idle();
		return module;
	}

	/** A script call as the engine makes it: jsmethod_NAME_sync, whose result it returns, or jsmethod_NAME. */
	public ModuleResult call(String method, String params) throws Exception {
		// The delete flag is dropped; an error reply records its error data, never its ret.
		UZModuleContext context = new UZModuleContext(params, activity, (ret, err, delete) -> replies.add(err == null ? ret : err));
		ModuleResult result = null;
		try {
			// Invoke wraps a thrown exception in InvocationTargetException. Only a missing method
			// falls through to the plain one.
			result = (ModuleResult) KLineModule.class.getMethod("jsmethod_" + method + "_sync", UZModuleContext.class).invoke(module, context);
		} catch (NoSuchMethodException e) {
			// The plain method returns nothing, so result stays null and its answers come only
			// through replies.
			KLineModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
		}
		// Runs the main-thread tasks the call posted, so their replies are in before this returns.
		idle();
		return result;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		start();
		// A relative path resolves against the working directory, which is the project root under
		// Maven.
		String file = System.getProperty("calls", "example/calls.json");
		JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		for (int i = 0; i < calls.length(); i++) {
			JSONObject call = calls.getJSONObject(i);
			String method = call.getString("method");
			// Remembers the count so that only this call's replies are printed below.
			int before = replies.size();
			// Parameters that are missing or are not an object become "{}".
			ModuleResult result = call(method, call.optJSONObject("params") == null ? "{}" : call.getJSONObject("params").toString());
			if (result != null) {
				System.out.println(method + ": " + result);
			}
			for (JSONObject reply : replies.subList(before, replies.size())) {
				System.out.println(method + ": " + reply);
			}
		}
	}
}
