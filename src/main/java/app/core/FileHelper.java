package app.core;

import app.util.HttpUtil;
import app.util2.Constants;
import app.util2.SettingsStore;

import android.text.TextUtils;

/**
 * 远程配置的拉取与应用
 */
public class FileHelper {

    public void scheduleCheck() {
        update();
    }

    /**
     * 在后台拉取远程配置并保存、应用
     */
    public void update() {
        new Thread(() -> {
            String config = HttpUtil.fetch(Constants.configUrl, false);
            if (!TextUtils.isEmpty(config)) {
                SettingsStore.applyConfig(config);
            }
        }).start();
    }

    /**
     * 按 key 查询服务器
     */
    public String query(String key) {
        return HttpUtil.fetch(Constants.configUrl + key, false);
    }
}
