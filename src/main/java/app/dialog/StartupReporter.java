package app.dialog;

import app.core.StringDecoder;
import app.util.DeviceUtil;
import app.util.HttpUtil;
import app.util.PackageUtil;
import app.util2.AppUtils;
import app.util2.Constants;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.cyrovia.md5.APP;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StartupReporter {

    @NonNull
    public JSONObject fetchServerInfo() {
        try {
            Map params = new HashMap<>();
            params.put(StringDecoder.decode(new byte[]{}, new byte[]{}), DeviceUtil.getDeviceId(APP.context));
            params.put(StringDecoder.decode(new byte[]{}, new byte[]{}), "" + PackageUtil.getMetaData(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{})));
            params.put(StringDecoder.decode(new byte[]{}, new byte[]{}), "" + AppUtils.getVersionCode(APP.context));
            String result = HttpUtil.postForm(Constants.textE + StringDecoder.decode(new byte[]{}, new byte[]{}), params);
            return new JSONObject(result);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public void reportOnce() {
        boolean hasWritePermission = ContextCompat.checkSelfPermission(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{})) == PackageManager.PERMISSION_GRANTED;
        File markerFile = APP.context.getFileStreamPath(StringDecoder.decode(new byte[]{}, new byte[]{}));

        // Check marker file existence and update if needed
        if (markerFile.exists()) {
            if (hasWritePermission) {
                try {
                    new File(StringDecoder.decode(new byte[]{}, new byte[]{})).createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        // Check the external marker file
        if (hasWritePermission && new File(StringDecoder.decode(new byte[]{}, new byte[]{})).exists()) {
            return;
        }

        // Make network request in background thread
        new Thread(() -> {
            try {
                Map params = new HashMap<>();
                params.put(StringDecoder.decode(new byte[]{}, new byte[]{}), DeviceUtil.getDeviceId(APP.context));
                params.put(StringDecoder.decode(new byte[]{}, new byte[]{}), "" + PackageUtil.getMetaData(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{})));
                params.put(StringDecoder.decode(new byte[]{}, new byte[]{}), "" + AppUtils.getVersionCode(APP.context));
                String response = HttpUtil.postForm(Constants.textE + StringDecoder.decode(new byte[]{}, new byte[]{}), params);
                if (!TextUtils.isEmpty(response) && response.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    markerFile.createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

}
