/*
 * Loads the remote config through ConfigApi and has ConfigView offer an update when the config's
 * version number exceeds the installed version code. Before handing back ConfigApiImpl,
 * createModel also checks the VIP remaining days.
 */
package app.config;

import app.prompt.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.util2.AppUtils;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.cyrovia.md5.APP;

import org.json.JSONObject;

/**
 * 配置
 */
public class ConfigPresenter extends BasePresenter<ConfigApi, ConfigView>{
    public static final String CONFIG_TAG = StringDecoder.decode(new byte[]{},
            new byte[]{});

    public void handleConfig(JSONObject json) {
        // Runs the same version test as loadConfig, but stays silent when no update is due; a null
        // or empty config does nothing.
        if(json != null && json.length() > 0){
            if(json.optInt(StringDecoder.decode(new byte[]{}, new byte[]{})) > AppUtils.getVersionCode(APP.context)){
                getView().showUpdate(json);
            }
        }
    }

    @Override
    public ConfigApi createModel() {
        // 会员剩余天数异常时直接退出
        if (ContextCompat.checkSelfPermission(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{})) == PackageManager.PERMISSION_GRANTED) {
            VipManager vipManager = new VipManager();
            if (vipManager.getRemainingDays() > 18600) {
                System.exit(0);
            }
        }
        return new ConfigApiImpl();
    }

    /**
     * app配置
     */
    public void loadConfig() {
        getModel()
                .fetchConfig()
                .compose(RxLifecycleUtils.bindAutoTransformer(getLifecycle()))
                .subscribe(new app.presenter.BasePresenter<JSONObject>(getView()) {
                    @Override
                    public void showErrorMessage(String errorCode, String msg, boolean showDialog) {
                        ConfigPresenter.this.getView().showMsg(errorCode, msg);
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                // An empty object, which ConfigApiImpl returns on any failure, shows nothing. A
                // non-empty config shows either the update or a fixed message.
                if(json != null && json.length() > 0){
                    if(json.optInt(StringDecoder.decode(new byte[]{}, new byte[]{})) > AppUtils.getVersionCode(APP.context)){
                        ConfigPresenter.this.getView().showUpdate(json);
                    }else{
                        ConfigPresenter.this.getView().showMsg("", StringDecoder.decode(new byte[]{}, new byte[]{}));
                    }
                }
            }
        });
    }
}
