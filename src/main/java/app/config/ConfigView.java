package app.config;

import app.prompt.PromptView;

import org.json.JSONObject;

/**
 * 配置
 */
public interface ConfigView extends PromptView {

    void showUpdate(JSONObject json);
}
