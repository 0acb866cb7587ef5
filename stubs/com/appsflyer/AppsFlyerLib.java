package com.appsflyer;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK's main class, not the SDK: the registered listener, handing
 * attribution on to it, and keeping a value for the app.
 */
public class AppsFlyerLib {

	public static AppsFlyerConversionListener ॱˊ = null;

	static void access$3000(Map<String, String> attribution){
		if( ॱˊ != null) ॱˊ.onAppOpenAttribution(attribution);
	}

	static void access$2900(Context context, String key, String value){
		context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}
