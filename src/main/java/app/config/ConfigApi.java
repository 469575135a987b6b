package app.config;

import io.reactivex.Observable;

import org.json.JSONObject;

/**
 * 配置
 */
public interface ConfigApi {

    Observable<JSONObject> fetchConfig();
}
