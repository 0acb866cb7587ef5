/*
 * Runs the launch sequence of a full-screen activity: it shows a splash and a progress text while
 * an update runs, then creates a UnityPlayer view and forwards lifecycle, key and touch events to
 * it. The flags is_startup_game and update_check_successfull let startup() and the update
 * callbacks meet in either order, and whichever runs second builds the player. While the player is
 * being constructed, getPackageCodePath can report a different code package path. Assets can be
 * read whole as byte arrays, or through one shared stream opened, read and closed in that order.
 */
package com.hw.mag;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Lanucher extends NativeActivity {

    /**
     * Set to the newest instance in onCreate and not cleared in onDestroy.
     */
    public static  Lanucher msthis = null;

	protected  UnityPlayer mUnityPlayer = null;
	private static  android.os.Handler handler =null;
	/**
	 * returnLPK is true only during the UnityPlayer constructor call in createUnityPlayer; the
	 * other two flags start false and are only ever set to true.
	 */
	boolean returnLPK=false,update_check_successfull=false,is_startup_game=false;
	AlertDialog.Builder builder;
	String update_exception=null;
	TextView update_tip = null;

	/**
	 * Set by the update callbacks: true after onUpdateOK, false after onUpdateNoUpateURL; copied
	 * into returnLPK while the player is constructed.
	 */
	boolean needRedirectUnityPath=true;
	// Setup activity layout
	@Override protected void onCreate (Bundle savedInstanceState)
	{
		msthis = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(  
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);  
        getWindow().addFlags(  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
  
        super.onCreate(savedInstanceState);  
        // NativeActivity's onCreate takes the window surface for native drawing; passing null
        // hands it back so the splash background and the views set later are drawn normally.
        getWindow().takeSurface(null);  
        getWindow().setFormat(PixelFormat.RGBX_8888);  
  
        Util.deleteFilesByDirectory(this.getCacheDir());
        Config.init(this.getApplication());
        
        getWindow().setBackgroundDrawableResource(  
                getResources().getIdentifier("splash", "drawable", getPackageName()));
        
        // Whichever of startup() and the update callbacks runs second creates the player, because
        // each checks the flag the other sets.
        Util.async_updates();
        startup();
	}
	
	public void startup(){
		// The guard makes any later call do nothing.
		if( !is_startup_game){
			is_startup_game=true;
			if( update_check_successfull){
				createUnityPlayer();
				onGameStartupCmpt();
			}else{
				LayoutParams p = new LayoutParams(  
	                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);  
	            p.gravity = Gravity.CENTER;  
	            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // A negative bottom margin of a third of the display height moves the centered
                // text downward; on a 1920-pixel-high display the margin is -640.
                p.setMargins(0, 0, 0, -wm.getDefaultDisplay().getHeight()/3);
	            
	            update_tip = new TextView(this);
	            update_tip.setGravity(Gravity.CENTER);
	            update_tip.setText("");
	            setContentView(update_tip, p);
	            update_tip.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	            // An error reported before the text view existed is shown now.
	            if( update_exception!=null) setUpdateTipText(update_exception);
			}
		}
	}
	
	public void onGameStartupCmpt(){
		// With the reference dropped, setLoadProgress and setUpdateTipText do nothing from then
		// on.
		update_tip = null;
	}
	
	public void setLoadProgress(int now,int total){
		if( update_tip!=null){
			float  t = total;
			// Example: now 1048576 and total 4194304 give per 25 and sz 4.0, so the text ends in
			// "25%(4.0M)"; a total of 0 divides by a float zero and throws nothing.
			int per = (int)(now/t*100.0f);
			float sz = total/1024.0f/1024.0f;
			String sz_per = per+"%("+String.format("%.1f", sz)+"M)";
			setUpdateTipText(Config.lg_cs_file_updating+sz_per);
		}
	}
	public void setUpdateTipText(String tex){
		if(update_tip!=null){
			update_tip.setText(tex);
		}
	}
	public void onUpdateOK(){
		Runtime.getRuntime().gc();

		update_check_successfull=true;
		needRedirectUnityPath=true;
		if(is_startup_game){
			createUnityPlayer();
			onGameStartupCmpt();
		}
	}
	public void onUpdateNoUpateURL(){
		update_check_successfull=true;
		needRedirectUnityPath=false;
		if(is_startup_game){
			createUnityPlayer();
			onGameStartupCmpt();
		}
	}
	public void createUnityPlayer(){
		// While this is true, getPackageCodePath returns Util's path for any call made inside the
		// UnityPlayer constructor; it is reset right after.
		returnLPK=needRedirectUnityPath;
		mUnityPlayer = new UnityPlayer(this);
		returnLPK=false;
		this.setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        mUnityPlayer.resume();
        mUnityPlayer.windowFocusChanged(true);
        // The player stays hidden until showUnityView runs.
        mUnityPlayer.setVisibility(View.INVISIBLE);
        update_tip=null;
	}
	public void showUnityView(){
		class _showUnityView implements Runnable{
			Lanucher l;
			public _showUnityView(Lanucher l){this.l = l;}
			public void run(){
				l.mUnityPlayer.setVisibility(View.VISIBLE);
			}
		}
		// Posted to the UI thread, so callers on other threads can use it.
		this.runOnUiThread(new _showUnityView(this));
	}
	public int   shift_res_url(int idx){
		File proxy =  new File(this.getFilesDir().getAbsoluteFile()+"/mag_urls_proxy.txt");
		try{
			if( proxy.exists()){
				FileInputStream reader = new FileInputStream(proxy);
				// read() gives the first byte as 0-255, or -1 for an empty file, and write keeps
				// only the low 8 bits of idx, so an idx outside 0-255 never matches. Example:
				// stored 2 and idx 2 return 0; idx 3 rewrites the file and returns 1.
				int oldidx =reader.read();
				reader.close();
				if( idx == oldidx){
					return 0;
				}else proxy.delete();
			}
    		FileOutputStream  writer = new FileOutputStream(proxy);
    		writer.write(idx);
    		writer.flush();
    		writer.close();
    		return 1;
		}catch(Exception exp){
		}
		// Any read or write failure lands here with 0, the same result as an unchanged index.
		return 0;
	}
	public void onUpdateException(String msg){
		// Kept so that a startup() running after this still shows the error.
		update_exception = Config.lg_net_error;
		setUpdateTipText(update_exception);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed by back or outside touch; its only button ends the
		// process.
		dialog.setCancelable(false);
		dialog.setTitle(Config.lg_error_title);
		dialog.setIcon(android.R.drawable.stat_notify_error);
		dialog.setMessage(update_exception+"("+msg+")");
		dialog.setPositiveButton(Config.lg_button_exit, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});
		dialog.show();
	}
    @Override public String getPackageCodePath(){
    	// Returns Util's path only while createUnityPlayer builds the player with redirection on;
    	// getRomPath always gives the real one.
    	if( returnLPK){
    		return Util.getCodePkgFilePath(this);
    	}else{
    		return super.getPackageCodePath();
    	}
    }
    public String getRomPath(){
    	return super.getPackageCodePath();
    }
    
	private byte[] readtextbytes(InputStream inputStream){	
		
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // A 10 MB buffer is allocated on every call.
        byte[] buf = new byte[1024*1024*10];
		try {
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
		} catch (IOException e) {
		}
        return outputStream.toByteArray();
	}
    
    public byte[] LoadBytes(String path){
    	InputStream inputStream = null;
    	try{
			inputStream = getAssets().open(path);
		} catch (IOException e) {Log.v("unity", e.getMessage());
			// null tells the caller the asset could not be opened.
			return null;
		}
		return readtextbytes(inputStream);
    }
    
    InputStream _read_stream = null;
    /**
     * Returns 0 on success and 1 on failure; only one stream is held at a time.
     */
    public int  stream_open(String path){
    	try{
			_read_stream = getAssets().open(path);
		} catch (IOException e) {Log.v("unity", e.getMessage());
			return 1;
		}
    	return 0;
    }
    public int stream_read(int readlen){
    	byte[] outbuff;
    	try{
    		outbuff = new byte[readlen];
    		// Advances the stream by up to readlen bytes and returns the count, or -1 at the end
    		// or on an IOException; the bytes themselves are not returned.
    		return _read_stream.read(outbuff);
    	}catch(IOException e){}
    	return -1;
    }
    public int stream_read2(byte[] outbuff){
    	try{
    		// Before a successful stream_open the field is null, and the resulting
    		// NullPointerException is not caught.
    		return _read_stream.read(outbuff);
    	}catch(IOException e){}
    	return -1;
    }
    public void  stream_close(){
    	try{
    		if(_read_stream!=null)_read_stream.close();
    	}catch(IOException e){}
    	// Reads after this fail until stream_open is called again.
    	_read_stream = null;
    }
    
    protected void onDestroy ()
    {
    	// These overrides pass the event to the player once it exists; before that the activity
    	// handles it as usual.
    	if (mUnityPlayer != null)
    		mUnityPlayer.quit();
        super.onDestroy();
    }

    protected void onPause()
    {
        super.onPause();
        if (mUnityPlayer != null)
            mUnityPlayer.pause();
    }

    protected void onResume()
    {
        super.onResume();
        if (mUnityPlayer != null)
            mUnityPlayer.resume();
    }
    
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (mUnityPlayer != null)
            mUnityPlayer.configurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (mUnityPlayer != null)
            mUnityPlayer.windowFocusChanged(hasFocus);
    }
    
	public boolean dispatchKeyEvent(KeyEvent event)
    {
        // KeyEvent.ACTION_MULTIPLE is sent to the player; other key actions go to the normal
        // dispatch path.
        return mUnityPlayer != null ? (event.getAction() == KeyEvent.ACTION_MULTIPLE ? mUnityPlayer.injectEvent(event) : super.dispatchKeyEvent(event)) : super.dispatchKeyEvent(event);
	}
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	// Once the player exists, every key press and release goes to it, so the activity's own
    	// key handling no longer runs.
    	return mUnityPlayer != null ? mUnityPlayer.injectEvent(event) : super.onKeyUp(keyCode, event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer != null ? mUnityPlayer.injectEvent(event) : super.onKeyDown(keyCode, event);
    }

    public boolean onTouchEvent(MotionEvent event){
        return mUnityPlayer != null ? mUnityPlayer.injectEvent(event) : super.onTouchEvent(event);
    }
    
    public boolean onGenericMotionEvent(MotionEvent event){
        return mUnityPlayer != null ? mUnityPlayer.injectEvent(event) : super.onGenericMotionEvent(event);
    }
}
