/*
 * Gates and toggles a background QuickDownService from a single button. A click runs its checks in
 * a fixed order. First comes VIP status, then overlay permission on Android M and later. If the
 * service is not already running, Android Q and later also require the input method from
 * Constants.INPUT_METHOD_PACKAGE to be installed, enabled and the current default. The first check
 * that fails opens its dialog, settings screen or picker and returns. If the service is already
 * running, the click stops it instead, and the button label is refreshed from the running state.
 */
package com.cyrovia.md5.app.parse.shortvideo.frag;

import app.rx.lifecycle.RxLifecycleUtils;
import app.prompt.BasePresenter;
import app.util.PackageUtil;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.util2.Constants;
import app.util2.FileUtils;
import app.util.ToastUtils;
import app.banner.AdLoader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;

import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.home.ui.home.HomeFragment;
import com.cyrovia.md5.app.parse.down.QuickDownService;

import java.io.File;
import java.util.List;

public class QuickParseFragment extends BaseFragment {

    public static final String tag = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static String intentAction = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Set in initView. initListener and updateButtonText dereference it, so initView has to run
     * first.
     */
    public Button submitButton;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_quick_parse;
    }

    @Override
    public void initView() {
        submitButton = mRootView.findViewById(R.id.submitBtn);

        ViewGroup bannerLl = mRootView.findViewById(R.id.bannerLl);
        new AdLoader(getActivity()).showBannerAd(bannerLl);
    }

    @Override
    public void initData() {
        updateButtonText();
    }

    @Override
    public void initListener() {
        submitButton.setOnClickListener(view -> onSubmitClick(view));
    }

    /**
     * Used when the required input method is installed but not yet enabled, so the user can switch
     * it on.
     */
    public void openImeSettings() {
        Intent intent = new Intent(intentAction);
        startActivity(intent);
    }

    public final void onSubmitClick(View view) {
        VipManager vipManager = new VipManager();
        // A non-VIP user gets the VIP dialog, and the method returns before any permission or
        // service work.
        if (vipManager.isVipActive()) {

        } else {
            HomeFragment.showVipDialog(getActivity());
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without overlay permission, the user is sent to a settings screen whose URI ends in
            // this app's package name, a toast is shown, and the click ends. The user must tap
            // again after granting.
            if (!Settings.canDrawOverlays(APP.context)) {
                Intent intent = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        Uri.parse(StringDecoder.decode(new byte[]{}, new byte[]{}) + APP.context.getPackageName()));
                startActivity(intent);
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }
        }

        // This is the toggle-off path. The dialog's OK button calls pickInputMethod to open the
        // system input method picker; cancel does nothing.
        if (PackageUtil.isServiceRunning(APP.context, QuickDownService.class.getName())) {
            PackageUtil.stopService(APP.context, QuickDownService.class);
            new AlertDialog.Builder(getActivity()).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setMessage(StringDecoder.decode(new byte[]{}, new byte[]{})).setPositiveButton(android.R.string.ok, (dialog, which) -> pickInputMethod(dialog, which)).setNegativeButton(android.R.string.cancel, null).show();
        } else {
            // The install check runs on every click, but only the Q-and-later branch acts on it.
            // Older versions go straight to starting the service.
            boolean hasInputMethod = PackageUtil.isInstalled(APP.context, Constants.INPUT_METHOD_PACKAGE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!hasInputMethod) {
                    new AlertDialog.Builder(getActivity()).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setMessage(StringDecoder.decode(new byte[]{}, new byte[]{})).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> downloadInputMethod(dialog, which)).setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null).show();
                    return;
                }

                if (!isInputMethodEnabled()) {
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    openImeSettings();
                    return;
                }
                String defaultInputMethod = getDefaultInputMethod(APP.context);
                // A null result, which comes from an empty setting, also fails this comparison and
                // leads to the picker.
                if (!Constants.INPUT_METHOD_PACKAGE.equals(defaultInputMethod)) {
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    InputMethodManager imManager = (InputMethodManager) getActivity().getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    imManager.showInputMethodPicker();
                    return;
                }
            }

            Intent intent = new Intent(getActivity(), QuickDownService.class);
            // On Android O and later a background start must use startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().startForegroundService(intent);
            } else {
                getActivity().startService(intent);
            }
        }

        // Only reached after stopping or starting the service. Every early return above skips this
        // label refresh.
        updateButtonText();
    }

    /**
     * Reads a secure setting, splits it on a decoded separator and returns the first piece.
     * Returns null when the setting is null or empty. The caller compares the result with a
     * package name.
     */
    public final String getDefaultInputMethod(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (!TextUtils.isEmpty(id)) {
            return id.split(StringDecoder.decode(new byte[]{}, new byte[]{}))[0];
        }

        return null;
    }

    private void pickInputMethod(DialogInterface dialog, int which) {
        InputMethodManager imManager = (InputMethodManager) getActivity().getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        imManager.showInputMethodPicker();
    }

    private void downloadInputMethod(DialogInterface dialog, int which) {
        downloadAndInstall(Constants.INPUT_METHOD_APK_URL);
    }

    /**
     * Fetches an APK and opens it. The file name is the absolute hash code of the URL plus a
     * decoded suffix, so a hash of -1234 gives "1234" followed by that suffix. The download is
     * saved under the same name, so a later call for the same URL reuses a valid cached APK. Any
     * exception, including a null external cache dir, becomes new File(""). That file fails the
     * exists() check in onSuccess, so nothing is opened.
     */
    public final void downloadAndInstall(String url) {
        Observable.just(url).map(link -> {
            try {
                File downDir = new File(APP.context.getExternalCacheDir().getPath());
                String fileName = Math.abs(link.hashCode()) + StringDecoder.decode(new byte[]{}, new byte[]{});
                File f = new File(downDir, fileName);
                if (FileUtils.isValidApk(f)) {
                    return f;
                } else {
                    return FileUtils.downloadFile(link, downDir.getPath(), Math.abs(link.hashCode()) + StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new File("");
            }
        }).compose(RxLifecycleUtils.bindAutoTransformer(this)).subscribe(new app.presenter.BasePresenter<File>(this) {
            @Override
            public void onSuccess(File file) {
                if (file != null && file.exists()) {
                    FileUtils.openFileWithIntent(QuickParseFragment.this.getActivity(), file);
                }
            }
        });
    }

    public final void updateButtonText() {
        if (PackageUtil.isServiceRunning(APP.context, QuickDownService.class.getName())) {
            submitButton.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else {
            submitButton.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The visibility hint can arrive before initView has assigned submitButton.
        if (isVisibleToUser && submitButton != null) {
            updateButtonText();
        }
    }

    /**
     * Returns true once any enabled input method reports Constants.INPUT_METHOD_PACKAGE as its
     * package. An empty list gives false.
     */
    public boolean isInputMethodEnabled() {
        InputMethodManager imManager = (InputMethodManager) getActivity().getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        List<InputMethodInfo> inputmethodList = imManager.getEnabledInputMethodList();

        for (InputMethodInfo inputMethodinfo : inputmethodList) {
            if (Constants.INPUT_METHOD_PACKAGE.equals(inputMethodinfo.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public boolean useEventBus() {
        return false;
    }
}
