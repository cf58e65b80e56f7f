/*
 * Stand-in for the app engine's application delegate (the engine is on no registry and is not
 * rebuilt): the engine calls these on app start and on the activity's lifecycle.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

public abstract class ApplicationDelegate {
	public abstract void onApplicationCreate(Context context, AppInfo app);

	public abstract void onActivityResume(Activity activity, AppInfo app);

	public abstract void onActivityPause(Activity activity, AppInfo app);

	public abstract void onActivityFinish(Activity activity, AppInfo app);
}
