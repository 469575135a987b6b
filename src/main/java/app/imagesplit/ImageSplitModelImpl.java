package app.imagesplit;

import app.base.lib.mvp.BaseModel;
import app.media.command.PathManager;
import app.util2.ImageFileSaver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import b.a.h_2;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageSplitModelImpl extends BaseModel implements ImageSplitModel{


    @Override
    public h_2<List<String>> splitImage(final String imagePath, final int out, final int rxc) {
        return h_2.n(emitter -> {
            List<String> result = new ArrayList<>();
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(imagePath), null, options);
                // 按网格列数等分，逐块裁剪并保存
                int cropWidth = (int) (bitmap.getWidth() * 1.0f / rxc);
                int cropHeight = (int) (bitmap.getHeight() * 1.0f / rxc);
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
            emitter.onNext(result);
            emitter.onComplete();
        });
    }

}
