/*
 * Copies a DocumentFile into a fixed folder and asks the media scanner to index the copy. The name
 * is adjusted first, then the folder is created, the content is copied, and the resulting URI is
 * turned back into a path before scanning.
 */
package app.dialog;

import app.core.StringDecoder;
import app.util2.MediaFiles;
import app.util2.StorageHelper;

import android.media.MediaScannerConnection;

import androidx.documentfile.provider.DocumentFile;

import com.cyrovia.md5.APP;

import java.io.File;

public class MediaImporter {

    public void importAndScan(DocumentFile file) {
        String mFileName = file.getName();
        if (file.exists()) {
            // Renaming happens only when the source exists. A name with this prefix is replaced by
            // the absolute value of its hash, so a hash of -42 becomes 42, and the required suffix
            // is then appended if it is missing.
            if (mFileName.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                mFileName = ""+Math.abs(mFileName.hashCode());

            }
            if (!mFileName.endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                mFileName = mFileName + StringDecoder.decode(new byte[]{}, new byte[]{});
            }
        }

        File downFolder = new File(StringDecoder.decode(new byte[]{}, new byte[]{}));

        StorageHelper.mkdirsWithFallback(APP.context, downFolder);

        File downFile = new File(downFolder, mFileName);

        DocumentFile documentFile = DocumentFile.fromFile(downFile);
        MediaFiles.copyDocument(file, documentFile);
        String path = documentFile.getUri().toString();
        path = MediaFiles.replaceStoragePath(path);

        // The scanner gets the rewritten path with one substring removed, an empty MIME type array
        // and no completion callback.
        MediaScannerConnection.scanFile(APP.context, new String[]{path.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "")}, new String[]{}, null);
    }
}
