package com.hw.mag;

import static com.hw.mag.LanucherTest.launch;
import static com.hw.mag.LanucherTest.wait_until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update source: version.txt and code.apk served on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	HttpServer server;
	String version = "2";
	/**
	 * 300 KiB filled from Random(1), so the bytes are the same on every run; 307200 bytes shows as
	 * 0.3M.
	 */
	byte[] pkg = new byte[300 * 1024];
	int package_requests = 0;

	@Before
	public void serve() throws IOException {
		new Random(1).nextBytes(pkg);
		// Port 0 lets the system pick a free port, which is read back for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/version.txt", ex -> reply(ex, version.getBytes()));
		server.createContext("/code.apk", ex -> {
			package_requests++;
			reply(ex, pkg);
		});
		server.start();
		Config.update_url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stop() {
		server.stop(0);
		Config.update_url = "";
	}

	static void reply(HttpExchange ex, byte[] body) throws IOException {
		// Sending the exact length makes getContentLength equal the body size, so the last
		// progress text reads 100%.
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Starts the launcher and returns it once the player exists. */
	static Lanucher start_game() throws Exception {
		Lanucher l = launch().get();
		wait_until(() -> l.mUnityPlayer != null);
		return l;
	}

	@Test
	public void update_downloaded() throws Exception {
		Lanucher l = launch().get();
		List<String> shown = new ArrayList<>();
		// The queue has not run yet, so the watcher still sees the first tip the update thread
		// posted.
		l.update_tip.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		wait_until(() -> l.mUnityPlayer != null);
		assertArrayEquals(pkg, Files.readAllBytes(Paths.get(Util.getCodePkgFilePath(l))));
		assertEquals(Config.lg_load_verinfo, shown.get(0));
		assertTrue(shown.contains(Config.lg_cs_file_updating + "100%(0.3M)"));
		assertEquals(Config.lg_system_configureing, shown.get(shown.size() - 1));
		assertEquals(Util.getCodePkgFilePath(l), l.mUnityPlayer.code_path);
		// The player runs the downloaded package, while getRomPath stays the APK's own path.
		assertNotEquals(l.getRomPath(), l.mUnityPlayer.code_path);
		assertEquals(l.getRomPath(), l.getPackageCodePath());
	}

	@Test
	public void kept_package_of_the_same_version() throws Exception {
		start_game();
		// The files directory persists between launches in one test: the second launch finds
		// version "2" kept and does not fetch the package.
		Lanucher l = start_game();
		assertEquals(1, package_requests);
		assertEquals(Util.getCodePkgFilePath(l), l.mUnityPlayer.code_path);
		// A new version is downloaded again.
		version = "3";
		// A different version no longer matches the kept .ver, so the package is fetched again.
		start_game();
		assertEquals(2, package_requests);
	}

	@Test
	public void source_not_answering() throws Exception {
		ServerSocket closed = new ServerSocket(0, 0, server.getAddress().getAddress());
		// Binding then closing a port leaves one where the connection is refused, so a
		// ConnectException reaches the error dialog.
		closed.close();
		Config.update_url = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		Lanucher l = launch().get();
		wait_until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Config.lg_error_title, shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("ConnectException"));
		assertEquals(Config.lg_net_error, l.update_tip.getText().toString());
		// On failure the tip shows lg_net_error and no player is created.
		assertNull(l.mUnityPlayer);
	}
}
