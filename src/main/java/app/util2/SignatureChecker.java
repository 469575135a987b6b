package app.util2;

import app.core.StringDecoder;
import app.util.DigestUtils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;
import android.util.Log;

import com.pellarex.baselib.app.BaseApplication;

/**
 * 日志输出与应用签名校验
 */
public class SignatureChecker {

    /**
     * 读取应用的签名证书，读不到时返回 null
     */
    public static Signature getSignature(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                return info.signatures[0];
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 校验应用签名摘要（与 BaseActivity 的校验相同），不匹配则结束进程
     */
    public static void verifySignature() {
        Context context = BaseApplication.getContext();
        Signature signature = getSignature(context, context.getPackageName());
        String apkDigest = signature == null ? null : DigestUtils.digestToHex(signature.toByteArray());
        if (apkDigest == null || !apkDigest.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            Process.killProcess(Process.myPid());
        }
    }

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
