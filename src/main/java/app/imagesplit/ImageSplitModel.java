package app.imagesplit;

import io.reactivex.Observable;

import java.util.List;

/**
 * 图片分割的 Model
 */
public interface ImageSplitModel {

    /**
     * 把图片切成 out 块（每行 rxc 块），发出保存后的各块路径
     */
    Observable<List<String>> splitImage(String imagePath, int out, int rxc);
}
