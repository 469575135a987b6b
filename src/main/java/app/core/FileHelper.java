package app.core;

import app.calc.JsonRecordStore;
import app.main.core.ad.event.AdConfigEvent;
import app.util.HttpUtil;
import app.util2.Constants;
import app.util2.SettingsStore;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.cyrovia.md5.APP;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 远程配置的拉取与应用；MD5 修改用到的字节级改动及其还原
 */
public class FileHelper {

    public void scheduleCheck() {
        update();
    }

    /**
     * 在后台拉取远程配置并保存、应用
     */
    public void update() {
        new Thread(() -> {
            String config = HttpUtil.fetch(Constants.configUrl, false);
            if (!TextUtils.isEmpty(config)) {
                SettingsStore.applyConfig(config);
            }
        }).start();
    }

    /**
     * 在后台拉取首页配置：存入首页读取的偏好（HomeFragment.loadItemsFromPrefs），其中的数据交给首页（AdConfigEvent）
     */
    public void fetchAndDispatchConfig() {
        new Thread(() -> {
            String config = HttpUtil.fetch(Constants.configUrl, false);
            if (TextUtils.isEmpty(config)) {
                return;
            }
            try {
                JSONObject json = new JSONObject(config);
                APP.context.getSharedPreferences(StringDecoder.decode(new byte[]{14, 72, 9, 89, 20, 67, 26}, new byte[]{}), Context.MODE_PRIVATE)
                        .edit().putString(StringDecoder.decode(new byte[]{}, new byte[]{}), config).commit();
                EventBus.getDefault().post(new AdConfigEvent(json.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * 按 key 查询服务器
     */
    public String query(String key) {
        return HttpUtil.fetch(Constants.configUrl + key, false);
    }

    /** MP4 的 box 类型 moov、mvhd */
    private static final int MOOV = 0x6D6F6F76, MVHD = 0x6D766864;
    /** mvhd 时间的起点 1904-01-01 与 1970-01-01 相差的秒数 */
    private static final long MP4_EPOCH_OFFSET = 2082844800L;
    /** 末尾补零的字节数（一个空 box 头） */
    private static final int PADDING = 8;

    /**
     * 把 MP4 文件头（mvhd）里的创建/修改时间改为当前时间；不是 MP4 时返回 false。
     * 记录类型 1，起止值为原创建、修改时间，由 patchTimestamps 还原。
     */
    public static boolean fixFileTimestamp(File file) {
        long created, modified;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long pos = findMvhd(raf);
            if (pos < 0) {
                return false;
            }
            raf.seek(pos);
            boolean wide = raf.readInt() >>> 24 == 1;
            created = readTime(raf, wide);
            modified = readTime(raf, wide);
            long now = System.currentTimeMillis() / 1000 + MP4_EPOCH_OFFSET;
            if (now == created && now == modified) {
                now++;
            }
            writeTimes(raf, pos, wide, now, now);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        saveRecord(file, 1, created, modified);
        return true;
    }

    /**
     * 把 mvhd 的创建/修改时间写回为给定值（fixFileTimestamp 的还原）
     */
    public static boolean patchTimestamps(File file, long created, long modified) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long pos = findMvhd(raf);
            if (pos < 0) {
                return false;
            }
            raf.seek(pos);
            writeTimes(raf, pos, raf.readInt() >>> 24 == 1, created, modified);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 在文件末尾补零。记录类型 0，起始值为原长度，由 truncateFile 还原。
     */
    public static boolean appendZeroPadding(File file) {
        long length;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            length = raf.length();
            raf.seek(length);
            raf.write(new byte[PADDING]);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        saveRecord(file, 0, length, 0);
        return true;
    }

    /**
     * 截回到原长度（appendZeroPadding 的还原）
     */
    public static boolean truncateFile(File file, long length) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            if (length >= raf.length()) {
                return false;
            }
            raf.setLength(length);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 文件中间的一个字节加一。记录类型 2，起始值为偏移，由 decrementByteAtOffset 还原。
     */
    public static boolean bumpByteAtOffset(File file) {
        int offset = (int) Math.min(file.length() / 2, Integer.MAX_VALUE);
        if (!addToByte(file, offset, 1)) {
            return false;
        }
        saveRecord(file, 2, offset, 0);
        return true;
    }

    /**
     * 偏移处的字节减一（bumpByteAtOffset 的还原）
     */
    public static boolean decrementByteAtOffset(File file, int offset) {
        return addToByte(file, offset, -1);
    }

    private static boolean addToByte(File file, long offset, int delta) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            if (offset >= raf.length()) {
                return false;
            }
            raf.seek(offset);
            int value = raf.read();
            raf.seek(offset);
            raf.write(value + delta);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 找到 moov 里 mvhd 的内容起点（version/flags 处），找不到返回 -1
     */
    private static long findMvhd(RandomAccessFile raf) throws IOException {
        long pos = 0, end = raf.length();
        while (pos + 8 <= end) {
            raf.seek(pos);
            long size = raf.readInt() & 0xFFFFFFFFL;
            int type = raf.readInt();
            int header = 8;
            if (size == 1) {
                size = raf.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) {
                return -1;
            }
            if (type == MOOV) {
                pos += header;
                end = Math.min(end, pos - header + size);
            } else if (type == MVHD) {
                return pos + header + 20 <= end ? pos + header : -1;
            } else {
                pos += size;
            }
        }
        return -1;
    }

    private static long readTime(RandomAccessFile raf, boolean wide) throws IOException {
        return wide ? raf.readLong() : raf.readInt() & 0xFFFFFFFFL;
    }

    private static void writeTimes(RandomAccessFile raf, long pos, boolean wide, long created, long modified) throws IOException {
        raf.seek(pos + 4);
        if (wide) {
            raf.writeLong(created);
            raf.writeLong(modified);
        } else {
            raf.writeInt((int) created);
            raf.writeInt((int) modified);
        }
    }

    /**
     * 记下改动，供 Md5Presenter.applyModifyJson 与 HistoryActivity 还原（路径、起止值、类型）
     */
    private static void saveRecord(File file, int type, long start, long end) {
        try {
            ContentValues values = new ContentValues();
            values.put(StringDecoder.decode(new byte[]{}, new byte[]{}), file.getPath());
            values.put(StringDecoder.decode(new byte[]{}, new byte[]{}), String.valueOf(start));
            values.put(StringDecoder.decode(new byte[]{}, new byte[]{}), String.valueOf(end));
            values.put(StringDecoder.decode(new byte[]{}, new byte[]{}), type);
            new JsonRecordStore().insert(values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
