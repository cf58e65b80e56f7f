/*
 * Stand-in for the app engine's module base class (the engine is on no registry and is not
 * rebuilt). Its window is the activity's content frame; a result of an activity started for
 * result comes back to onActivityResult through a headless fragment.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
	private final UZWebView webView;

	public UZModule(UZWebView webView) {
		this.webView = webView;
	}

	public Context context() {
		return webView.getContext();
	}

	public Activity activity() {
		return (Activity) context();
	}

	public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
		insertViewToCurWindow(view, params, null, true);
	}

	/** fixedOn names a frame of the page; this stand-in has one window, that the view is fixed on. */
	public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed) {
		window().addView(view, params);
	}

	public void removeViewFromCurWindow(View view) {
		window().removeView(view);
	}

	private ViewGroup window() {
		return (ViewGroup) activity().findViewById(android.R.id.content);
	}

	public void startActivity(Intent intent) {
		activity().startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		ResultFragment fragment = new ResultFragment();
		fragment.module = this;
		activity().getFragmentManager().beginTransaction().add(fragment, null).commitNow();
		fragment.startActivityForResult(intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** Hands the result of the activity it started to the module, then leaves. */
	public static class ResultFragment extends Fragment {
		UZModule module;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			getFragmentManager().beginTransaction().remove(this).commit();
			module.onActivityResult(requestCode, resultCode, data);
		}
	}
}
