/*
 * Starts activities: a share chooser carrying text and an optional URI, a URL opener with a
 * fallback, and screen launches animated from a clicked view. Action names, extra keys and
 * component names all come from decoded strings.
 */
package app.util;

import app.core.StringDecoder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

public class IntentUtils {

    /**
     * 分享功能
     *
     * @param activityTitle 标题
     * @param msgTitle      消息标题
     * @param msgText       消息内容
     * @param type          分享内容的类型
     * @param uri           分享的文件Uri，不分享文件则传null
     */
    public static void shareContent(Context context, String activityTitle, String msgTitle, String msgText,
                                    String type, Uri uri) {
        Intent share_intent = new Intent();
        share_intent.setAction(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // NEW_TASK lets the passed Context be a non-Activity, such as the application context.
        share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share_intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), msgText);
        share_intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), msgTitle);
        share_intent.setType(type);//设置分享内容的类型  
        // The URI extra is added only when uri is non-null, so text-only shares carry no URI
        // extra.
        if (uri != null) {
            share_intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), uri);
        }
        //创建分享的Dialog  
        share_intent = Intent.createChooser(share_intent, activityTitle);
        // Launches the chooser wrapper, not the raw intent, so the user picks the target app.
        context.startActivity(share_intent);
    }

    public static void openUrl(String url, Context context) {
        // A null or empty url only shows a toast through ToastUtils.showShort.
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }

        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}), uri);
            // The first attempt pins the intent to one decoded package and class. If that launch
            // throws, the catch retries with the same action and URI but no explicit component, so
            // the system chooses a handler. If the retry also throws, only the stack trace is
            // printed.
            intent.setClassName(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}), uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * 从被点击的控件处放大展开新页面
     */
    public static void startActivity(Activity activity, View view, Intent intent) {
        ActivityCompat.startActivity(activity, intent, scaleUp(view));
    }

    public static void startActivity(Activity activity, View view, Class<?> target) {
        startActivity(activity, view, new Intent(activity, target));
    }

    public static void startActivityForResult(Activity activity, View view, Intent intent, int requestCode) {
        ActivityCompat.startActivityForResult(activity, intent, requestCode, scaleUp(view));
    }

    /**
     * Scales up from the view's top-left corner (0,0) to its full width and height. A view not yet
     * laid out reports 0 for both.
     */
    private static Bundle scaleUp(View view) {
        return ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
    }
}
