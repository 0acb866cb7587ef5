package com.hw.mag;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test stand-in for the device's native loader: NativeActivity.onCreate loads the engine's native
 * library through a BaseDexClassLoader, which Robolectric lacks, so only Activity.onCreate runs.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

	@RealObject private NativeActivity real;

	@Implementation
	protected void onCreate(Bundle savedInstanceState){
		// @Direct runs Activity.onCreate's own code and skips NativeActivity's. No native library
		// is loaded, yet the activity is still created.
		reflector(ActivityReflector.class, real).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
