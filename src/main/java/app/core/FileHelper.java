package app.core;

import app.util.HttpUtil;
import app.util2.Constants;
import app.util2.SettingsStore;

import android.text.TextUtils;

/**
 * 远程配置的拉取与应用
 */
public class FileHelper {

    /**
     * 在后台拉取一次远程配置
     */
    public void scheduleCheck() {
        new Thread(this::update).start();
    }

    /**
     * 拉取远程配置并保存、应用
     */
    public void update() {
        String config = HttpUtil.fetch(Constants.configUrl, false);
        if (!TextUtils.isEmpty(config)) {
            SettingsStore.applyConfig(config);
        }
    }

    /**
     * 按 key 查询服务器
     */
    public String query(String key) {
        return HttpUtil.fetch(Constants.configUrl + key, false);
    }
}
