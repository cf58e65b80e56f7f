/*
 * Connects script calls from the host web view to a native candlestick chart view and to a few
 * device services. The constructor posts KLineViewCreator through AppDelegate.handler, so
 * _klineView is filled in later. open_sync waits for it, then ShowViewTask puts it into the
 * window, and the set*_sync, show, hide, getImage and close methods all act on that one shared
 * view. saveWebImage loads a page into a hidden KLineWebView and captures it: checkWebResult,
 * ReadyCallback, RetryTask and RecheckTask loop about once a second until the page is ready or the
 * timeout count is reached, then webFinished builds a PNG data URL. Permission and install-source
 * requests answer their contexts later, from RequestPermissionsActivity or onActivityResult.
 */
package com.talvalia.klinesrc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KLineModule extends UZModule {
	/**
	 * The chart view is created asynchronously, so _klineView can still be null right after
	 * construction. For that reason each chart method either checks for null or, like open_sync,
	 * waits for it.
	 */
	public KLineModule(UZWebView webView){
		super(webView);
		AppDelegate.handler.post(new KLineViewCreator(this));
	}
	/**
	 * Decides, for one loaded page, whether to capture now, poll window.isReady, or give up. The
	 * finished flag turns repeat calls into no-ops until RecheckTask clears it. progress goes up
	 * by one in each RetryTask, so with the default timeout of 20 and progress starting at 0, the
	 * call fails after 20 not-ready answers.
	 */
	void checkWebResult(boolean waitForReady, WebView view, final UZModuleContext moduleContext){
		if(((KLineWebView)view).failed){
			return;
		}
		if(((KLineWebView)view).finished){
			return;
		}
		((KLineWebView)view).finished = true;
		
		// Counted in polling rounds of about a second each, not in milliseconds.
		int timeout = moduleContext.optInt("timeout",20);
		
		// On timeout the error is reported and the hidden container is taken out of the window, so
		// it does not stay attached.
		if(((KLineWebView)view).progress >= timeout){
			JSONObject errorObj = new JSONObject();
			try {
				errorObj.put("msg", "timeout");
				moduleContext.error(null, errorObj, true);
				this.removeViewFromCurWindow(((KLineWebView)view).contentView);
			}catch (Exception ex){}
			return;
		}
		
		// With waitForReady the page must set window.isReady to a truthy value. ReadyCallback
		// reads the answer and either captures or schedules another round.
		if(waitForReady){
			view.evaluateJavascript("window.isReady",new ReadyCallback(this,view,moduleContext,waitForReady));
		}else{
			webFinished(view, moduleContext);
		}
	}
	/**
	 * Reports whether this app may install packages. Before Android 8.0 there is no per-app
	 * switch, so the answer there is true. Unlike requestPackageInstalls, it never opens settings.
	 */
	public void jsmethod_canRequestPackageInstalls(UZModuleContext moduleContext){
		
		
		try {
			 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
				JSONObject result = new JSONObject();
	            result.put("result", true);
	            moduleContext.success(result, true);
			 }else{
				 
				 //android 8.0
				 boolean b = this.context().getPackageManager().canRequestPackageInstalls();
				 if(b){
					 JSONObject result = new JSONObject();
			            result.put("result", true);
			            moduleContext.success(result, true);
				 }
				 else{
					 JSONObject result = new JSONObject();
			            result.put("result", false);
			            moduleContext.success(result, true);
				 }
			 }
		}catch(Exception e){
			JSONObject errorObj = new JSONObject();
			try {
				errorObj.put("msg", e.getMessage());
			}catch (JSONException ex){}
			moduleContext.error(null, errorObj, true);
		}
	}
	/**
	 * Detaches the chart, empties its models and resets visibility to VISIBLE, so a view hidden
	 * before closing shows again on the next open_sync. The view object itself is kept for reuse.
	 */
	public void jsmethod_close(UZModuleContext moduleContext){
		if(_klineView != null){
			this.removeViewFromCurWindow(_klineView);
			_klineView.models.clear();
			_klineView.invalidate();
			_klineView.setVisibility(View.VISIBLE);
		}
		JSONObject result = new JSONObject();
		try {
			result.put("result", "ok");
		}catch(JSONException e){}
		moduleContext.success(result,true);
		
	}
	
	/**
	 * Redraws the chart into a new bitmap at the chosen size rather than copying the on-screen
	 * pixels. Given sizes are in dip and pass through dipToPix. Zero or negative falls back to the
	 * view's current size, which is 0 before layout; Bitmap.createBitmap then throws, and the
	 * outer catch reports that as an error.
	 */
	public void jsmethod_getImage(UZModuleContext moduleContext){
		if(_klineView != null){
			try {
				int w = moduleContext.optInt("w",0);
				int h = moduleContext.optInt("h",0);
				if(w > 0){
					w = moduleContext.dipToPix(w);
				}else{
					w = _klineView.getWidth();
				}
				if(h > 0){
					h = moduleContext.dipToPix(h);
				}else{
					h = _klineView.getHeight();
				}
				
				JSONObject dataObj = new JSONObject();
			
				try {
					
					Bitmap bitmap = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					_klineView.drawChart(canvas,w, h);
					String base64 = KLineView.bitmapToDataUrl(bitmap);
					// Recycled once encoded; the data URL string no longer needs the pixels.
					bitmap.recycle();
					dataObj.put("result", base64);
				}catch(JSONException ex){}
			
				
				moduleContext.success(dataObj, true);
			}catch(Exception e){
				JSONObject errorObj = new JSONObject();
				try {
					errorObj.put("error", e.getMessage());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				moduleContext.error(null, errorObj, true);
			}
			return;
		}
		JSONObject errorObj = new JSONObject();
		try {
			errorObj.put("error", "create view first");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.error(null, errorObj, true);
	}
	/**
	 * 获取状态栏样式
	 */
	public void jsmethod_getStatusBarStyle(UZModuleContext moduleContext){
		Window window = this.activity().getWindow();
        View decorView = window.getDecorView();
        int vis = decorView.getSystemUiVisibility();
        JSONObject dataObj = new JSONObject();
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR requests dark status bar icons, so a set flag is
        // reported as "dark" and a clear flag as "light". setStatusBarStyle uses the same mapping.
        if ((vis & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
        	try {
				dataObj.put("result", "dark");
			} catch (JSONException e) {}
        } else {
        	try {
				dataObj.put("result","light");
			} catch (JSONException e) {}
        }
        moduleContext.success(dataObj, true);
	}
	/**
	 * GONE also takes the chart out of layout until show restores it. Without a view the call
	 * still answers ok.
	 */
	public void jsmethod_hide(UZModuleContext moduleContext){
		if(_klineView != null){
			_klineView.setVisibility(View.GONE);
		}
		JSONObject result = new JSONObject();
		try {
			result.put("result", "ok");
		}catch(JSONException e){}
		moduleContext.success(result,true);
	}
	/**
	 * Written once by KLineViewCreator and read by script calls. volatile lets the wait loop in
	 * open_sync see that assignment.
	 */
	volatile KLineView _klineView;
	/**
	 * Waits in 10 ms steps until the chart view exists, applies the option, and posts ShowViewTask
	 * to place the view. The returned true only means placement was queued. x and y go into the
	 * margins unchanged, while dynamicValueWidth is converted with dipToPix into rightPadding.
	 */
	public ModuleResult jsmethod_open_sync(UZModuleContext moduleContext){
		try {
			while(_klineView == null){
				Thread.sleep(10);
			}
			
			int x = moduleContext.optInt("x");
			int y = moduleContext.optInt("y");
			int w = moduleContext.optInt("w");
			int h = moduleContext.optInt("h");
			
			// 0 becomes MATCH_PARENT, so a missing size fills the parent.
			if(w == 0){
				w = RelativeLayout.LayoutParams.MATCH_PARENT;
			}
			if(h == 0){
				h = RelativeLayout.LayoutParams.MATCH_PARENT;
			}
			String fixedOn = moduleContext.optString("fixedOn");
			boolean fixed = moduleContext.optBoolean("fixed", true);
			Gson gson = new Gson();
			String optionStr = moduleContext.optString("option");
			KLineOption option = null;
			// A missing or empty option gives a KLineOption with its field defaults. Given JSON
			// overwrites only the keys it names.
			if(optionStr != null && optionStr.length() > 0){
				option = gson.fromJson(optionStr,KLineOption.class);
			}else{
				option = new KLineOption();
			}
			
			_klineView.option = option;
			_klineView.rightPadding = moduleContext.dipToPix(option.dynamicValueWidth);
			
			
			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(w, h);
			layoutParam.leftMargin = x;
			layoutParam.topMargin = y;
			AppDelegate.handler.post(new ShowViewTask(this,layoutParam, fixedOn, fixed));
			
			return new ModuleResult(true);
		}catch(Exception e){
			return new ModuleResult(e.getMessage());
		}
		
		
	}
	/**
	 * Holds the context of the last requestPackageInstalls call that had to open settings, and
	 * onActivityResult answers through it. A second such call made before the first returns
	 * replaces it.
	 */
	UZModuleContext _canRequestPackageInstalls_moduleContext;
	/**
	 * Runs the same check as canRequestPackageInstalls. When the permission is missing, it opens
	 * the per-app unknown-sources settings page under request code 88888 and answers later.
	 */
	public void jsmethod_requestPackageInstalls(UZModuleContext moduleContext){
		
		
		try {
			 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
				JSONObject result = new JSONObject();
	            result.put("result", true);
	            moduleContext.success(result, true);
			 }else{
				 
				 //android 8.0
				 boolean b = this.context().getPackageManager().canRequestPackageInstalls();
				 if(b){
					 JSONObject result = new JSONObject();
			            result.put("result", true);
			            moduleContext.success(result, true);
				 }
				 else{
					_canRequestPackageInstalls_moduleContext = moduleContext;
					//这个权限要跳转到设置页面开启
					Uri packageURI = Uri.parse("package:" + this.context().getPackageName());
					Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,packageURI);
					startActivityForResult(intent, 88888);
				 }
			 }
		}catch(Exception e){
			JSONObject errorObj = new JSONObject();
			try {
				errorObj.put("msg", e.getMessage());
			}catch (JSONException ex){}
			moduleContext.error(null, errorObj, true);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		
		
		// The settings page result arrives here and answers the stored context with the permission
		// as it now stands, since that page returns a cancelled result code even after a grant;
		// other request codes go straight to the superclass.
		if(requestCode == 88888){
			if(this.context().getPackageManager().canRequestPackageInstalls()){
				JSONObject result = new JSONObject();
				try {
					result.put("result", true);
				} catch (JSONException e) {
				}
				_canRequestPackageInstalls_moduleContext.success(result, true);
			}else{
				JSONObject result = new JSONObject();
				try {
					result.put("result", false);
				} catch (JSONException e) {
				}
				_canRequestPackageInstalls_moduleContext.success(result, true);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
		
		
	}
	/**
	 * Hands the list and context to RequestPermissionsActivity through its static fields; these
	 * must be set before the activity starts because its onCreate reads them. If every permission
	 * is already held, no activity starts and each name is answered with granted true. An empty
	 * list takes that path and answers an empty array.
	 */
	public void jsmethod_requestPermissions(UZModuleContext moduleContext){
		
		
		try{
			List<String> permissionsArr = moduleContext.optArray("permissions");
			Activity activity = (Activity)context();
			RequestPermissionsActivity.Permissions = new String[permissionsArr.size()];
			RequestPermissionsActivity.moduleContext = moduleContext;
			for(int i = 0; i < permissionsArr.size(); i++){
				RequestPermissionsActivity.Permissions[i] = permissionsArr.get(i);
			}
			
			boolean hasAllPermission = true;
			// Stops at the first missing permission, because one is enough to send the whole list
			// to the system dialog.
			for(int i = 0; i < permissionsArr.size(); i++){
				int result = ContextCompat.checkSelfPermission(activity, 
						RequestPermissionsActivity.Permissions[i]);
	            if(result != PackageManager.PERMISSION_GRANTED){
	                hasAllPermission = false;
	                break;
	            }
			}
			//没有权限
			if(!hasAllPermission){
				
				Intent intent = new Intent(activity,RequestPermissionsActivity.class);
				startActivity(intent);
			}
			//已有权限
			else{
				JSONObject ret = new JSONObject();
				try{
					JSONArray result = new JSONArray();
					for(int i = 0; i < RequestPermissionsActivity.Permissions.length; i++){
						JSONObject permission = new JSONObject();
						permission.put("name", RequestPermissionsActivity.Permissions[i]);
						permission.put("granted", true);
						result.put(i, permission);
					}
					ret.put("result", result);
				}catch(JSONException e){}
				moduleContext.success(ret, true);
			}
			
		}catch(Exception e){
			JSONObject errorObj = new JSONObject();
			try {
				errorObj.put("msg", e.getMessage());
			}catch (JSONException ex){}
			moduleContext.error(null, errorObj, true);
		}
		
	}
	/**
	 * Captures a web page as an image without showing it. An invisible full-window ScrollView
	 * holds a RelativeLayout, which holds a KLineWebView sized w by h in pixels, with 0 meaning
	 * MATCH_PARENT. INVISIBLE, unlike GONE, still gives the views a layout size, which webFinished
	 * needs. The container is stored as contentView so the timeout and finish paths can remove it.
	 */
	public void jsmethod_saveWebImage(UZModuleContext moduleContext){
		try {
			int width =  moduleContext.optInt("w", 0);
			int height =  moduleContext.optInt("h", 0);
			int timeout = moduleContext.optInt("timeout", 20);
			boolean cache = moduleContext.optBoolean("cache", true);
			boolean waitForReady = moduleContext.optBoolean("waitForReady", false);
			ScrollView v = new ScrollView(this.context());
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			params.leftMargin = 0;
			params.topMargin = 0;
			
			v.setVerticalScrollBarEnabled(false);
			v.setHorizontalScrollBarEnabled(false);
			v.setVisibility(View.INVISIBLE);
			this.insertViewToCurWindow(v, params);
			
			RelativeLayout rl = new RelativeLayout(this.context());
			RelativeLayout.LayoutParams size0 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			size0.leftMargin = 0;
			size0.topMargin = 0;
			rl.setLayoutParams(size0);
			v.addView(rl);
			
			String url = moduleContext.optString("url");
			
			if(width == 0)width = LayoutParams.MATCH_PARENT;
			if(height == 0)height = LayoutParams.MATCH_PARENT;
			
			LayoutParams sizeParams = new LayoutParams(width, height);
			sizeParams.leftMargin = 0;
			sizeParams.topMargin = 0;
			
			KLineWebView webView = new KLineWebView(this.context());
			webView.setLayoutParams(sizeParams);
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			
			rl.addView(webView);
			webView.contentView = v;
			final WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setAllowFileAccess(true);
			if (!cache)
			{
				settings.setCacheMode(WebSettings.LOAD_NO_CACHE);	
			}
			
			webView.setWebChromeClient(new ProgressChromeClient(this));
			webView.setWebViewClient(new WebPageClient(this,waitForReady,moduleContext,timeout,webView));
			webView.loadUrl(url);
		}catch(Exception e){
			JSONObject errorObj = new JSONObject();
			try {
				errorObj.put("error", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			moduleContext.error(null, errorObj, true);
		}
	}
	/**
	 * Replaces the chart data with the parsed datas array. Without a view the call does nothing
	 * but still returns true.
	 */
	public ModuleResult jsmethod_setDatas_sync(UZModuleContext moduleContext){
		if(_klineView != null){
			Gson gson = new Gson();
			String datasJson = moduleContext.optString("datas");
			KLineModel[] datas = gson.fromJson(datasJson, KLineModel[].class);
			_klineView.setData(datas);
		}
		return new ModuleResult(true);
	}
	/**
	 * An empty or missing option leaves the current one in place. Otherwise the whole option is
	 * replaced, so keys left out of the JSON return to their defaults instead of keeping earlier
	 * values.
	 */
	public ModuleResult jsmethod_setOption_sync(UZModuleContext moduleContext){
		if(_klineView != null){
			Gson gson = new Gson();
			String optionStr = moduleContext.optString("option");
			KLineOption option = null;
			if(optionStr != null && optionStr.length() > 0){
				option = gson.fromJson(optionStr,KLineOption.class);
				_klineView.option = option;
				_klineView.rightPadding = moduleContext.dipToPix(_klineView.option.dynamicValueWidth);
				_klineView.invalidate();
			}
		}
		return new ModuleResult(true);
	}
	/**
	 * Updates only the keys present in the call; for example, passing currentPrice alone leaves
	 * stopLoss and stopProfit as they were. datas go through updateData rather than setData, and a
	 * single invalidate redraws all the changes.
	 */
	public ModuleResult jsmethod_setPrice_sync(UZModuleContext moduleContext){
		if(_klineView != null){
			
			if(!moduleContext.isNull("currentPrice")){
				_klineView.option.currentPrice = moduleContext.optString("currentPrice");
			}
			if(!moduleContext.isNull("stopLoss")){
				_klineView.option.stopLoss = moduleContext.optString("stopLoss");
			}
			if(!moduleContext.isNull("stopProfit")){
				_klineView.option.stopProfit = moduleContext.optString("stopProfit");
			}
			if(!moduleContext.isNull("datas")){
				Gson gson = new Gson();
				String datasJson = moduleContext.optString("datas");
				KLineModel[] datas = gson.fromJson(datasJson, KLineModel[].class);
				_klineView.updateData(datas);
			}
			
			_klineView.invalidate();
		}
		return new ModuleResult(true);
	}
	/**
	 * 设置状态栏样式
	 * @param moduleContext
	 */
	public void jsmethod_setStatusBarStyle(UZModuleContext moduleContext){
		// Any style other than "dark" is treated as light. Clearing uses XOR, which would set the
		// flag if it were clear, so it runs only when the flag is present.
		String style = moduleContext.optString("style","dark");
		View decorView = activity().getWindow().getDecorView();
        int vis = decorView.getSystemUiVisibility();
        if(style.equals("dark")){
        	if ((vis & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
                decorView.setSystemUiVisibility(vis | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }else{
        	if ((vis & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
                decorView.setSystemUiVisibility(vis ^ View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        JSONObject result = new JSONObject();
		try {
			result.put("result", "ok");
		}catch(JSONException e){}
		moduleContext.success(result,true);
	}

	/**
	 * Resolves the path with makeRealPath and shares the file through FileProvider. The authority
	 * is the package name plus ".fileprovider" and must match a provider declared in the manifest.
	 * Success is reported as soon as the chooser starts, not when anything is actually shared.
	 */
	public void jsmethod_shareImage(UZModuleContext moduleContext) {
		try {
			String path = moduleContext.optString("image");
			String tip = moduleContext.optString("title");
			String imagePath = moduleContext.makeRealPath(path);


			String packageName = this.context().getApplicationInfo().packageName;
			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.putExtra(Intent.EXTRA_STREAM,
					FileProvider.getUriForFile(this.context(), packageName + ".fileprovider", new File(imagePath))
			);
			intent.setType("image/*");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, tip));

			JSONObject result = new JSONObject();
			try {
				result.put("result", true);
			} catch (JSONException e) {
			}
			moduleContext.success(result, true);

		} catch (Exception e) {
			JSONObject errorObj = new JSONObject();
			try {
				errorObj.put("msg", e.getMessage());
			} catch (JSONException ex) {
			}
			moduleContext.error(null, errorObj, true);
		}
	}


	public void jsmethod_show(UZModuleContext moduleContext){
		if(_klineView != null){
			_klineView.setVisibility(View.VISIBLE);
		}
		JSONObject result = new JSONObject();
		try{result.put("result", "ok");}catch(JSONException e){}
		moduleContext.success(result,true);
	}
	
	/**
	 * Draws the loaded page into a PNG data URL and answers with status 1 and data. If the view
	 * has no size yet, it calls itself again about one second later through WebFinishDelayer and
	 * WebFinishTask.
	 */
	void webFinished( WebView view,final UZModuleContext moduleContext){
		JSONObject result = new JSONObject();
		try {
			result.put("status", 1);
			
			int w = view.getWidth();
			int h = view.getHeight();
			
			if(h == 0 || w == 0){
				//延时重新获取
				new Thread(new WebFinishDelayer(this,view,moduleContext)).start();
				return;
			}
				
			view.setDrawingCacheEnabled(true);
			Bitmap    b    =    Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);
			view.draw(canvas);
			
			ByteArrayOutputStream o = new ByteArrayOutputStream(); 
			// PNG is lossless, so the quality value of 100 does not change the bytes.
			b.compress(Bitmap.CompressFormat.PNG, 100, o); 
			o.close();
			b.recycle();
			
			// Removed after drawing and before answering, so each successful capture also cleans
			// up its container.
			this.removeViewFromCurWindow(((KLineWebView)view).contentView);
			// Base64.DEFAULT adds line breaks to the output.
			String b64 = "data:image/png;base64,"+Base64.encodeToString(o.toByteArray(),Base64.DEFAULT);
			
			result.put("data", b64);
			moduleContext.success(result, true);
		} catch (Exception e) {
			JSONObject errorObj = new JSONObject();
			try {
				errorObj.put("msg", e.getMessage());
				moduleContext.error(null, errorObj, true);
			}catch (Exception ex){
				
			}
		}
	}
	
}
