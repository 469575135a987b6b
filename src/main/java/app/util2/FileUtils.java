/*
 * File helpers for an Android app: streaming data to disk (downloads, copies, zip extraction,
 * merging split parts), changing files in place (suffix removal, inverting the first four bytes,
 * cipher decryption swapped over the original), resolving content Uris to filesystem paths,
 * hashing, size formatting, and launching a chooser or viewer activity. Every method is static,
 * and the class keeps no mutable state of its own except removablePrefix, which stripPrefix reads.
 * Calls chain: downloadFile passes its connection stream to writeStreamToFile, copyFile passes to
 * copyStream, decryptFileInPlace calls decryptFile, and getFilePathFromUri falls back to
 * getDataColumn. Many methods report failure by printing the stack trace and returning null, false
 * or an empty string instead of throwing.
 */
package app.util2;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.android.approval.file_choose.FileChooserActivity;
import com.android.approval.file_choose.FileChooserConfig;
import com.cyrovia.md5.APP;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.core.StringDecoder;
import app.util.ToastUtils;

public class FileUtils {
    /**
     * Public and non-final, so other code can reassign it; stripPrefix reads it at call time and
     * hands it to replaceFirst, which treats it as a regular expression.
     */
    public static String removablePrefix = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * 去掉原文件名的指定后缀
     * @param oldFile
     * @return 返回改变后的新文件, 若改名失败返回null
     */
    public static File stripSuffix(File oldFile) {
        // A missing or zero-length file is never renamed and yields null.
        if (oldFile.exists() && oldFile.length() != 0) {
            String oldFileName = oldFile.getName();
            String oldPath = oldFile.getPath();

            String name_without_suffix = oldFileName;
            // The check looks at the whole path, but the removal works on the name, and replace
            // drops every occurrence of the text in the name, not only a trailing one.
            if (oldPath.endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                name_without_suffix = oldFileName.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
            }
            File new_File = new File(oldFile.getParent(), name_without_suffix);
            // A failed rename falls through to the null return, and the original file stays where
            // it was.
            if (oldFile.renameTo(new_File)) {
                return new_File;
            }
        }
        return null;
    }
    /**
    * 将输入流写入文件
    * @param stream
    * @param pathName
    * @param fileName
    * @return
    */
    public static File writeStreamToFile(InputStream stream, String pathName,String fileName) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        FileOutputStream out = null;
        try {
            File f = new File(pathName);

            // The result of mkdirs is not checked; if the directories can't be made, the
            // FileOutputStream below throws and the catch returns null.
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(f, fileName);

            if (!f.exists()) {
                f.createNewFile();
            }
            // Opening without append truncates an existing file, so earlier content is
            // overwritten.
            out = new FileOutputStream(f);

            bis = new BufferedInputStream(stream);
            bos = new BufferedOutputStream(out);
            byte[] buffer = new byte[16384];
            int read = 0;
            while ((read = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            // Flushing pushes the last buffered chunk to disk before the result is returned; the
            // finally block then closes everything.
            bos.flush();
            return f;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bis != null)
                    bis.close();
                if (bos != null)
                    bos.close();
                if (out != null)
                    out.close();
                // The caller's stream is closed here on success and on failure alike, so callers
                // must not reuse it; close errors are ignored.
                if (stream != null)
                    stream.close();
            } catch (IOException e) {}
        }
        return null;
    }
    
    /**
     * 文件下载
     * @param reqUrl
     * @param pathName
     * @param fileName
     * @return
     */
    public static File downloadFile(String reqUrl, String pathName, String fileName) {
        try {
            URL url = new URL(reqUrl);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setConnectTimeout(20000);

            // getInputStream throws for HTTP error statuses, and that case ends in the catch below
            // with a null result.
            return writeStreamToFile(conn.getInputStream(), pathName, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 调用文件选择器,使用filter选择文件
     * @param activity
     * @param requestCode
     */
    public static void launchFileChooserFiltered(Activity activity, int requestCode) {
    	FileChooserConfig config = new FileChooserConfig();
        config.mode = FileChooserConfig.Mode.Open;

        // With exactly two extensions, both are joined by a decoded separator into one suffix
        // string; in any other case only the first entry is used.
        String[] exts = AppUtils.emptyArray();
        if (exts != null && exts.length == 2) {
            config.suffix = exts[0] + StringDecoder.decode(new byte[]{}, new byte[]{}) + exts[1];
        } else {
            config.suffix = exts[0];
        }
        config.filterSuffix = StringDecoder.decode(new byte[]{}, new byte[]{});

        // The picked result comes back through the activity's onActivityResult, tagged with
        // requestCode.
        activity.startActivityForResult(FileChooserActivity.createIntent(activity, config), requestCode);
	}
    
	public static void launchFileChooserBasic(Activity activity, int requestCode) {
		FileChooserConfig config = new FileChooserConfig();
		config.mode = FileChooserConfig.Mode.Open;
		// Unlike the filtered variant, the suffix here is a fixed decoded value, and the root and
		// initial paths are also set.
		config.suffix = StringDecoder.decode(new byte[]{}, new byte[]{});
		config.filterSuffix = StringDecoder.decode(new byte[]{}, new byte[]{});
		config.rootPath = "";
		config.initialPath =	StringDecoder.decode(new byte[]{}, new byte[]{});
		activity.startActivityForResult(FileChooserActivity.createIntent(activity, config), requestCode);
	}
    
    public static void launchFileChooserWithOptions(Activity activity, int requestCode) {
    	FileChooserConfig config = new FileChooserConfig();
        config.mode = FileChooserConfig.Mode.Open;

        // Combines the extension logic of the filtered launcher with the root and initial paths of
        // the basic one.
        String[] exts = AppUtils.emptyArray();
        if (exts != null && exts.length == 2) {
            config.suffix = exts[0] + StringDecoder.decode(new byte[]{}, new byte[]{}) + exts[1];
        } else {
            config.suffix = exts[0];
        }
        config.filterSuffix = StringDecoder.decode(new byte[]{}, new byte[]{});
        config.rootPath = "";
        config.initialPath = StringDecoder.decode(new byte[]{}, new byte[]{});
        activity.startActivityForResult(FileChooserActivity.createIntent(activity, config), requestCode);
    }
    
    // 将文件开头的4个字节按位取反
    public static boolean flipFileBits(String path) {
        try {
            // The decoded mode must allow writing, or writeInt below throws and false is returned.
            RandomAccessFile file = new RandomAccessFile(path, StringDecoder.decode(new byte[]{}, new byte[]{}));
            // readInt reads the first four bytes as a big-endian int; a file shorter than four
            // bytes throws EOFException and gives false.
            int value = file.readInt();
            // readInt moved the pointer to offset 4, so without this seek the inverted value would
            // land on bytes 4 to 7. Example: 0x12345678 is written back as 0xEDCBA987, and a
            // second call restores it.
            file.seek(0);
            file.writeInt(~value);
            file.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
	/**
	 * Returns the name of the last directory entry found, without its trailing slash, or "" when
	 * there is none; failures are printed, not thrown.
	 */
	public static String unzipFile(final String zipFilePath, final String zipDir) {
		String temp = "";
		try {
			int BUFFER = 4096; //这里缓冲区我们使用4KB，
			String strEntry; //保存每个zip的条目名称
			
			BufferedOutputStream dest = null; //缓冲输出流
	        ZipFile zipfile=new ZipFile(zipFilePath);    
		    Enumeration<?> e = zipfile.entries(); 
		    // A first pass creates directory entries so that files in the second pass have
		    // parents; mkdir makes one level only, so a nested directory is created only when its
		    // parent's entry came earlier.
		    while(e.hasMoreElements()) {    
		    	ZipEntry zipEntry = (ZipEntry) e.nextElement();    
		        if (zipEntry.isDirectory())  {    
	        	    strEntry = zipEntry.getName();
	    			// Drops the trailing separator, for example "assets/img/" becomes
	    			// "assets/img".
	    			temp = strEntry.substring(0, strEntry.length()-1);
	    	       	File dir = resolveZipEntry(zipDir, temp);
	    			dir.mkdir();
		        }    
		    }   
		    
	        e = zipfile.entries();    
	        while(e.hasMoreElements()) {    
	        	ZipEntry zipEntry = (ZipEntry)e.nextElement();    
		        if(zipEntry.isDirectory()) { //如果是文件夹              
		        } else {
		        	BufferedInputStream bis = new BufferedInputStream(zipfile.getInputStream((ZipEntry) zipEntry));
		        	byte[] buffer = new byte[BUFFER];
		        	int count;
	                // resolveZipEntry throws for an entry that resolves outside the target, which
	                // ends the whole extraction; files already written stay on disk.
	                FileOutputStream fos = new FileOutputStream(resolveZipEntry(zipDir, zipEntry.getName()));
	                dest = new BufferedOutputStream(fos,BUFFER);
			        while((count=bis.read(buffer,0,BUFFER))!=-1) {
			        	dest.write(buffer,0,count);
			        }
			        dest.flush();
			        dest.close();
			        bis.close();
		        }
	        }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return temp;
	}

	private static File resolveZipEntry(String zipDir, String entryName) throws IOException {
		// The target is built by plain concatenation of zipDir and the entry name. When zipDir has
		// no trailing separator, the base becomes its parent: "/data/out" plus "a.txt" gives
		// "/data/outa.txt", which lies in "/data".
		File base = new File(zipDir).getAbsoluteFile();
		if (!zipDir.isEmpty() && !zipDir.endsWith(File.separator)) {
			base = base.getParentFile();
		}
		// Canonical paths resolve ".." segments and symbolic links, so entries are compared by
		// where they really land.
		String basePath = base.getCanonicalPath();
		// The trailing separator keeps "/data/out" from matching a sibling such as
		// "/data/output/x".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		File target = new File(zipDir + entryName);
		String targetPath = target.getCanonicalPath();
		// The base itself or anything under it is accepted. Example: zipDir "/data/out/" with
		// entry "../etc/x" resolves to "/data/etc/x", which lacks the prefix and throws.
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target directory: " + entryName);
		}
		return target;
	}
	
	public static boolean copyFile(File sFile, File tFile) {
        try {
			InputStream stream = new FileInputStream(sFile);
			OutputStream outStream = new FileOutputStream(tFile);
			// copyStream closes its buffered wrappers, and closing those closes both file streams
			// as well.
			return copyStream(stream, outStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return false;
	}
	
	public static boolean copyStream(InputStream stream, OutputStream os) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(stream);
            bos = new BufferedOutputStream(os);
            // A 5 KB buffer; the loop copies until read returns -1 at end of input.
            byte[] buffer = new byte[5 * 1024];
            int read = 0;
            while ((read = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            bos.flush();
            
            Log.i(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
    		return true;
        } catch (Exception e) {
        	Log.w(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        	e.printStackTrace();
        } finally {
            // Closing the wrappers also closes the caller's streams; a close error is printed but
            // doesn't change the value already chosen for return.
            try {
                if (bis != null)
                    bis.close();
                if (bos != null)
                    bos.close();
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
    	return false;
	}
    
    /**
     * 获取外部缓存目录中的一个文件夹, 不存在则创建
     * @param subFolder
     * @return
     */
    public static File getExternalCacheSubdir(String subFolder) {
        // getExternalCacheDir can return null when external storage is unavailable; File(null,
        // name) then yields a path relative to the working directory. APP.context must already be
        // set.
        File parent = APP.context.getExternalCacheDir();
        File target = new File(parent, subFolder);
        if (!target.exists()) {
            target.mkdirs();
        }
        return target;
    }
    /**
     * 获取parent下的child文件, parent不存在时会先创建parent
     */
    public static File getOrCreateChild(File parent, String name) {
        // Only the parent directory is created; the child File is returned without being created.
        // A null parent gives null.
        if (parent != null) {
            if (!parent.exists()) {
                parent.mkdirs();
            }
            return new File(parent, name);
        }

        return null;
    }
    public static File getNamedChild(String parent, String childFileName) {
        return getOrCreateChild(new File(parent), childFileName);
    }
    
    public static void decryptFileInPlace(String key, File child) throws Exception {
        // An empty key or a missing file returns silently, leaving the file untouched.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (!child.exists()) {
            return;
        }
        String childName = child.getName();
        // Decrypted data goes to a sibling file with a decoded suffix added, so the source stays
        // readable while the output is written.
        childName += StringDecoder.decode(new byte[]{}, new byte[]{});
        File target = new File(child.getParentFile(), childName);

        // The original is replaced only when decryption reports success; on false it stays, and a
        // partial temp file may remain. The results of delete and renameTo are not checked.
        if (decryptFile(key, child.getAbsolutePath(), target.getAbsolutePath())) {
            child.delete();
            target.renameTo(child);
        }
    }
    
    public static boolean decryptFile(String key, String from, String to) throws Exception
    {
        // The key's bytes are used as the raw key, so their length must suit the decoded
        // algorithm. Setup errors here throw out of the method, while I/O errors inside the try
        // return false.
        byte[] raw = key.getBytes(StringDecoder.decode(new byte[]{}, new byte[]{}));

        SecretKeySpec skeySpec = new SecretKeySpec(raw, StringDecoder.decode(new byte[]{}, new byte[]{}));
        Cipher cipher = Cipher.getInstance(StringDecoder.decode(new byte[]{}, new byte[]{}));
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));

        try {
            byte[] buf = new byte[8192];

            InputStream is = new FileInputStream(from);
            OutputStream outs = new FileOutputStream(to);
            // outs is replaced by the cipher wrapper, so closing it finishes the cipher and writes
            // the last block; returning before that close would lose the final bytes.
            outs = new CipherOutputStream(outs, cipher);

            int numRead = 0;
            while ((numRead = is.read(buf)) != -1){
                outs.write(buf, 0, numRead);
            }
            outs.close();
            is.close();
            return true;
        } catch (Exception err) {
            Log.e(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + err.getMessage());
            return false;
        }
    }
    
    public static File[] listPatternFiles(File folder) {
        // Gives null for a null, missing or non-directory folder; otherwise it keeps entries whose
        // whole name matches the decoded regex, since String.matches needs a full match.
        return folder != null && folder.exists() && folder.isDirectory() ? folder.listFiles((dir, name) -> name.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) : null;
    }
    
    public static String getDataColumn(Context context, Uri uri, String selection,
                                       String[] selectionArgs) {
        Cursor cursor = null;
        final String column = StringDecoder.decode(new byte[]{}, new byte[]{});
        // An empty projection is passed; getColumnIndexOrThrow then throws
        // IllegalArgumentException if the column is absent, and that exception leaves the method
        // because there is no catch.
        final String[] projection = {};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            // Only the first row is read; an empty result gives null.
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            // The cursor is closed even when the lookup throws.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
    
    
    public static String getFilePathFromUri(final Context context, final Uri uri) {
        // The first scheme match returns the Uri's path as it is.
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(uri.getScheme())) {
            return uri.getPath();
        } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(uri.getScheme())) {
            String data = null;
            String[] proj = {};
            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }

            // A queried value is accepted only when it is longer than six characters; shorter or
            // empty values fall through to the document handling below.
            if (!TextUtils.isEmpty(data) && data.length() > 6) {
                return data;
            }
        }

        // Document Uris are resolved only on API 19 and above, and only when the Uri is recognised
        // as a document.
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(uri.getScheme())
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // split[1] assumes the document id contains the decoded separator; split[0] picks
                // the storage type.
                final String[] split = docId.split(StringDecoder.decode(new byte[]{}, new byte[]{}));
                final String type = split[0];

                if (StringDecoder.decode(new byte[]{}, new byte[]{}).equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + StringDecoder.decode(new byte[]{}, new byte[]{}) + split[1];
                }
            } else if (isIdBasedDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // Only ids matching the decoded pattern are parsed with Long.valueOf and appended
                // to a decoded base Uri.
                if (!TextUtils.isEmpty(id) && id.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse(StringDecoder.decode(new byte[]{}, new byte[]{})), Long.valueOf(id));
                    return getDataColumn(context, contentUri, null, null);
                }
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(StringDecoder.decode(new byte[]{}, new byte[]{}));
                final String type = split[0];

                // A type matching none of the three media kinds leaves contentUri null.
                Uri contentUri = null;
                if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // The decoded selection's placeholder is filled from split[1], the part of the id
                // after the separator.
                final String selection = StringDecoder.decode(new byte[]{}, new byte[]{});
                final String[] selectionArgs = new String[]{
                        split[1]
                };

                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        }
        return null;
    }
    public static boolean isExternalStorageDocument(Uri uri) {
        // Exact comparison with the authority; a Uri without one gives null, and equals(null) is
        // false.
        return StringDecoder.decode(new byte[]{}, new byte[]{}).equals(uri.getAuthority());
    }
    public static boolean isIdBasedDocument(Uri uri) {
        return StringDecoder.decode(new byte[]{}, new byte[]{}).equals(uri.getAuthority());
    }
    public static boolean isMediaDocument(Uri uri) {
        return StringDecoder.decode(new byte[]{}, new byte[]{}).equals(uri.getAuthority());
    }
    
    public static File[] listNamedFiles(File folder) {
        // Same shape as listPatternFiles; only the decoded pattern differs.
        return folder != null && folder.exists() && folder.isDirectory() ? folder.listFiles((dir, name) -> name.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) : null;
    }
    
    public static boolean isValidApk(File file) {
        try {
            // The existence and length checks short-circuit, so PackageManager parses only
            // non-empty existing files; null from parsing means not a readable package.
            return file.exists() && file.length() > 0
                    && APP.context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES) != null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    public static String computeFileHash(File f) {
        try {
            byte[] buffer = new byte[8192];
            int len;
            // The digest algorithm comes from a decoded name; an unknown name is caught below and
            // gives "".
            MessageDigest digest = MessageDigest.getInstance(StringDecoder.decode(new byte[]{}, new byte[]{}));
            FileInputStream in = new FileInputStream(f);
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
            byte[] bytes = digest.digest();

            // Signum 1 reads the bytes as unsigned, but toString(16) drops leading zeros, so the
            // loop pads to two hex digits per byte. Example: a 16-byte digest starting with 0x0A
            // gives 31 digits and gets one "0".
            String result = new BigInteger(1, bytes).toString(16);
            while (result.length() < bytes.length * 2) {
                result = '0' + result;
            }
            return result.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String stripPrefix(String path) {
        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        if (path.startsWith(removablePrefix)) {
            // Only one branch applies, and removablePrefix is checked first; replaceFirst reads
            // the prefix as a regex, so regex metacharacters in it change what is removed.
            path = path.replaceFirst(removablePrefix, "");
        } else if (path.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            path = path.replaceFirst(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
        }
        return path;
    }
    
    public static File[] listFilesByPattern(File folder) {
        return folder != null && folder.exists() && folder.isDirectory() ? folder.listFiles((dir, name) -> name.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) : null;
    }
    
    public static void openFileWithIntent(Context context, File file) {
        try {
            Intent intent = new Intent();
            intent.setAction(StringDecoder.decode(new byte[]{}, new byte[]{}));
            intent.addCategory(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // NEW_TASK is needed because the context passed in may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri data = FileProvider.getUriForFile(context, context.getPackageName() + StringDecoder.decode(new byte[]{}, new byte[]{}), file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(data, StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else {
                Uri data = Uri.fromFile(file);
                intent.setDataAndType(data, StringDecoder.decode(new byte[]{}, new byte[]{}));
            }

            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, such as no app to handle the intent, shows a short toast instead of
            // throwing.
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }
    
    public static boolean mergeFiles(File[] srcFiles, String targetFilePath) {
        // Always deletes the parts after a successful merge.
        return mergeFilesAndDelete(srcFiles, targetFilePath, true);
    }

    public static boolean mergeFilesAndDelete(File[] srcFiles, String targetFilePath, boolean deleteAfterMerge) {
        // A single part is just renamed, without the existence checks, and the delete flag doesn't
        // matter.
        if (srcFiles.length == 1) {
            // 只有一个, 直接改名
            File src = srcFiles[0];
            File target = new File(targetFilePath);
            return src.renameTo(target);
        }

        //检查是否所有都存在
        for (int i = 0; i < srcFiles.length; i++) {
            // Every part must exist as a regular file before anything is written, or false is
            // returned with nothing changed.
            if (!srcFiles[i].exists() || !srcFiles[i].isFile()) {
                return false;
            }
        }

        FileChannel outChannel = null;
        File outFile = new File(targetFilePath);
        try {
            // Append mode keeps any existing target content; each part is written at the channel's
            // current size. Example: an empty target with parts of 100 and 50 bytes gets writes at
            // 0 and 100, ending at 150 bytes.
            outChannel = new FileOutputStream(outFile, true).getChannel();
            FileChannel inChannel = null;
            for (int i = 0; i < srcFiles.length; i++) {
                inChannel = new FileInputStream(srcFiles[i]).getChannel();
                outChannel.transferFrom(inChannel, outChannel.size(), inChannel.size());
                inChannel.close();
            }
            outChannel.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Parts are deleted only after every transfer finished; delete results are not checked.
        if (deleteAfterMerge) {
            // 合并完成后, 删除所有分割的小文件
            for (int i = 0; i < srcFiles.length; i++) {
                srcFiles[i].delete();
            }
        }

        return true;
    }

    public static String readFileToString(File file) {
        StringBuilder content = new StringBuilder();
        try {
            Scanner scanner = new Scanner(file);
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // nextLine strips line separators, so "a\nb" comes back as "ab"; after an error
                // the text read so far is returned.
                content.append(line);
            }
            scanner.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content.toString();
    }
    
    public static String formatFileSize(long size) {
        String fileSize;
        // Zero or negative sizes give a fixed decoded text.
        if (size <= 0) {
            fileSize = StringDecoder.decode(new byte[]{}, new byte[]{});
        } else {
            final String[] units = new String[] { StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}),
                    StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) };
            // digitGroups is the whole part of the base-1024 logarithm; units has five entries,
            // covering groups 0 to 4. Example: 1536 gives log10(1536)/log10(1024) ≈ 1.058, so
            // group 1, and 1536/1024 = 1.5 is formatted with units[1].
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            fileSize = new DecimalFormat(StringDecoder.decode(new byte[]{}, new byte[]{})).format(size / Math.pow(1024,
                    digitGroups)) + " " + units[digitGroups];
        }

        return fileSize;
    }
}
