/*
 * Queries the package manager and activity manager about manifest meta-data, package and version
 * details, installed packages and running services, and starts or stops services by class. Package
 * lookups catch NameNotFoundException and return a fallback: the key itself, null, 0, "" or false.
 */
package app.util;

import app.core.StringDecoder;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.List;
import java.util.Set;

public class PackageUtil {

	public static String getMetaData(Context ctx, String key) {
		try {
			// Defaults to the key itself, so a missing bundle or key returns the key unchanged.
			String metaData = key;
			ApplicationInfo appInfo  = ctx.getPackageManager()
					.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			if (bundle != null) {
				Set<String> sets = bundle.keySet();
				for (String st:sets) {
					if (st.equals(key)){
						// toString is applied to the matched value, so numeric or boolean
						// meta-data comes back as text.
						metaData = appInfo.metaData.get(st).toString();
					}
				}
			}
			return metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return key;
	}

	public static PackageInfo getPackageInfo2 (Context ctx, String pkgName){
		PackageManager pm = ctx.getPackageManager();
		PackageInfo pi = null;
		try {
			// pi stays null when the package is not found.
			pi = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}


	public static int getVersionCode(Context ctx){
		int versionCode = 0;
		try {
			// A versionCode of 0 means the lookup failed, since the catch block is empty.
			versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}


	public static int getVersionCodeOf(Context ctx, String pkgName){
		int versionCode = 0;
		try {
			// Same as getVersionCode but for any package name; returns 0 if it is not installed.
			versionCode = ctx.getPackageManager().getPackageInfo(pkgName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	public static String getVersionName(Context ctx){
		String versionName = "";
		try{
			// Returns "" if the lookup throws.
			versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		}catch(PackageManager.NameNotFoundException e){
		}
		return versionName;
	}

	/**
	 * 判断某个应用程序是否安装
	 * 
	 * @param packageName
	 *            包名
	 */
	public static boolean isInstalled(Context context, String packageName) {

		boolean installed = false;

		PackageManager manager = context.getPackageManager();
		try {

			@SuppressWarnings("unused")
			PackageInfo info = manager.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			installed = true;

		} catch (PackageManager.NameNotFoundException e) {

			installed = false;
		}

		return installed;
	}
	
	public static boolean isServiceRunning(Context cxt, String className) {  
		  boolean isRunning = false;  
		  
		  ActivityManager am = (ActivityManager) cxt.getSystemService( StringDecoder.decode(new byte[]{}, new byte[]{}) );  
		  // Integer.MAX_VALUE asks for every running service the platform reports; each one is
		  // compared by full class name, and the loop keeps going after a match.
		  List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);  
		  
		  for (int i = 0; i < serviceList.size(); i++) {  
			  
		   if (className.equals(serviceList.get(i).service.getClassName())) {  
		    isRunning = true;  
		  }  
		 }  
		  
		 return isRunning;  
		 } 

	/**
	 * 启动 Service
	 */
	public static void startService(Context cxt, Class<?> clsService, Bundle bn) {
		Intent intent = null;
		try {
			// Building the intent is guarded, so if it throws, no service is started.
			intent = new Intent(cxt, clsService);
			if (bn != null)
				intent.putExtras(bn);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (intent != null)
			cxt.startService(intent);
	}

	public static boolean stopService(Context cxt, Class<?> clsService) {
		Intent intent = null;
		try {
			intent = new Intent(cxt, clsService);

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (intent != null)
			return cxt.stopService(intent);
		return false;
	}

}
