package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for the part of the AppsFlyer SDK that declares the deep-link callback, not the SDK.
 */
public class t {
	public interface c {
		void ˊ(Map<String, String> map);
		void ˏ(String str);
	}
}
