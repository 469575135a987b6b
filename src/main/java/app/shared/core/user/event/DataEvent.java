package app.shared.core.user.event;

import org.json.JSONObject;

/**
 * 远程配置数据（新版本信息）
 */
public class DataEvent {
    public JSONObject data;
}
