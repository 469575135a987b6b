/*
 * Cuts one image file into a grid of equal tiles, saves each tile as its own file and emits the
 * list of saved paths once.
 */
package app.imagesplit;

import app.base.lib.mvp.BaseModel;
import app.media.command.PathManager;
import app.util2.ImageFileSaver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.reactivex.Observable;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageSplitModelImpl extends BaseModel implements ImageSplitModel{


    @Override
    public Observable<List<String>> splitImage(final String imagePath, final int out, final int rxc) {
        return Observable.create(emitter -> {
            List<String> result = new ArrayList<>();
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel, which halves the memory of the default
                // ARGB_8888 decode but drops alpha.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(imagePath), null, options);
                // 每行 rxc 块，按行数、列数等分，逐块裁剪并保存
                int cropWidth = (int) (bitmap.getWidth() * 1.0f / rxc);
                // The row count is out divided by rxc, rounded up. With out 9 and rxc 3 on a
                // 900x600 image, this gives 3 rows of 300x200 tiles, and tile 4 sits at (300,
                // 200). With out 5 and rxc 3 it gives 2 rows, the last holding 2 tiles.
                int cropHeight = (int) (bitmap.getHeight() * 1.0f / ((out + rxc - 1) / rxc));
                for (int i = 0; i < out; i++) {
                    Bitmap item = Bitmap.createBitmap(bitmap, (i % rxc) * cropWidth, (i / rxc) * cropHeight, cropWidth, cropHeight);
                    String picPath = PathManager.newAudioPath();
                    ImageFileSaver.save(picPath, item);
                    item.recycle();
                    result.add(picPath);
                }
                bitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Errors are only printed, so a failed decode emits an empty list and a failure midway
            // emits the paths saved so far. onError is never called.
            emitter.onNext(result);
            emitter.onComplete();
        });
    }

}
