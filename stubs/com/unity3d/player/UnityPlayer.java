package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view, not the engine: an empty view with only the members
 * that Lanucher calls. It keeps the code path it was created with and the state each call leaves.
 */
public class UnityPlayer extends FrameLayout {

	public String code_path;
	public boolean paused = true, focused = false, quitted = false;
	public Configuration configuration = null;
	public Object last_event = null;

	/**
	 * Unlike Unity's player, constructing this view starts no engine and loads no native library.
	 */
	public UnityPlayer(Context context){
		super(context);
		// The engine finds its data through the package code path.
		code_path = context.getPackageCodePath();
	}
	public void resume(){ paused = false; }
	public void pause(){ paused = true; }
	public void quit(){ quitted = true; }
	public void windowFocusChanged(boolean hasFocus){ focused = hasFocus; }
	public void configurationChanged(Configuration newConfig){ configuration = newConfig; }
	public boolean injectEvent(KeyEvent event){
		last_event = event;
		return true;
	}
	public boolean injectEvent(MotionEvent event){
		last_event = event;
		return true;
	}
}
