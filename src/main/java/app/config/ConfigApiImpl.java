package app.config;

import app.base.lib.mvp.BaseModel;
import app.core.StringDecoder;
import app.network.client.ApiClient;
import app.util2.Constants;

import android.text.TextUtils;

import b.a.h_2;

import j.a.a.e_2;

import org.json.JSONObject;

/**
 * 配置
 */
public class ConfigApiImpl  extends BaseModel implements ConfigApi {


    @Override
    public h_2<JSONObject> fetchConfig() {
        String url = Constants.configUrl;
        return ApiClient.getApi().get(url).H(responseBody -> {
                try {
                    String
                            json = responseBody.C();
                    if(url.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))){
                        String result = e_2.b(json, StringDecoder.decode(new byte[]{}, new byte[]{})).get().trim();
                        if (!TextUtils.isEmpty(result)) {
                            return new JSONObject(result);
                        }
                    }
                    if (!TextUtils.isEmpty(json)) {
                        return new JSONObject(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return new JSONObject();
        });
    }
}
