/*
 * Fetches the code package from the update source on a background thread and keeps it in the app's
 * files directory, beside a .ver file that records which version it is. async_updates reads
 * version.txt, compares it with the kept version, and downloads code.apk only when the package or
 * its .ver file is missing or the versions differ. open, read_url and download do the HTTP work.
 * Every report to the launcher (tip text, progress, outcome) is posted with runOnUiThread, so the
 * launcher's methods run on the UI thread while this thread blocks on the network.
 */
package com.hw.mag;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The update check: the source at Config.update_url holds version.txt, the version of the code
 * package, and code.apk, the package itself.
 */
public class Util {

	/**
	 * Deletes only the direct entries of directory. listFiles gives null when the path is not a
	 * readable directory, and then nothing happens. Each delete result is ignored, so a
	 * subdirectory that still has entries stays.
	 */
	public static void deleteFilesByDirectory(File directory){
		File[] files = directory.listFiles();
		if( files!=null){
			for(File item : files) item.delete();
		}
	}

	/**
	 * The kept version file is this same path with .ver appended.
	 */
	public static String getCodePkgFilePath(Context context){
		return context.getFilesDir().getAbsolutePath()+"/code.apk";
	}

	/**
	 * Checks for an update on a background thread and reports to Lanucher.msthis on the UI thread.
	 */
	public static void async_updates(){
		// Captured once, so every report goes to the launcher that was current when the check
		// started.
		final Lanucher l = Lanucher.msthis;
		new Thread(new Runnable(){
			public void run(){
				if( Config.update_url.isEmpty()){
					l.runOnUiThread(new Runnable(){
						public void run(){ l.onUpdateNoUpateURL(); }
					});
					return;
				}
				try{
					show_tip(l, Config.lg_load_verinfo);
					String version = new String(read_url(Config.update_url+"version.txt"), StandardCharsets.UTF_8).trim();
					File pkg = new File(getCodePkgFilePath(l));
					File kept_version = new File(pkg.getPath()+".ver");
					// The kept file holds the trimmed text written below, so an unchanged version
					// compares equal and nothing is downloaded.
					if( !pkg.exists() || !kept_version.exists()
						|| !version.equals(new String(Files.readAllBytes(kept_version.toPath()), StandardCharsets.UTF_8))){
						// The download goes into the cache directory first, so a failed or partial
						// download never overwrites the kept package.
						File tmp = new File(l.getCacheDir(), "code.apk");
						download(l, Config.update_url+"code.apk", tmp);
						Files.move(tmp.toPath(), pkg.toPath(), StandardCopyOption.REPLACE_EXISTING);
						// The version is written only after the package is in place. If any
						// earlier step throws, the old or missing .ver makes the next run download
						// again.
						Files.write(kept_version.toPath(), version.getBytes(StandardCharsets.UTF_8));
					}
					show_tip(l, Config.lg_system_configureing);
					l.runOnUiThread(new Runnable(){
						public void run(){ l.onUpdateOK(); }
					});
				}catch(final Exception exp){
					l.runOnUiThread(new Runnable(){
						public void run(){ l.onUpdateException(exp.toString()); }
					});
				}
			}
		}).start();
	}

	private static void show_tip(final Lanucher l, final String tex){
		l.runOnUiThread(new Runnable(){
			public void run(){ l.setUpdateTipText(tex); }
		});
	}

	private static HttpURLConnection open(String url) throws IOException{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		// getResponseCode connects and sends the request, so an unreachable source fails here,
		// within the 15-second timeouts.
		if( conn.getResponseCode()!=HttpURLConnection.HTTP_OK){
			throw new IOException("HTTP "+conn.getResponseCode()+" "+url);
		}
		return conn;
	}

	private static byte[] read_url(String url) throws IOException{
		HttpURLConnection conn = open(url);
		try(InputStream in = conn.getInputStream()){
			return in.readAllBytes();
		}
	}

	/**
	 * Reports each chunk that arrives through setLoadProgress; total is the response's length.
	 */
	private static void download(final Lanucher l, String url, File dest) throws IOException{
		HttpURLConnection conn = open(url);
		// -1 when the reply gives no length.
		final int total = conn.getContentLength();
		try(InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)){
			byte[] buf = new byte[64*1024];
			int len, now = 0;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				now += len;
				// A copy of now, because the posted Runnable needs an effectively final value.
				// Each read posts one update: a 307200-byte body read in 64 KiB chunks posts at
				// least five, and the last has done equal to total.
				final int done = now;
				l.runOnUiThread(new Runnable(){
					public void run(){ l.setLoadProgress(done, total); }
				});
			}
		}
	}
}
