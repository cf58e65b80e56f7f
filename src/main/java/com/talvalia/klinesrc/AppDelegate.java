/*
 * Plugs into the app framework's lifecycle callbacks: creating the application stores a shared
 * static Handler, while the activity resume, pause and finish hooks do nothing.
 */
package com.talvalia.klinesrc;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;

@SuppressWarnings("unused")

public class AppDelegate extends ApplicationDelegate {
	/**
	 * Stays null until onApplicationCreate runs, so reads made before that point get null.
	 */
	public static Handler handler;

	public AppDelegate() {
		super();
	}

	// 应用的生命周期，onCreate代表应用创建
	@Override
	public void onApplicationCreate(Context context, AppInfo app) {
		// The no-argument Handler binds to the Looper of the thread running this callback.
		handler = new Handler();
	}

	// activity处于可以交互状态
	@Override
	public void onActivityResume(Activity activity, AppInfo app) {
	}

	// activity不处于可以交互状态
	@Override
	public void onActivityPause(Activity activity, AppInfo app) {
	}

	// activity被finish()
	@Override
	public void onActivityFinish(Activity activity, AppInfo app) {
	}

}
