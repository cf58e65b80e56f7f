/*
 * A title-less activity with a transparent content view. It asks for the permissions that
 * requestPermissions placed in its static fields, answers the stored context with the outcome,
 * then closes. The fields must be set before it starts, and a newer request overwrites the one
 * pair they hold.
 */
package com.talvalia.klinesrc;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestPermissionsActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{
	public static String[] Permissions;
	public static UZModuleContext moduleContext;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is added, so it comes ahead of
        // super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        View v = this.getWindow().getDecorView().findViewById(android.R.id.content);
        v.setBackgroundColor(Color.TRANSPARENT);
        // The request code 9888 is not checked when the result comes back; any result answers the
        // stored context.
        ActivityCompat.requestPermissions(this, Permissions,9888);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		JSONObject ret = new JSONObject();
		try{
			JSONArray result = new JSONArray();
			for(int i = 0; i < permissions.length; i++){
				JSONObject permission = new JSONObject();
				permission.put("name", permissions[i]);
				// The result arrays follow the request order, so entry i pairs the name with its
				// own grant. An interrupted request yields empty arrays and therefore an empty
				// result list.
				permission.put("granted", grantResults[i] == PackageManager.PERMISSION_GRANTED);
				result.put(i, permission);
			}
			ret.put("result", result);
		}catch(JSONException e){}
		moduleContext.success(ret, true);
		this.finish();
    }
}
