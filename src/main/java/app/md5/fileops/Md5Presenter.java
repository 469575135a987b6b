/*
 * Runs hash-changing edits on media files through the FileModifier from createModel, each job in
 * an RxJava Observable bound to the lifecycle, and reports results to Md5RsView. dispatchFile
 * checks a single path and routes it by pattern to modifyByPath (stampFile), modifyByFile
 * (modifyWithMode) or restoreFile (touchExif); each route ends with a fresh file hash. startScan
 * fills the shared files, fileType and summary fields through scanDirectory and shows them with
 * showBatchDg. startBatch takes a file array and an operation code and sorts the files into
 * success and failure lists. applyModifyJson undoes an edit described by a stored JSON record.
 */
package app.md5.fileops;

import app.calc.JsonRecordStore;
import app.core.FileHelper;
import app.core.StringDecoder;
import app.prompt.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util2.FileTypeUtils;
import app.util2.FileUtils;
import app.util.ToastUtils;

import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.home.ui.notifications.MeFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedList;

import org.json.JSONObject;

public class Md5Presenter extends BasePresenter<FileModifier, Md5RsView> {
    public static final String TAG = StringDecoder.decode(new byte[0], new byte[0]);
    /**
     * Value -1 makes scanDirectory detect the type from the folder; 0, 1 and 2 pick the listing
     * helper and are passed on to showBatchDg.
     */
    public int fileType;
    public File[] files = null;
    public String summary = "";

    /**
     * Hashes the file only after stampFile returns a positive value. A result of 0 or -1 returns
     * the decoded sentinel that modifyByPath's onSuccess tests for, and an exception returns an
     * empty string.
     */
    private String computeMd5(String str, String str2) throws Exception {
        try {
            File file = new File(str);
            return getModel().stampFile(file) <= 0 ? StringDecoder.decode(new byte[0], new byte[0]) : FileUtils.computeFileHash(file);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Hashes the file whether or not the modifyWithMode edit succeeded, and stores both under two
     * decoded keys that modifyByFile's onSuccess reads back.
     */
    private Bundle buildResultBundle(File file, File file2) throws Exception {
        Bundle bundle = new Bundle();
        boolean modifyWithMode = getModel().modifyWithMode(file);
        String computeMd5 = FileUtils.computeFileHash(file);
        bundle.putString(StringDecoder.decode(new byte[0], new byte[0]), computeMd5);
        bundle.putBoolean(StringDecoder.decode(new byte[0], new byte[0]), modifyWithMode);
        return bundle;
    }

    public static File[] getFiles(Md5Presenter md5Presenter) {
        return md5Presenter.files;
    }

    public static int getFileType(Md5Presenter md5Presenter) {
        return md5Presenter.fileType;
    }

    public static String getSummary(Md5Presenter md5Presenter) {
        return md5Presenter.summary;
    }

    /**
     * Code 0 runs modifyWithMode, 1 succeeds only on a positive stampFile result, 2 runs
     * touchExif, and any other code fails every file. Each file joins linkedList (success) or
     * linkedList2 (failure) before its index is emitted, so subscriber counts include it: for
     * three files with the second failing, indexes 0, 1 and 2 are emitted and the lists end at
     * sizes 2 and 1.
     */
    private void classifyFiles(File[] fileArr, int i, LinkedList linkedList, LinkedList linkedList2, ObservableEmitter emitter) throws Exception {
        for (int i2 = 0; i2 < fileArr.length; i2++) {
            File file = fileArr[i2];
            boolean z = true;
            if (i == 0) {
                z = getModel().modifyWithMode(file);
            } else if (i != 1) {
                z = i != 2 ? false : getModel().touchExif(file);
            } else if (getModel().stampFile(file) <= 0) {
                z = false;
            }
            if (z) {
                linkedList.add(file);
            } else {
                linkedList2.add(file);
            }
            emitter.onNext(Integer.valueOf(i2));
        }
        emitter.onComplete();
    }

    /**
     * Emits once and completes when the folder yields files; every other outcome ends in onError,
     * whose message startScan shows as a toast.
     */
    private void scanDirectory(final String str, ObservableEmitter emitter) throws Exception {
        File file = new File(str);
        // Only the first name accepted by the filter decides the type for the whole folder:
        // detector code 2 keeps 2, 3 maps to 1, 4 maps to 0, and any other code fails the scan.
        if (this.fileType == -1) {
            String[] list = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File file2, String str2) {
                    if (str2.startsWith(StringDecoder.decode(new byte[0], new byte[0]))) {
                        return false;
                    }
                    return str2.matches(StringDecoder.decode(new byte[0], new byte[0]));
                }
            });
            // File.list returns null when the path is not a readable directory, so null and empty
            // both count as nothing to process.
            if (list == null || list.length == 0) {
                emitter.onError(new Throwable(StringDecoder.decode(new byte[0], new byte[0])));
                return;
            }
            int fileType = FileTypeUtils.getFileType(list[0]);
            if (fileType == 2) {
                this.fileType = 2;
            } else if (fileType == 3) {
                this.fileType = 1;
            } else if (fileType != 4) {
                emitter.onError(new Throwable(StringDecoder.decode(new byte[0], new byte[0])));
                return;
            } else {
                this.fileType = 0;
            }
        }
        // Each type has its own listing helper. The summary joins decoded text, the folder name
        // and the file count, and is rebuilt only when the helper returns an array.
        int i = this.fileType;
        if (i == 0) {
            File[] listFilesByPattern = FileUtils.listFilesByPattern(file);
            this.files = listFilesByPattern;
            if (listFilesByPattern != null) {
                this.summary = StringDecoder.decode(new byte[0], new byte[0]) + file.getName() + StringDecoder.decode(new byte[0], new byte[0]) + this.files.length + StringDecoder.decode(new byte[0], new byte[0]);
            }
        } else if (i == 2) {
            File[] listNamedFiles = FileUtils.listNamedFiles(file);
            this.files = listNamedFiles;
            if (listNamedFiles != null) {
                this.summary = StringDecoder.decode(new byte[0], new byte[0]) + file.getName() + StringDecoder.decode(new byte[0], new byte[0]) + this.files.length + StringDecoder.decode(new byte[0], new byte[0]);
            }
        } else if (i == 1) {
            File[] listPatternFiles = FileUtils.listPatternFiles(file);
            this.files = listPatternFiles;
            if (listPatternFiles != null) {
                this.summary = StringDecoder.decode(new byte[0], new byte[0]) + file.getName() + StringDecoder.decode(new byte[0], new byte[0]) + this.files.length + StringDecoder.decode(new byte[0], new byte[0]);
            }
        }
        File[] fileArr = this.files;
        if (fileArr == null || fileArr.length == 0) {
            emitter.onError(new Throwable(StringDecoder.decode(new byte[0], new byte[0])));
            return;
        }
        emitter.onNext(StringDecoder.decode(new byte[0], new byte[0]));
        emitter.onComplete();
    }

    private void showMd5Result(String str) throws Exception {
        if (TextUtils.isEmpty(str)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[0], new byte[0]));
        } else {
            getView().showGetMd5(str);
        }
    }

    /**
     * touchExif is applied to the emitted file, which restoreFile makes the same File as file. The
     * hash is taken only if that write succeeded; a failed write or an exception yields an empty
     * string.
     */
    private String recomputeMd5(File file, File file2) throws Exception {
        try {
            if (!getModel().touchExif(file2)) {
                return "";
            }
            return FileUtils.computeFileHash(file);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A non-empty hash means the file was rewritten, so the media scanner re-indexes its path
     * before the view shows the hash.
     */
    private void notifyModified(File file, String str) throws Exception {
        if (!TextUtils.isEmpty(str)) {
            MediaScannerConnection.scanFile(MeFragment.appContext, new String[]{file.getPath()}, null, null);
            getView().showModifyMd5(str);
            return;
        }
        ToastUtils.showShort(StringDecoder.decode(new byte[0], new byte[0]));
    }

    public final void restoreFile(final File file) {
        Observable.just(file).map(file2 -> recomputeMd5(file, file2)).compose(RxLifecycleUtils.bindAutoTransformer(getLifecycle())).subscribe(md5 -> notifyModified(file, md5));
    }

    /**
     * Files that are not writable or are shorter than 10 bytes get a view message. Otherwise the
     * path is tested against three decoded patterns in order, and a path matching several goes to
     * the first match. The analytics event is logged only when a route started, because the
     * no-match branch returns first.
     */
    public void dispatchFile(String str) {
        File file = new File(str);
        if (!file.canWrite()) {
            getView().showMsg("", StringDecoder.decode(new byte[0], new byte[0]));
            return;
        }
        if (file.length() < 10) {
            getView().showMsg("", StringDecoder.decode(new byte[0], new byte[0]));
            return;
        }
        if (str.matches(StringDecoder.decode(new byte[0], new byte[0]))) {
            modifyByPath(str);
        } else if (str.matches(StringDecoder.decode(new byte[0], new byte[0]))) {
            modifyByFile(file);
        } else if (str.matches(StringDecoder.decode(new byte[0], new byte[0]))) {
            restoreFile(file);
        } else {
            ToastUtils.showShort(StringDecoder.decode(new byte[0], new byte[0]));
            return;
        }
        MobclickAgent.onEvent(APP.context, StringDecoder.decode(new byte[0], new byte[0]));
    }

    public final void modifyByPath(final String str) {
        Observable.just(str).map(path -> computeMd5(str, path)).compose(RxLifecycleUtils.bindAutoTransformer(getLifecycle())).subscribe(new app.presenter.BasePresenter<String>(getView()) {
            @Override
            public void onSuccess(String str2) {
                // A sentinel from computeMd5 gives a toast; any other string is shown as the new
                // hash.
                if (StringDecoder.decode(new byte[0], new byte[0]).equals(str2)) {
                    ToastUtils.showShort(StringDecoder.decode(new byte[0], new byte[0]));
                } else {
                    Md5Presenter.this.getView().showModifyMd5(str2);
                }
            }
        });
    }

    public final void modifyByFile(final File file) {
        Observable.just(file).map(file2 -> buildResultBundle(file, file2)).compose(RxLifecycleUtils.bindAutoTransformer(getLifecycle())).subscribe(new app.presenter.BasePresenter<Bundle>(getView()) {
            @Override
            public void onSuccess(Bundle bundle) {
                // This key must be the one buildResultBundle used for the success flag, since a
                // missing key reads as false. Only on success is the hash shown and the path
                // passed to the media scanner.
                if (bundle.getBoolean(StringDecoder.decode(new byte[0], new byte[0]))) {
                    String string = bundle.getString(StringDecoder.decode(new byte[0], new byte[0]), "");
                    Md5Presenter.this.getView().showModifyMd5(string);
                    MediaScannerConnection.scanFile(MeFragment.appContext, new String[]{file.getPath()}, null, null);
                    return;
                }
                ToastUtils.showShort(StringDecoder.decode(new byte[0], new byte[0]));
            }
        });
    }

    /**
     * Looks up the record for str and undoes the edit it describes. Type 1 calls patchTimestamps
     * with two strings parsed as longs, type 2 calls decrementByteAtOffset with an int, and every
     * other type calls truncateFile with a long. A non-numeric value makes valueOf throw
     * NumberFormatException, which the catch turns into false. Only a successful undo updates the
     * record's status by its stored id and triggers refreshBtnStatus.
     */
    public void applyModifyJson(String str) {
        Observable.just(str).map(new Function<String, Boolean>() {
            @Override
            public Boolean apply(String str2) throws Exception {
                try {
                    JSONObject findJson = new JsonRecordStore().findJson(str);
                    int optInt = findJson.optInt(StringDecoder.decode(new byte[0], new byte[0]));
                    String optString = findJson.optString(StringDecoder.decode(new byte[0], new byte[0]), StringDecoder.decode(new byte[0], new byte[0]));
                    File file = new File(findJson.optString(StringDecoder.decode(new byte[0], new byte[0])));
                    boolean restored;
                    if (optInt == 1) {
                        String endString = findJson.optString(StringDecoder.decode(new byte[0], new byte[0]), StringDecoder.decode(new byte[0], new byte[0]));
                        restored = FileHelper.patchTimestamps(file, Long.valueOf(optString), Long.valueOf(endString));
                    } else if (optInt == 2) {
                        restored = FileHelper.decrementByteAtOffset(file, Integer.valueOf(optString));
                    } else {
                        restored = FileHelper.truncateFile(file, Long.valueOf(optString));
                    }
                    if (restored) {
                        int optInt2 = findJson.optInt(StringDecoder.decode(new byte[0], new byte[0]));
                        new JsonRecordStore().updateStatus(optInt2);
                    }
                    return restored;
                } catch (Exception e) {
                    e.printStackTrace();
                    return Boolean.FALSE;
                }
            }
        }).compose(RxLifecycleUtils.bindAutoTransformer(getLifecycle())).subscribe(new app.presenter.BasePresenter<Boolean>(getView()) {
            @Override
            public void onSuccess(Boolean bool) {
                ToastUtils.showShort(bool.booleanValue() ? StringDecoder.decode(new byte[0], new byte[0]) : StringDecoder.decode(new byte[0], new byte[0]));
                if (bool.booleanValue()) {
                    Md5Presenter.this.getView().refreshBtnStatus();
                }
            }
        });
    }

    public void startBatch(final File[] fileArr, final int i) {
        batchProcessFiles(fileArr, i);
    }

    /**
     * Both lists are new on each call and filled by classifyFiles. The toast after each index
     * shows their combined size against fileArr.length, and onComplete passes the total and both
     * final sizes to showBatchRs.
     */
    public void batchProcessFiles(final File[] fileArr, final int i) {
        final LinkedList linkedList = new LinkedList();
        final LinkedList linkedList2 = new LinkedList();
        Observable.<Integer>create(emitter -> classifyFiles(fileArr, i, linkedList, linkedList2, emitter)).compose(RxLifecycleUtils.bindAutoTransformer(getLifecycle())).subscribe(new app.presenter.BasePresenter<Integer>(getView()) {
            @Override
            public void onSuccess(Integer num) {
                ToastUtils.showShort(String.format(StringDecoder.decode(new byte[0], new byte[0]), Integer.valueOf(linkedList.size() + linkedList2.size()), Integer.valueOf(fileArr.length)));
            }

            @Override
            public void onComplete() {
                super.onComplete();
                Md5Presenter.this.getView().showBatchRs(fileArr.length, linkedList.size(), linkedList2.size());
            }
        });
    }

    @Override
    public FileModifier createModel() {
        return new Md5FileModifier();
    }

    /**
     * fileType is stored before subscribing because scanDirectory reads it to decide whether to
     * detect the type; passing -1 triggers detection.
     */
    public void startScan(final String str, int i) {
        this.fileType = i;
        Observable.<String>create(emitter -> scanDirectory(str, emitter)).compose(RxLifecycleUtils.bindAutoTransformer(getLifecycle())).subscribe(new app.presenter.BasePresenter<String>(getView()) {
            @Override
            public void onSuccess(String str2) {
                // Reads the files, fileType and summary that scanDirectory just set, and opens the
                // batch dialog only when files is non-empty.
                if (Md5Presenter.this.files != null && Md5Presenter.this.files.length > 0) {
                    Md5Presenter.this.getView().showBatchDg(Md5Presenter.this.files, Md5Presenter.this.fileType, Md5Presenter.this.summary);
                }
            }

            @Override
            public void onError(Throwable th) {
                ToastUtils.showShort(th.getMessage());
            }
        });
    }

    public void showFileMd5(String str) {
        final File file = new File(str);
        // Missing files or files under 10 bytes get a toast; otherwise the hash is computed on the
        // io scheduler and handed to showMd5Result, which toasts on an empty result.
        if (file.exists() && file.length() >= 10) {
            Observable.just(file).map(file2 -> FileUtils.computeFileHash(file)).subscribeOn(Schedulers.io()).compose(RxLifecycleUtils.bindAutoTransformer(getLifecycle())).subscribe(md5 -> showMd5Result(md5));
        } else {
            ToastUtils.showShort(StringDecoder.decode(new byte[0], new byte[0]));
        }
    }
}
