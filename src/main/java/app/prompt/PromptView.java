package app.prompt;

/**
 * MVP 的 View 接口
 */
public interface PromptView {

    void showLoading();

    void hideLoading();

    void showMsg(String code, String msg);
}
