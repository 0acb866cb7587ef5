/*
 * Drives the launcher activity through Robolectric: creation, the player appearing once the update
 * check reports, event forwarding to the player, asset streams for scripts, the proxy URL index,
 * progress text, and strings loaded into Config. launch finds the activity class through the
 * manifest's launch intent, and wait_until pumps the main looper so that results posted from the
 * update thread arrive. Config.update_url is empty here unless a test sets it, so these tests take
 * the no-update-source path, and the player gets getRomPath as its code path.
 */
package com.hw.mag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LanucherTest {

	/**
	 * Creates the manifest's MAIN/LAUNCHER activity. The UI thread's queue has not run yet, so what
	 * the update check posts waits for wait_until or for the controller's later steps.
	 */
	static ActivityController<? extends Lanucher> launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws if the launcher activity is not a Lanucher, so a wrong manifest fails
		// here.
		Class<? extends Lanucher> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Lanucher.class);
		return Robolectric.buildActivity(cls, intent).create();
	}

	/** Runs the UI thread's queue until done holds; the update check posts to it from its own thread. */
	static void wait_until(BooleanSupplier done) throws InterruptedException {
		// Ten-second deadline. Each pass sleeps 10 ms, then runs whatever has been queued, and
		// done is checked on the test thread between batches.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void launch_without_update_source() throws Exception {
		File stale = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stale.tmp");
		assertTrue(stale.createNewFile());
		ActivityController<? extends Lanucher> c = launch();
		Lanucher l = c.get();
		// Creating the activity is expected to empty the cache directory, so a file placed there
		// beforehand must be gone.
		assertFalse(stale.exists());
		int splash = l.getResources().getIdentifier("splash", "drawable", l.getPackageName());
		// The splash drawable is looked up by name and must be the resource the window background
		// was created from.
		assertEquals(splash, shadowOf(shadowOf(l.getWindow()).getBackgroundDrawable()).getCreatedFromResId());
		assertSame(l.findViewById(android.R.id.content), l.update_tip.getParent());

		c.start().resume().visible();
		// mUnityPlayer stays null until queued work has run, hence the wait after the activity is
		// visible.
		wait_until(() -> l.mUnityPlayer != null);
		assertEquals(l.getRomPath(), l.mUnityPlayer.code_path);
		// The player starts hidden; the queue is run after showUnityView before checking that it
		// is shown.
		assertEquals(View.INVISIBLE, l.mUnityPlayer.getVisibility());
		l.showUnityView();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(l.mUnityPlayer.isShown());
	}

	@Test
	public void engine_follows_activity() throws Exception {
		ActivityController<? extends Lanucher> c = launch();
		Lanucher l = c.get();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
		KeyEvent multiple = new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 2);
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0);
		// Before the player exists every handler returns false, leaving the events to default
		// handling.
		assertFalse(l.onKeyDown(KeyEvent.KEYCODE_A, down));
		assertFalse(l.onKeyUp(KeyEvent.KEYCODE_A, up));
		assertFalse(l.dispatchKeyEvent(multiple));
		assertFalse(l.onTouchEvent(touch));
		assertFalse(l.onGenericMotionEvent(hover));

		c.start().resume().visible();
		wait_until(() -> l.mUnityPlayer != null);
		UnityPlayer p = l.mUnityPlayer;
		// Once the player exists, each event must reach injectEvent as the same object, and the
		// handler returns true.
		assertTrue(l.onKeyDown(KeyEvent.KEYCODE_A, down));
		assertSame(down, p.last_event);
		assertTrue(l.onKeyUp(KeyEvent.KEYCODE_A, up));
		assertSame(up, p.last_event);
		assertTrue(l.dispatchKeyEvent(multiple));
		assertSame(multiple, p.last_event);
		assertTrue(l.onTouchEvent(touch));
		assertSame(touch, p.last_event);
		assertTrue(l.onGenericMotionEvent(hover));
		assertSame(hover, p.last_event);

		assertFalse(p.paused);
		c.pause();
		assertTrue(p.paused);
		c.resume();
		assertFalse(p.paused);
		c.windowFocusChanged(false);
		assertFalse(p.focused);
		Configuration landscape = new Configuration(l.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(landscape);
		// The same instance means the orientation change was delivered without recreating the
		// activity.
		assertSame(l, c.get());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, p.configuration.orientation);
		c.pause().stop().destroy();
		assertTrue(p.quitted);
	}

	@Test
	public void assets_for_game_scripts() throws Exception {
		Lanucher l = launch().get();
		// The test asset holds the 15 bytes "mag test asset\n". stream_read(4) consumes "mag ",
		// stream_read2 then copies the remaining 11 bytes, the next call returns -1 at the end,
		// and opening a missing asset returns 1 instead of 0.
		assertEquals("mag test asset\n", new String(l.LoadBytes("script.txt"), StandardCharsets.UTF_8));
		assertEquals(0, l.stream_open("script.txt"));
		assertEquals(4, l.stream_read(4));
		byte[] rest = new byte[64];
		assertEquals(11, l.stream_read2(rest));
		assertEquals("test asset\n", new String(rest, 0, 11, StandardCharsets.UTF_8));
		assertEquals(-1, l.stream_read2(rest));
		l.stream_close();
		assertEquals(1, l.stream_open("missing.txt"));
		assertNull(l.LoadBytes("missing.txt"));
	}

	@Test
	public void shift_res_url_keeps_the_index() throws Exception {
		Lanucher l = launch().get();
		assertEquals(1, l.shift_res_url(3));
		assertEquals(0, l.shift_res_url(3));
		assertEquals(1, l.shift_res_url(5));
		// The last assertion reads back the file in the files directory that these calls write.
		assertArrayEquals(new byte[] {5}, Files.readAllBytes(new File(l.getFilesDir(), "mag_urls_proxy.txt").toPath()));
	}

	@Test
	public void load_progress_text() throws Exception {
		Lanucher l = launch().get();
		// Worked example: 5242880 of 10485760 bytes is 50%, and 10485760 / 1048576 gives the total
		// 10.0M with one decimal.
		l.setLoadProgress(5242880, 10485760);
		assertEquals(Config.lg_cs_file_updating + "50%(10.0M)", l.update_tip.getText().toString());
	}

	@Test
	public void config_init_takes_same_named_strings() throws Exception {
		try {
			launch();
			// src/test/res holds lg_button_exit alone.
			assertEquals("Exit", Config.lg_button_exit);
			// Config fields with no same-named resource keep their built-in values.
			assertEquals("出错啦!", Config.lg_error_title);
			assertEquals("", Config.update_url);
		} finally {
			// Config's fields are static and outlive the test, so the default is put back for the
			// tests that follow.
			Config.lg_button_exit = "退出";
		}
	}
}
