package app.prompt;

import com.trello.rxlifecycle3.LifecycleProvider;

/**
 * MVP 的 Presenter 基类：持有 View 与 Model
 */
public abstract class BasePresenter<M, V extends PromptView> {

    private M model;
    private V view;

    public abstract M createModel();

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        this.view = null;
    }

    public V getView() {
        return view;
    }

    public M getModel() {
        if (model == null) {
            model = createModel();
        }
        return model;
    }

    /**
     * View 所在的 Activity 或 Fragment 的生命周期，用于 rx 绑定
     */
    public LifecycleProvider getLifecycle() {
        return (LifecycleProvider) view;
    }
}
