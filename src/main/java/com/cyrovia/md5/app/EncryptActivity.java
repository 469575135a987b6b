/*
 * Lets the user pick a file, passes it to FileUtils.flipFileBits, renames it with a decoded suffix
 * and records it in RecordStore. The source dialog leads to system pickers (request 101) or the
 * FileUtils chooser (162); onActivityResult turns either result into filePath, shows it in
 * pathView and calls startEncrypt. startEncrypt runs encryptFile in an RxJava chain behind a
 * loading dialog and alerts on its boolean result. The unencrypt button opens FileChooserActivity
 * with request 102, whose file is passed to flipFileBits and reported directly, without
 * RecordStore.
 */
package com.cyrovia.md5.app;

import app.presenter.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util.LoadingDialog;
import app.core.StringDecoder;
import app.calc.RecordStore;
import app.history.model.RecordInfo;
import app.util2.AppUtils;
import app.util2.FileUtils;
import app.util.IntentUtils;
import app.util.ToastUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import com.android.approval.file_choose.FileChooserActivity;
import com.android.approval.file_choose.FileChooserConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.videoeditor.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;

public class EncryptActivity extends BaseActivity {

    public TextView pathView;

    /**
     * Set in onActivityResult before startEncrypt; encryptFile reads this field rather than its
     * parameter, and startEncrypt passes the same value.
     */
    public String filePath;

    public static final String TEXT_KEY = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Returns true only when flipFileBits succeeds and the record is inserted; any exception is
     * printed and gives false, so the Rx stream receives a value instead of an error.
     */
    private Boolean encryptFile(String path) throws Exception {
        try {
            File f = new File(filePath);
            File folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // The thumbnail is named by the absolute path hash, e.g. a hash of -123 gives a file
            // named 123 in the app's external Pictures folder, so the same path always reuses one
            // thumbnail file.
            File tn = new File(folder, "" + Math.abs(filePath.hashCode()));
            // cache a small thumbnail of the file before it is altered
            try {
                BaseRequestOptions<?> options = RequestOptions.skipMemoryCacheOf(true).diskCacheStrategy(DiskCacheStrategy.NONE);
                // Glide center-crops the file to 160x160 without caching, and get() blocks until
                // done; any failure is caught so the file is still processed without a thumbnail.
                Bitmap bitmap = (Bitmap) Glide.with(getApplicationContext()).asBitmap().load(filePath).centerCrop().apply(options).submit(160, 160).get();
                if (bitmap != null) {
                    FileOutputStream out = new FileOutputStream(tn);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (FileUtils.flipFileBits(filePath)) {
                RecordInfo ri = new RecordInfo();
                ri.setThumbnail(f.getName());
                // The thumbnail path is recorded only when that file has more than 2 bytes, so a
                // failed write leaves it unset.
                if (tn.exists() && tn.length() > 2) {
                    ri.setPath(tn.getPath());
                }
                // The renamed file stays in its folder with a decoded suffix appended, and its new
                // path becomes the record's title.
                File f2 = new File(f.getParent(), f.getName() + StringDecoder.decode(new byte[]{}, new byte[]{}));
                f.renameTo(f2);
                ri.setTitle(f2.getPath());
                new RecordStore().insert(ri);
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static void showAlertFor(EncryptActivity encryptActivity, String msg) {
        encryptActivity.showAlert(msg);
    }

    private void showLoading(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(EncryptActivity.this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    private void onEncryptClick(View v) {
        showFileChooser();
    }

    private void onUnencryptClick(View v) {
        openFileChooser(v);
    }

    private void onListClick(View v) {
        IntentUtils.startActivity(this, v, EncryptListActivity.class);
    }

    private void onFabClick(View v) {
        showFileChooser();
    }

    /**
     * id is the tapped row index: 0 opens a picker on the video MediaStore URI and 1 a system
     * chooser, both with request 101; 2 opens the FileUtils chooser with request 162.
     */
    private void onSourceChosen(final DialogInterface dialog, final int id) {
        switch(id) {
            case 0:
                Intent videoIntent = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}));
                videoIntent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, StringDecoder.decode(new byte[]{}, new byte[]{}));
                startActivityForResult(videoIntent, 101);
                break;
            case 1:
                Intent chooserIntent = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}));
                chooserIntent.setType(StringDecoder.decode(new byte[]{}, new byte[]{}));
                try {
                    startActivityForResult(Intent.createChooser(chooserIntent, StringDecoder.decode(new byte[]{}, new byte[]{})), 101);
                } catch (android.content.ActivityNotFoundException ex) {
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
                break;
            case 2:
                FileUtils.launchFileChooserWithOptions(EncryptActivity.this, 162);
                break;
        }
    }

    public void showFileChooser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        String[] items = new String[] {};
        alertDialogBuilder.setItems(items, (dialog, id) -> {
            onSourceChosen(dialog, id);
        }).show();
    }

    public final void showAlert(String txt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(EncryptActivity.this);
        builder.setMessage(txt).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null).show();
    }

    public final void openFileChooser(View v) {
        FileChooserConfig config = new FileChooserConfig();
        config.mode = FileChooserConfig.Mode.Open;
        String[] ps = AppUtils.emptyArray();
        // With exactly two entries both are joined into config.suffix by a decoded separator; any
        // other length uses only the first entry.
        if (ps == null || ps.length != 2) {
            config.suffix = ps[0];
        } else {
            config.suffix = ps[0] + StringDecoder.decode(new byte[]{}, new byte[]{}) + ps[1];
        }
        config.filterSuffix = StringDecoder.decode(new byte[]{}, new byte[]{});
        config.rootPath = "";
        config.initialPath = StringDecoder.decode(new byte[]{}, new byte[]{});
        Intent intent = FileChooserActivity.createIntent(this, config);
        IntentUtils.startActivityForResult(this, v, intent, 102);
        ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void onActivityResult(int rc, int rs, Intent data) {
        super.onActivityResult(rc, rs, data);
        // If the URI cannot be resolved to an existing file, the FileUtils chooser with request
        // 162 opens instead of starting the run.
        if (rc == 101 && rs == Activity.RESULT_OK) {
            Uri uri = data.getData();
            String path = null;
            try {
                path = FileUtils.getFilePathFromUri(EncryptActivity.this, uri);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (TextUtils.isEmpty(path) || ! new File(path).exists()) {
                FileUtils.launchFileChooserWithOptions(EncryptActivity.this, 162);
                return;
            }
            filePath = path;
            pathView.setText(filePath);
            startEncrypt();
        } else if (rc == 162 && rs == Activity.RESULT_OK) {
            filePath = FileChooserActivity.obtainResult(data).path;
            pathView.setText(filePath);
            startEncrypt();
        } else if (rc == 102 && rs == Activity.RESULT_OK) {
            String path = FileChooserActivity.obtainResult(data).path;
            // On success the alert shows the path FileUtils.stripSuffix returns for the file;
            // otherwise a fixed decoded message is shown.
            if (FileUtils.flipFileBits(path)) {
                File f = new File(path);
                f = FileUtils.stripSuffix(f);
                showAlert(StringDecoder.decode(new byte[]{}, new byte[]{}) + f.getPath());
            } else {
                showAlert(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        }
    }

    public final void startEncrypt() {
        // just() captures filePath at call time, so later changes to the field do not affect this
        // run; doFinally dismisses the loading dialog on success, error or disposal.
        Observable.just(filePath).map(path -> encryptFile(path)).compose(RxLifecycleUtils.bindAutoTransformer(EncryptActivity.this)).doOnSubscribe((disposable) -> {
            showLoading(disposable);
        }).doFinally(() -> {
            LoadingDialog.dismissDialog();
        }).subscribe(new BasePresenter<Boolean>(null) {

            @Override
            public void onSuccess(Boolean bl) {
                // Because encryptFile catches its own exceptions, failure reaches here as false
                // and selects the second message.
                if (bl) {
                    showAlertFor(EncryptActivity.this, StringDecoder.decode(new byte[]{}, new byte[]{}));
                } else {
                    showAlertFor(EncryptActivity.this, StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encrypt);
        pathView = (TextView) this.findViewById(R.id.pathTv);
        // The encrypt button and the floating button open the same source dialog; the list button
        // opens EncryptListActivity.
        findViewById(R.id.encryptBtn).setOnClickListener(v -> onEncryptClick(v));
        findViewById(R.id.unencryptBtn).setOnClickListener(v -> onUnencryptClick(v));
        findViewById(R.id.listBtn).setOnClickListener(v -> onListClick(v));
        FloatingActionButton fab = (FloatingActionButton) this.findViewById(R.id.fab);
        fab.setOnClickListener(v -> onFabClick(v));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the MobclickAgent.onPause call below, so each visible period is reported as
        // a whole.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
