/*
 * Detects a fixed 8-byte value at the start of a file and rewrites the file without those bytes
 * through a sibling temporary file.
 */
package app.util2;

import app.core.StringDecoder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class HeaderStripper {

    public boolean hasMagicHeader(String path) {
        DataInputStream dataInputStream;
        try {
            dataInputStream = new DataInputStream(new FileInputStream(path));
            // readLong reads the first 8 bytes big-endian; a missing file or one shorter than 8
            // bytes throws an IOException and yields false.
            if (dataInputStream.readLong() == -8552249625308161526L) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Copies the file without its first 8 bytes into a temporary file, then replaces the original with it.
    public void stripHeader(String path) throws IOException {
        File file = new File(path);
        File tempFile = new File(file.getParent(), file.getName() + StringDecoder.decode(new byte[] {}, new byte[] {}));
        RandomAccessFile input = new RandomAccessFile(file, StringDecoder.decode(new byte[] { -69 }, new byte[] {}));
        RandomAccessFile output = new RandomAccessFile(tempFile, StringDecoder.decode(new byte[] { -20, 47 }, new byte[] { -98, 88 }));
        input.seek(0);
        // For a file shorter than 8 bytes the first read returns -1, so the rewritten file is
        // empty.
        input.skipBytes(8);
        byte[] buffer = new byte[1048576];
        while (true) {
            int read = input.read(buffer);
            if (read != -1) {
                output.write(buffer, 0, read);
            } else {
                // The original is deleted only after the full copy, so an IOException while
                // copying leaves it untouched and reaches the caller.
                input.close();
                output.close();
                file.delete();
                tempFile.renameTo(file);
                return;
            }
        }
    }
}
