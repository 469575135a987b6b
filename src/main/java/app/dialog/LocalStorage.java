/*
 * Resolves files under an app-specific storage folder and maps a playlist mode string to a pair of
 * segment names. getStorageDir is the shared base: getStoreFile and randomFile both go through it,
 * so calling either one creates the folder if it is absent. buildSegmentNames touches no files and
 * depends only on its two arguments.
 */
package app.dialog;

import app.core.StringDecoder;

import com.cyrovia.md5.APP;

import java.io.File;
import java.util.Random;

public class LocalStorage {

    public File getStoreFile() {
        return new File(getStorageDir(), StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    /**
     * Returns a fresh two-element array. The first branch whose constant equals m3u8 decides both
     * entries, and any unmatched value falls through to the final else. For fileNumber 7, an entry
     * built from the number is either the string 7 or a constant followed by 7.
     */
    public String[] buildSegmentNames(String m3u8, int fileNumber) {
        String[] targetNames = new String[2];
        if (m3u8.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            targetNames[0] = String.valueOf(fileNumber);
            targetNames[1] = String.valueOf(fileNumber);
        } else if (m3u8.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            targetNames[0] = String.valueOf(fileNumber);
            targetNames[1] = StringDecoder.decode(new byte[]{}, new byte[]{}) + fileNumber;
        } else if (m3u8.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            targetNames[0] = StringDecoder.decode(new byte[]{}, new byte[]{}) + fileNumber;
            targetNames[1] = String.valueOf(fileNumber);
        } else if (m3u8.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            targetNames[0] = StringDecoder.decode(new byte[]{}, new byte[]{}) + fileNumber;
            targetNames[1] = StringDecoder.decode(new byte[]{}, new byte[]{});
        } else if (m3u8.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            targetNames[0] = StringDecoder.decode(new byte[]{}, new byte[]{}) + fileNumber;
            targetNames[1] = StringDecoder.decode(new byte[]{}, new byte[]{}) + fileNumber;
        } else if (m3u8.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            targetNames[0] = StringDecoder.decode(new byte[]{}, new byte[]{});
            targetNames[1] = StringDecoder.decode(new byte[]{}, new byte[]{});
        } else {
            targetNames[0] = StringDecoder.decode(new byte[]{}, new byte[]{});
            targetNames[1] = StringDecoder.decode(new byte[]{}, new byte[]{});
        }
        return targetNames;
    }

    public File randomFile() {
        File dir = getStorageDir();
        // Keeps only names ending in one suffix. The folder must hold at least one such file,
        // because Random.nextInt rejects a bound of zero.
        File[] files = dir.listFiles((fileDir, name) -> {
            if (name.endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            } else {
                return false;
            }
        });
        int random = new Random().nextInt(files.length);
        return files[random];
    }

    public File getStorageDir() {
        // getExternalFilesDir(null) gives the app's own external files directory. The folder is
        // returned whether or not mkdirs succeeded.
        File externalFilesDir = APP.context.getExternalFilesDir(null);
        File dir = new File(externalFilesDir, StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
