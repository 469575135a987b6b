/*
 * Writes a list of strings to a text file in the external cache directory, one prefixed line per
 * item, and builds timestamped File objects in a subfolder of the public Movies directory. Unlike
 * PathManager, createMoviesFile returns the File without creating it on disk.
 */
package app.media.command;

import app.core.StringDecoder;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StorageFiles {

    public static final Object fileLock = new Object();

    public static String writeListFile(Context context, List<String> list) {
        File txtFile = new File(context.getExternalCacheDir(), StringDecoder.decrypt(new byte[]{}, new byte[]{}));

        String content = "";
        // Each line is the decoded prefix, the item and a newline; an empty list gives an empty
        // file.
        for (String item : list)
            content += StringDecoder.decrypt(new byte[]{}, new byte[]{}) + item + "\n";

        final boolean exists = txtFile.exists();
        if (!exists) {
            try {
                txtFile.createNewFile();
                // The file was just created, so seeking to its length lands at 0 and the content
                // fills it from the start.
                RandomAccessFile raf = new RandomAccessFile(txtFile, StringDecoder.decrypt(new byte[]{}, new byte[]{}));
                raf.seek(txtFile.length());
                raf.write(content.getBytes());
                raf.close();
                return txtFile.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        // An existing file is deleted and the method calls itself, so the next pass takes the
        // create branch and the file holds only this list.
        txtFile.delete();
        return writeListFile(context, list);
    }


    public static File createMoviesFile(String suffix) {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File file = new File(root, StringDecoder.decrypt(new byte[]{}, new byte[]{}));
        if (!file.exists()) {
            file.mkdirs();
        }

        SimpleDateFormat sDF = new SimpleDateFormat(StringDecoder.decrypt(new byte[]{}, new byte[]{}));
        final String timestamp = sDF.format(new Date(System.currentTimeMillis()));
        // Same rule as in PathManager: a suffix starting with the marker is appended directly,
        // otherwise the marker goes in between.
        String name = suffix.startsWith(StringDecoder.decrypt(new byte[]{}, new byte[]{})) ? (timestamp + suffix) : (timestamp + StringDecoder.decrypt(new byte[]{}, new byte[]{}) + suffix);
        try {
            // Sleeps one millisecond so a following call reads a later clock; unlike PathManager,
            // no lock is held here.
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new File(file, name);
    }

}
