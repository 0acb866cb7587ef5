package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK's attribution listener, not the SDK: the calls that it receives.
 */
public interface AppsFlyerConversionListener {
	void onAppOpenAttribution(Map<String, String> attribution);
	void onAttributionFailure(String error);
}
