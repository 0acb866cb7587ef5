/*
 * Checks DeepLinkListener's two calls against AppsFlyerLib's static listener and the "appsflyer"
 * shared preferences. Each test passes the two-entry map shared to a new DeepLinkListener, and a
 * listener records what it receives in handed and failure. register and unregister set and clear
 * AppsFlyerLib.ॱˊ around every test, because the field is static and would otherwise carry over
 * into later tests.
 */
package com.appsflyer;

import static org.junit.Assert.*;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The test does the SDK's part: it creates the callback and registers the listener. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkListenerTest {

	Context context = RuntimeEnvironment.getApplication();
	Map<String, String> shared = new HashMap<>();
	/**
	 * Stays null until the listener's attribution call runs, so assertSame can check that the very
	 * same map object was passed on.
	 */
	Map<String, String> handed = null;
	String failure = null;
	AppsFlyerConversionListener listener = new AppsFlyerConversionListener() {
		public void onAppOpenAttribution(Map<String, String> attribution) { handed = attribution; }
		public void onAttributionFailure(String error) { failure = error; }
	};

	@Before
	public void register() {
		shared.put("campaign", "old");
		shared.put("source", "ad");
		AppsFlyerLib.ॱˊ = listener;
	}

	@After
	public void unregister() {
		AppsFlyerLib.ॱˊ = null;
	}

	/**
	 * Reads the same preference file that AppsFlyerLib.access$2900 writes to; null when nothing
	 * was saved under deeplinkAttribution.
	 */
	String saved() {
		return context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE).getString("deeplinkAttribution", null);
	}

	DeepLinkListener callback(WeakReference<Context> ref) {
		return new DeepLinkListener(new AppsFlyerLib(), shared, ref);
	}

	@Test
	public void success_merges_saves_and_hands_on() throws Exception {
		// Expected: "new" overwrites "old" in shared itself, the saved JSON holds both entries
		// (campaign new, source ad), and the listener receives shared rather than a copy.
		callback(new WeakReference<>(context)).ˊ(Collections.singletonMap("campaign", "new"));
		assertEquals("new", shared.get("campaign"));
		JSONObject json = new JSONObject(saved());
		assertEquals("new", json.getString("campaign"));
		assertEquals("ad", json.getString("source"));
		assertSame(shared, handed);
	}

	@Test
	public void failure_saves_only_with_a_listener() {
		// With no listener registered, ˏ must save nothing; once one is registered, the same call
		// must pass the text on and save.
		AppsFlyerLib.ॱˊ = null;
		callback(new WeakReference<>(context)).ˏ("timeout");
		assertNull(saved());
		AppsFlyerLib.ॱˊ = listener;
		callback(new WeakReference<>(context)).ˏ("timeout");
		assertEquals("timeout", failure);
		assertNotNull(saved());
	}

	@Test
	public void collected_context_saves_nothing() {
		WeakReference<Context> ref = new WeakReference<>(context);
		// clear empties the reference as if the context had been collected. The attribution must
		// still reach the listener, but nothing is saved.
		ref.clear();
		callback(ref).ˊ(Collections.singletonMap("campaign", "new"));
		assertNull(saved());
		assertSame(shared, handed);
	}
}
