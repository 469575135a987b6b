package app.dlna.core.factory;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.Item;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 把本地媒体做成 DLNA 的 Item
 */
public class ItemFactory {
    private final Context context;

    public ItemFactory(Context context) {
        this.context = context;
    }

    public ArrayList<Item> createImageItems(List<String> paths) {
        return createItems(paths, "image/*");
    }

    public ArrayList<Item> createVideoItems(List<String> paths) {
        return createItems(paths, "video/*");
    }

    private ArrayList<Item> createItems(List<String> paths, String defaultMime) {
        ArrayList<Item> items = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
            items.add(new Item(path, file.getName(), null,
                    new Res(mime != null ? mime : defaultMime, file.length(), Uri.fromFile(file).toString())));
        }
        return items;
    }

    /** 媒体库中的音频，id 为媒体库的 _id */
    public List<Item> findItems() {
        List<Item> items = new ArrayList<>();
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.MIME_TYPE};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String data = cursor.getString(3);
                items.add(new Item(String.valueOf(cursor.getLong(0)), cursor.getString(1), cursor.getString(2),
                        new Res(cursor.getString(5), cursor.getLong(4), data == null ? null : Uri.fromFile(new File(data)).toString())));
            }
        }
        return items;
    }
}
