package app.rx.lifecycle;

import app.core.StringDecoder;

import com.trello.rxlifecycle3.LifecycleProvider;
import com.trello.rxlifecycle3.LifecycleTransformer;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.android.FragmentEvent;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle3.components.support.RxFragment;

/**
 * activity 或 fragment  rxjava生命周期管理
 */
public class RxLifecycleUtils
{
    /**
     *  Uses binding to lifecycle using the correct event depending on where it is called.
     *  Supports LifeCycle activity or fragment
     * @param provider
     * @return LifecycleTransformer
     */
    public static LifecycleTransformer bindAuto(LifecycleProvider provider) { return bindAutoLifecycle(provider); }


    /**
     * Binds the given source to a Activity using the specific ActivityEvent
     * @param provider activity
     * @param event activity 对应事件
     */
    public static LifecycleTransformer bindUntilActivityEvent(LifecycleProvider provider, ActivityEvent event) { return bindActivityUntilEvent(provider, event); }


    /**
     * Binds the given source to a Fragment using the specific FragmentEvent
     * @param event fragment 对应事件
     */
    public static LifecycleTransformer bindUntilFragmentEvent(LifecycleProvider provider, FragmentEvent event) { return bindFragmentUntilEvent(provider, event); }


    /**
     * Binds the given source to a Activity using Auto.  Supports LifeCycle activity or fragment
     * @see #bindAuto(LifecycleProvider)
     * @param provider activity
     * @return ObservableTransformer
     */
    public static <T> ObservableTransformer<T, T> bindAutoTransformer(final LifecycleProvider provider) { return new ObservableTransformer<T, T>() {
        @Override
        public ObservableSource<T> apply(Observable<T> observable) { return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(RxLifecycleUtils.bindAuto(provider)); }
    }; }


    /**
     * Binds the given source to a Activity using the specific ActivityEvent.
     * @param provider Activity
     * @param event activity 对应事件
     * @return ObservableTransformer
     */
    public static <T> ObservableTransformer<T, T> bindUntilActivityEventTransformer(final LifecycleProvider provider, final ActivityEvent event) { return new ObservableTransformer<T, T>() {
        @Override
        public ObservableSource<T> apply(Observable<T> observable) { return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(RxLifecycleUtils.bindUntilActivityEvent(provider, event)); }
    }; }


    /**
     * Binds the given source to a Fragment using the specific FragmentEvent.
     * @return ObservableTransformer
     */
    public static <T> ObservableTransformer<T, T> bindUntilFragmentEventTransformer(final LifecycleProvider provider, final FragmentEvent event) { return new ObservableTransformer<T, T>() {
        @Override
        public ObservableSource<T> apply(Observable<T> observable) { return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(RxLifecycleUtils.bindUntilFragmentEvent(provider, event)); }
    }; }


    public static <T> LifecycleTransformer<T> bindAutoLifecycle(LifecycleProvider provider)
    {
        if (provider instanceof RxAppCompatActivity) { return ((RxAppCompatActivity)provider).bindToLifecycle(); }
        if (provider instanceof RxFragment) { return ((RxFragment)provider).bindToLifecycle(); }
        throw new IllegalArgumentException(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }


    /**
     * Binds an Observable to a Activity, until an event occurs.
     * @return LifecycleTransformer
     */
    public static <T> LifecycleTransformer<T> bindActivityUntilEvent(LifecycleProvider provider, ActivityEvent event)
    {
        if (provider instanceof RxAppCompatActivity) { return ((RxAppCompatActivity)provider).bindUntilEvent(event); }
        throw new IllegalArgumentException(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }


    /**
     * Binds an Observable to a Fragment, until an event occurs.
     *
     * @return LifecycleTransformer
     */
    public static <T> LifecycleTransformer<T> bindFragmentUntilEvent(LifecycleProvider provider, FragmentEvent event)
    {
        if (provider instanceof RxFragment) { return ((RxFragment)provider).bindUntilEvent(event); }
        throw new IllegalArgumentException(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }
}
