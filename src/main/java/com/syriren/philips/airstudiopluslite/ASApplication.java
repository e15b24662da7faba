package com.syriren.philips.airstudiopluslite;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the application context and the one image loader for static access.
 */
public class ASApplication extends Application {

	private static Context sContext;

	private static ImageLoader sImageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return sContext;
	}

	public static synchronized ImageLoader getImageLoader() {
		if (sImageLoader == null) {
			sImageLoader = new ImageLoader(sContext);
		}
		return sImageLoader;
	}
}
