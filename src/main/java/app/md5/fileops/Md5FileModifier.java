/*
 * Changes a media file's bytes before the presenter hashes it again. touchExif rewrites one EXIF
 * attribute with the current time. stampFile writes a time stamp into a tagged trailing block, or
 * re-encodes the file through FFmpeg. modifyWithMode picks a FileHelper edit from a stored
 * preference. The methods share no state and work only on the File passed in.
 */
package app.md5.fileops;

import app.core.FileHelper;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.base.lib.mvp.BaseModel;

import com.arthenica.mobileffmpeg.FFmpeg;

import android.media.ExifInterface;

import com.pellarex.baselib.utils.SPUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Md5FileModifier extends BaseModel implements FileModifier {
    @Override
    public boolean touchExif(File file) {
        try {
            ExifInterface exifinterface = new ExifInterface(file.getAbsolutePath());
            exifinterface.setAttribute(StringDecoder.decode(new byte[0], new byte[0]), "" + System.currentTimeMillis());
            exifinterface.saveAttributes();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns 1 when the file was changed, -1 when FFmpeg leaves no usable output or the rename
     * fails, and 0 on any exception; a file shorter than 128 bytes makes the seek offset negative,
     * which throws and so gives 0.
     */
    @Override
    public int stampFile(File file) {
        try {
            // Read the trailing 128-byte block and compare its first 3 bytes with the expected tag
            byte[] bytes = new byte[128];
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, StringDecoder.decode(new byte[0], new byte[0]));
            randomAccessFile.seek(randomAccessFile.length() - 128);
            randomAccessFile.read(bytes);
            randomAccessFile.close();
            if (StringDecoder.decode(new byte[0], new byte[0]).equalsIgnoreCase(new String(bytes, 0, 3))) {
                RandomAccessFile randomAccessFile2 = new RandomAccessFile(file, StringDecoder.decode(new byte[0], new byte[0]));
                // Length minus 95 lands 33 bytes into the block checked above: for a 1000-byte
                // file the decoded prefix and the time are written from byte 905 on.
                randomAccessFile2.seek(randomAccessFile2.length() - 95);
                StringBuilder sb = new StringBuilder();
                sb.append(StringDecoder.decode(new byte[0], new byte[0]));
                sb.append(System.currentTimeMillis());
                randomAccessFile2.writeBytes(sb.toString());
                randomAccessFile2.close();
                return 1;
            }
            // Without the tag, FFmpeg writes a sibling named with the current millis in front of
            // the original name. That sibling replaces the original only if it exists and is
            // non-empty.
            File file2 = new File(file.getParentFile(), System.currentTimeMillis() + file.getName());
            FFmpeg.execute(FfmpegCommands.buildFadeCommand(file.getAbsolutePath(), file2.getAbsolutePath()));
            if (!file2.exists() || file2.length() <= 0 || !file2.renameTo(file)) {
                return -1;
            }
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public boolean modifyWithMode(File file) {
        boolean modifyWithMode;
        // The mode stored in preferences selects the modification strategy
        int i = ((Integer) SPUtil.get(StringDecoder.decode(new byte[0], new byte[0]), 0)).intValue();
        // Mode 0, the default, tries fixFileTimestamp and falls back to appendZeroPadding when it
        // returns false. Mode 1 uses bumpByteAtOffset, mode 2 only appendZeroPadding, and any
        // other value returns false without touching the file.
        if (i == 0) {
            modifyWithMode = FileHelper.fixFileTimestamp(file);
            if (!modifyWithMode) {
                modifyWithMode = FileHelper.appendZeroPadding(file);
            }
        } else if (i != 1) {
            modifyWithMode = i != 2 ? false : FileHelper.appendZeroPadding(file);
        } else {
            modifyWithMode = FileHelper.bumpByteAtOffset(file);
        }
        return modifyWithMode;
    }
}
