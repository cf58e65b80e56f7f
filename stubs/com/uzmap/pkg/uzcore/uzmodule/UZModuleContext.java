/*
 * Stand-in for the app engine's script call context (the engine is on no registry and is not
 * rebuilt): the call's parameters as a JSON object, and the replies handed to the caller.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UZModuleContext extends JSONObject {
	/** The caller: the script's callback in the engine. */
	public interface Callback {
		void onReply(JSONObject ret, JSONObject err, boolean delete);
	}

	private final Context context;
	private final Callback callback;

	public UZModuleContext(String params, Context context, Callback callback) throws JSONException {
		super(params);
		this.context = context;
		this.callback = callback;
	}

	public List<String> optArray(String name) {
		JSONArray array = optJSONArray(name);
		if (array == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}

	public int dipToPix(int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** fs:// is the app's files folder, cache:// its cache folder; other paths stay as they are. */
	public String makeRealPath(String path) {
		if (path.startsWith("fs://")) {
			return new File(context.getFilesDir(), path.substring(5)).getPath();
		}
		if (path.startsWith("cache://")) {
			return new File(context.getCacheDir(), path.substring(8)).getPath();
		}
		return path;
	}

	public void success(JSONObject ret, boolean delete) {
		callback.onReply(ret, null, delete);
	}

	public void error(JSONObject ret, JSONObject err, boolean delete) {
		callback.onReply(ret, err, delete);
	}
}
