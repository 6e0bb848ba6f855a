package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics agent, under the names the application calls: starts no
 * session and contacts no server.
 */
public class a {

	public static class a_2 {
		public static Object a;
		public boolean b;
		public int c;
		public Object d;
		public Object e;
		public Object f;
		public Object g;
		public Object h;
	}

	public static void a(String version) {
	}

	public static void a(Object listener, boolean b, int c, Object d, Object e, Object f, Object g,
			Object h, Context context, String apiKey) {
	}
}
