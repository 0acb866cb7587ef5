/*
 * Holds the launcher's user-facing texts and the update source URL as mutable static fields with
 * built-in defaults. init replaces each field with the app string resource of the same name when
 * one exists, so texts and the URL can be set per build through resources alone. Lanucher.onCreate
 * calls init before the update starts and before any of these texts are shown.
 */
package com.hw.mag;

import android.app.Application;

public class Config {

	public static String lg_cs_file_updating="正在更新执行文件";
	public static String lg_net_error="您的网络不稳定，请重启游戏客户端！";
	public static String lg_error_title="出错啦!";
	public static String lg_button_exit = "退出";
	public static String lg_load_verinfo = "正在获取版本信息...";
	public static String lg_system_configureing = "准备资源中...";
	// The update source's folder URL, ending in '/'; empty means there is none.
	public static String update_url = "";
	
	/**
	 * Each name is looked up at run time with getIdentifier; a result of 0 means the resource does
	 * not exist, and the field keeps its current value. Calling init again reads the same
	 * resources again.
	 */
	public static void init(Application app){
		
		int str_retID = app.getResources().getIdentifier("lg_cs_file_updating","string", app.getPackageName());	
		if(str_retID!=0) lg_cs_file_updating = app.getString(str_retID);

		str_retID = app.getResources().getIdentifier("lg_net_error", "string", app.getPackageName());	
		if(str_retID!=0) lg_net_error= app.getString(str_retID);
		
		str_retID = app.getResources().getIdentifier("lg_error_title", "string", app.getPackageName());	
		if(str_retID!=0) lg_error_title= app.getString(str_retID);
		
		str_retID = app.getResources().getIdentifier("lg_button_exit", "string", app.getPackageName());	
		if(str_retID!=0) lg_button_exit= app.getString(str_retID);
		
		str_retID = app.getResources().getIdentifier("lg_load_verinfo", "string", app.getPackageName());	
		if(str_retID!=0) lg_load_verinfo= app.getString(str_retID);
		
		str_retID = app.getResources().getIdentifier("lg_system_configureing", "string", app.getPackageName());	
		if(str_retID!=0) lg_system_configureing= app.getString(str_retID);

		// With no update_url resource the field stays empty, which marks that there is no update
		// source.
		str_retID = app.getResources().getIdentifier("update_url", "string", app.getPackageName());
		if(str_retID!=0) update_url= app.getString(str_retID);
		
	}
}
