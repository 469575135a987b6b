/*
 * Builds a personal invite link from the device id, a manifest meta-data channel, an encoded
 * parameter, the encoded app name and the version code, then offers it as editable share text and
 * as a QR image. initView sets the text from that link and asks a remote service for a replacement
 * link. A valid reply replaces the text and drives the QR; any other reply shows the QR of the
 * local link. showQrCode loads the QR as a network image and sets up the save button, which writes
 * the bitmap to the work directory.
 */
package com.cyrovia.md5.app.buyvip;

import app.core.StringDecoder;
import app.media.command.PathManager;
import app.presenter.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util.DeviceUtil;
import app.util.HttpUtil;
import app.util.IntentUtils;
import app.util.PackageUtil;
import app.util.ToastUtils;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.ImageFileSaver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import io.reactivex.Observable;

import com.bumptech.glide.Glide;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ShareActivity extends BaseMvpActivity {
    public EditText shareContentEdit;

    @Override
    public void initListener() {
        findViewById(R.id.shareBtn).setOnClickListener(this::onShareClick);
        findViewById(R.id.copyBtn).setOnClickListener(this::onCopyClick);
    }

    /**
     * 点击分享按钮，分享内容
     */
    private void onShareClick(View view) {
        // The trimmed text is saved only when non-empty, but the share below runs even when the
        // text is empty.
        String shareContent = shareContentEdit.getText().toString().trim();

        // 保存分享内容
        if (!TextUtils.isEmpty(shareContent)) {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            prefs.edit().putString(StringDecoder.decode(new byte[]{}, new byte[]{}), shareContent).commit();
        }

        // 分享一段文本
        IntentUtils.shareContent(this, StringDecoder.decode(new byte[]{}, new byte[]{}), "", shareContent, StringDecoder.decode(new byte[]{}, new byte[]{}), null);
    }

    private void onCopyClick(View view) {
        // 拿到分享内容
        String uuid = shareContentEdit.getText().toString();
        // 复制到剪贴板
        AppUtils.copyToClipboard(uuid);
    }

    @Override
    public void initView() {
        shareContentEdit = findViewById(R.id.shareContentEt);

        try {
            String name = getResources().getString(R.string.app_name);
            String deviceId = DeviceUtil.getDeviceId(this);
            String channel = PackageUtil.getMetaData(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
            String versionCode = "" + AppUtils.getVersionCode(APP.context);
            // Each URLEncoder.encode call names a charset. An unsupported one throws and jumps to
            // the catch, which leaves the field empty and shows no QR.
            String link = Constants.baseUrl + String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), deviceId, channel, URLEncoder.encode(Constants.linkParam, StringDecoder.decode(new byte[]{}, new byte[]{})), URLEncoder.encode(name, StringDecoder.decode(new byte[]{}, new byte[]{})), versionCode);
            Observable.<String>create(emitter -> {
                String u = StringDecoder.decode(new byte[]{}, new byte[]{}) + URLEncoder.encode(link, StringDecoder.decode(new byte[]{}, new byte[]{}));
                String response = HttpUtil.fetch(u, true);
                JSONObject json = new JSONObject(response);
                // The reply counts only when its status is 1 and the returned link has the
                // expected prefix. A missing status reads as 0, so any other reply emits an empty
                // string.
                String qr = json.optString(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
                if (json.optInt(StringDecoder.decode(new byte[]{}, new byte[]{})) == 1
                        && qr.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    emitter.onNext(qr);
                } else {
                    emitter.onNext("");
                }
                emitter.onComplete();
            })
            .compose(RxLifecycleUtils.bindAutoTransformer(this))
            .subscribe(new BasePresenter<String>(this, true) {
                @Override
                public void onSuccess(String qr) {
                    // Empty means the lookup was rejected or unusable, so the QR falls back to the
                    // locally built link.
                    if (!TextUtils.isEmpty(qr)) {
                        // 请求成功后，使用返回的链接作为分享内容并生成二维码
                        setShareContent(qr);
                        showQrCode(qr);
                    } else {
                        // 请求失败，使用默认的链接生成二维码
                        showQrCode(link);
                    }
                }
            });
            // Fills the field from the local link whatever the lookup's outcome.
            setShareContent(link); // 使用 link 初始化分享内容
        } catch (UnsupportedEncodingException e) {
            // Only the encoding failure is caught here; errors inside the Observable body travel
            // through the Rx chain instead.
            e.printStackTrace();
        }
    }

    public final void showQrCode(String content) {
        ImageView qrCodeView = findViewById(R.id.qrCodeIv);

        // 以网络图片加载二维码
        String qr = StringDecoder.decode(new byte[]{}, new byte[]{}) + content;
        // Uses the application context, so the image load follows the application's lifecycle
        // rather than this activity's.
        Glide.with(APP.context).load(qr).into(qrCodeView);
        // Each call replaces the previous listener, so the button saves whatever the image view
        // shows at tap time.
        findViewById(R.id.saveQrBtn).setOnClickListener(v -> saveQrImage(qrCodeView, v));
    }

    private void saveQrImage(ImageView imageView, View v) {
        Drawable drawable = imageView.getDrawable();
        // No drawable yet means the image has not loaded, and the tap is ignored.
        if (null == drawable) {
            return;
        }
        Bitmap qrCodeBitmap = ((BitmapDrawable) drawable).getBitmap();
        String fileName = StringDecoder.decode(new byte[]{}, new byte[]{});
        String filePath = new File(PathManager.ensureWorkDir(), fileName).getPath();
        ImageFileSaver.save(filePath, qrCodeBitmap);
        File qrFile = new File(filePath);
        // A file of 10 bytes or less counts as a failed save; this includes a file that was never
        // written, whose length reads as 0.
        if (qrFile.length() > 10) {
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // Scanning registers the new file with the media store so that gallery apps can list
            // it.
            MediaScannerConnection.scanFile(this, new String[]{filePath}, null, null);
        } else {
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    public final void setShareContent(String qr) {
        String name = getResources().getString(R.string.app_name);
        String content = StringDecoder.decode(new byte[]{}, new byte[]{}) + name + StringDecoder.decode(new byte[]{}, new byte[]{}) + qr;
        shareContentEdit.setText(content);
        // Places the cursor at the end of the new text.
        shareContentEdit.setSelection(content.length());
    }

    @Override
    public app.prompt.BasePresenter createPresenter() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_share;
    }

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public void initData() {

    }
}
