/*
 * Tests the module calls that go through Android system services. These cover whether package
 * installs may be requested, asking for that through the settings page, runtime permissions asked
 * through RequestPermissionsActivity, the status bar style, and sharing an image through a
 * FileProvider. Robolectric's shadows stand in for the package manager and record each activity
 * started. The test plays the user by changing shadow state and feeding results back to the
 * activity that asked.
 */
package com.talvalia.klinesrc;

import static com.talvalia.klinesrc.KLineModuleTest.json;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.talvalia.klinesrc.example.KLineExample;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {
	/**
	 * Results come back in this order and are read by index.
	 */
	static final JSONArray PERMISSIONS = new JSONArray().put(Manifest.permission.CAMERA).put(Manifest.permission.RECORD_AUDIO);
	final KLineExample host = new KLineExample();

	@Before
	public void start() {
		host.start();
	}

	JSONObject reply(String method, String params) throws Exception {
		host.replies.clear();
		host.call(method, params);
		// Returns null when the call has not answered yet, as when it is waiting for another
		// activity.
		return host.replies.isEmpty() ? null : host.replies.get(0);
	}

	@Test
	public void canRequestPackageInstallsAnswersAsThePackageManagerSays() throws Exception {
		// The shadow package manager says no until it is told otherwise.
		assertFalse(reply("canRequestPackageInstalls", "{}").getBoolean("result"));
		shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
		assertTrue(reply("canRequestPackageInstalls", "{}").getBoolean("result"));
	}

	@Test
	public void requestPackageInstallsOpensTheSettingsPageAndAnswersThePermissionAfterIt() throws Exception {
		for (boolean granted : new boolean[] {false, true}) {
			shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(false);
			// Without the permission there is no answer yet; the module starts the settings page
			// for a result instead.
			assertNull(reply("requestPackageInstalls", "{}"));
			ShadowActivity.IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
			// The test expects this request code, the unknown-app-sources action and the app's own
			// package URI.
			assertEquals(88888, asked.requestCode);
			assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.getAction());
			assertEquals(Uri.parse("package:com.prilerix.xea"), asked.intent.getData());
			// The user's choice on the settings page; the page itself always answers cancelled.
			shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(granted);
			shadowOf(host.activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
			// The answer follows what the package manager says after the page returns, not the
			// cancelled result code.
			assertEquals(granted, host.replies.get(0).getBoolean("result"));
		}
		shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
		// When installs are already allowed, the call answers true at once without opening the
		// page.
		assertTrue(reply("requestPackageInstalls", "{}").getBoolean("result"));
	}

	@Test
	public void requestPermissionsAnswersAtOnceWhenAllAreHeld() throws Exception {
		shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		JSONArray result = reply("requestPermissions", json("permissions", PERMISSIONS)).getJSONArray("result");
		// The result lists each permission in the order asked, each one granted, and no activity
		// is started.
		assertEquals(Manifest.permission.RECORD_AUDIO, result.getJSONObject(1).getString("name"));
		assertTrue(result.getJSONObject(0).getBoolean("granted") && result.getJSONObject(1).getBoolean("granted"));
		assertNull(shadowOf(host.activity).getNextStartedActivity());
	}

	@Test
	public void requestPermissionsAsksThroughItsActivityAndAnswersEachGrant() throws Exception {
		// When the permissions are not yet held, there is no answer. The module starts
		// RequestPermissionsActivity, which the test builds from the started intent.
		assertNull(reply("requestPermissions", json("permissions", PERMISSIONS)));
		Intent started = shadowOf(host.activity).getNextStartedActivity();
		RequestPermissionsActivity asker = Robolectric.buildActivity(RequestPermissionsActivity.class, started).setup().get();
		ShadowActivity.IntentForResult asked = shadowOf(asker).getNextStartedActivityForResult();
		// That activity asks with this request code. The answer intent pairs names with grant
		// results, in the package manager's extras.
		assertEquals(9888, asked.requestCode);
		Intent answer = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		shadowOf(asker).receiveResult(asked.intent, Activity.RESULT_OK, answer);
		JSONArray result = host.replies.get(0).getJSONArray("result");
		assertEquals(Manifest.permission.CAMERA, result.getJSONObject(0).getString("name"));
		assertTrue(result.getJSONObject(0).getBoolean("granted"));
		assertFalse(result.getJSONObject(1).getBoolean("granted"));
		// Each permission's grant comes back in the reply, and the asking activity finishes.
		assertTrue(asker.isFinishing());
	}

	@Test
	public void statusBarStyleDarkSetsTheLightStatusBarFlagAndLightClearsIt() throws Exception {
		View decor = host.activity.getWindow().getDecorView();
		reply("setStatusBarStyle", json("style", "dark"));
		// The dark style sets the light-status-bar flag, which makes the bar's icons dark;
		// getStatusBarStyle reads the style back.
		assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		assertEquals("dark", reply("getStatusBarStyle", "{}").getString("result"));
		assertEquals("ok", reply("setStatusBarStyle", json("style", "light")).getString("result"));
		assertEquals("light", reply("getStatusBarStyle", "{}").getString("result"));
	}

	/** One test: FileProvider keeps the folders of the first call, and each test has folders of its own. */
	@Test
	public void shareImageStartsAChooserForFilesInTheProviderFoldersAndAnswersAnErrorOutside() throws Exception {
		String[][] images = {{"fs://shot.png", "files/shot.png"}, {"cache://shot.png", "cache/shot.png"}};
		for (String[] image : images) {
			assertTrue(reply("shareImage", json("image", image[0], "title", "Share")).getBoolean("result"));
			Intent chooser = shadowOf(host.activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("image/*", send.getType());
			assertEquals(Uri.parse("content://com.prilerix.xea.fileprovider/" + image[1]), send.getParcelableExtra(Intent.EXTRA_STREAM));
		}
		// A path outside both folders answers with a msg and starts nothing.
		assertTrue(reply("shareImage", json("image", "/etc/hosts", "title", "Share")).has("msg"));
		assertNull(shadowOf(host.activity).getNextStartedActivity());
	}
}
