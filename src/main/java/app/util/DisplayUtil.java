/*
 * Converts between dp and pixels using the display density, reads the screen size from the default
 * display's metrics, and sets an activity window to fullscreen.
 */
package app.util;

import app.core.StringDecoder;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtil {

	/** 
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
	 */  
	public static int dpToPx(Context context, float dpValue) {  
	    // Adding 0.5 before truncating rounds positive values to the nearest integer: 10 dp at
	    // density 2.75 gives 27.5 + 0.5, which truncates to 28 px.
	    return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);  
	}  
	/** 
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
	 */  
	public static int pxToDp(Context context, float pxValue) {  
	    // The same rounding in reverse: 28 px at density 2.75 gives about 10.18 + 0.5, which
	    // truncates to 10 dp.
	    return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);  
	} 
	  

	public static int getScreenHeight(Context context){
		// The service name comes from a decoded string, and the result is cast to WindowManager,
		// so that name must resolve to the window service.
		WindowManager wm = (WindowManager) context
		        .getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
		
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm); 
		
		return dm.heightPixels;
	}
	public static int getScreenWidth(Context context){
		WindowManager wm = (WindowManager) context
		        .getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
		
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm); 
		
		
		return dm.widthPixels;
	}
	  

	/**
	 * 录制页面全屏显示
	 */
	public static void setupWindow(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
