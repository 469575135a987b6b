/*
 * Runs the image split through the model, bound to the view's lifecycle. It then reports success
 * and hands the new files to the media scanner so that other apps can find them.
 */
package app.imagesplit;

import app.prompt.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.core.StringDecoder;

import android.media.MediaScannerConnection;

import com.cyrovia.md5.APP;

import java.util.List;

/**
 * 图片分割
 */
public class ImageSplitPresenter extends BasePresenter<ImageSplitModel, ImageSplitView>{
    public static final String SAVE_DIR = StringDecoder.decode(new byte[]{},
            new byte[]{});
    @Override
    public ImageSplitModel createModel() {
        return new ImageSplitModelImpl();
    }

    public void splitAndScan(String imagePath, int out, int rxc) {
        getModel()
                .splitImage(imagePath, out, rxc)
                .compose(RxLifecycleUtils.bindAutoTransformer(getLifecycle()))
                .subscribe(new app.presenter.BasePresenter<List<String>>(getView()) {
                    @Override
                    public void showErrorMessage(String errorCode, String msg, boolean showDialog) {
                        ImageSplitPresenter.this.getView().showMsg(errorCode, msg);
                    }

                    @Override
                    public void onSuccess(List<String> imagePaths) {
                        // The model reports failures as an empty list, not as an error, so an
                        // empty result shows no message and scans nothing.
                        if(imagePaths != null && imagePaths.size() > 0){
                            ImageSplitPresenter.this.getView().showMsg("", StringDecoder.decode(new byte[]{}, new byte[]{}));
                            // Null MIME types let the scanner infer each file's type from its
                            // path, and a null callback means the finished scan is not observed.
                            MediaScannerConnection.scanFile(APP.context, imagePaths.toArray(new String[imagePaths.size()]), null, null);
                        }
                    }
                });
    }
}
