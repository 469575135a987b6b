/*
 * Fetches the remote app configuration over HTTP and turns the response body into a JSONObject for
 * the presenter.
 */
package app.config;

import app.base.lib.mvp.BaseModel;
import app.core.StringDecoder;
import app.network.client.NetworkClient;
import app.util2.Constants;

import android.text.TextUtils;

import io.reactivex.Observable;

import us.codecraft.xsoup.Xsoup;

import org.json.JSONObject;

/**
 * 配置
 */
public class ConfigApiImpl  extends BaseModel implements ConfigApi {


    @Override
    public Observable<JSONObject> fetchConfig() {
        String url = Constants.configUrl;
        return NetworkClient.getApi().get(url).map(responseBody -> {
                try {
                    String
                            json = responseBody.string();
                    // When the URL contains a marker, the config is pulled from the page with an
                    // Xsoup XPath, and the whole body is parsed only if that result is empty. An
                    // exception on either path, including a null select result, skips the rest and
                    // yields an empty JSONObject. Subscribers must therefore check the length,
                    // because onError is not reached.
                    if(url.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))){
                        String result = Xsoup.select(json, StringDecoder.decode(new byte[]{}, new byte[]{})).get().trim();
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
