package app.presenter;

import app.core.StringDecoder;
import app.prompt.PromptView;
import app.util.ToastUtils;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import com.pellarex.baselib.app.BaseApplication;
import com.pellarex.baselib.net.ServerException;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import retrofit2.HttpException;

/**
 * Presenter基类 用来和View交互
 */
public abstract class BasePresenter<T> implements Observer<T>
{
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public PromptView view;
    /**
     * 是否显示loading
     */
    public boolean loadingEnabled = true;

    public BasePresenter(PromptView view){ this.view = view; }

    public BasePresenter(PromptView view, boolean loadingEnabled)
    { this.view = view; this.loadingEnabled = loadingEnabled; }

    /** 加载完毕 */
    @Override
    public void onComplete(){ if(this.loadingEnabled){ this.hideLoading(); } }

    /**
     * 异常处理
     * @param e Exception
     */
    @Override
    public void onError(Throwable e) {
        Log.e(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + e.getMessage());
        e.printStackTrace();
        if (this.loadingEnabled){ this.hideLoading(); }
        if (e instanceof ConnectException || e instanceof TimeoutException || e instanceof HttpException || e instanceof NetworkErrorException || e instanceof UnknownHostException){
            this.showErrorMessage("", ServerException.handleException(e).getMessage(), true); return;
        }
        this.showErrorMessage("", ServerException.handleException(e).getMessage(), false);
    }

    @Override
    public void onNext(T t) {
        if (this.loadingEnabled){ this.showLoading(); }
        if (t != null){ this.onSuccess(t); return; }
        this.showErrorMessage(StringDecoder.decode(new byte[]{}, new byte[]{}), "", false);
    }


    @Override
    public void onSubscribe(Disposable d) { if (this.loadingEnabled){ this.showLoading(); } }

    public abstract void onSuccess(T data);

    public void showErrorMessage(String requestCode, String errorMsg, boolean netWorkError) { if (!TextUtils.isEmpty(errorMsg)){ ToastUtils.showToast(BaseApplication.mContext, errorMsg); } }

    public final void showLoading() { if (this.view != null){ this.view.showLoading(); } }

    public final void hideLoading() { if (this.view != null){ this.view.hideLoading(); } }
}
