/*
 * Application subclass that prepares process-wide state when the app starts. attachBaseContext
 * installs multidex support first. onCreate then stores the application context and resources in
 * static fields, so getAppContext works from anywhere once startup is done. It also reads the
 * AdManager and Tracker holder instances and passes a builder's fields, with this context, to the
 * com.flurry.android calls.
 */
package com.mivatra.sdfawertasdafasd;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
	private static Context appContext = null;
	private static Resources resources = null;
	private RefWatcher watcher = null;

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install must run here, after super.attachBaseContext, so classes in secondary
		// dex files can be loaded before onCreate uses them.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// RefWatcher.DISABLED is LeakCanary's no-op watcher, so no leak checks run.
		this.watcher = RefWatcher.DISABLED;

		this.resources = getResources();
		appContext = getApplicationContext();

		AdManager adManager1 = AdManager.Holder.INSTANCE;
		AdManager adManager2 = AdManager.Holder.INSTANCE;
		AdManager adManager3 = AdManager.Holder.INSTANCE;
		AdManager adManager4 = AdManager.Holder.INSTANCE;

		com.flurry.android.a.a("5.0.12");

		com.flurry.android.a.a_2 builder = new com.flurry.android.a.a_2();
		builder.b = false;
		builder.c = 2;
		com.flurry.android.a.a_2.a = new FlurryCallback();

		com.flurry.android.a.a(com.flurry.android.a.a_2.a, builder.b, builder.c, builder.d, builder.e, builder.f,
				builder.g, builder.h, this, "YOUR_FLURRY_API_KEY");

		FlurryIntermittentMessageEventListener.getSharedInstance();
		Tracker tracker1 = Tracker.Holder.INSTANCE;
		Tracker tracker2 = Tracker.Holder.INSTANCE;
	}
}
