package app.main.core.ad.event;

import org.json.JSONObject;

/**
 * 首页配置已拉取：要移除、要添加的入口
 */
public class AdConfigEvent {

    public JSONObject config;

    public AdConfigEvent(JSONObject config) {
        this.config = config;
    }
}
