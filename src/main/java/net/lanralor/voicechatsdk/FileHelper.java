/*
 * Manages the local voice cache directory and moves audio between streams, byte arrays and files.
 * getCacheFileDir fixes the directory once in the shared static path and creates it if needed. The
 * two createFile overloads write into a directory joined with "/" and a file name. fileExist and
 * toByteArray check for and read back those files.
 */
package net.lanralor.voicechatsdk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {
	
	private static final String TAG = FileHelper.class.getSimpleName();
	
	/**
	 * Set on the first getCacheFileDir call and reused after that; a later context does not
	 * change it.
	 */
	public static String cacheFilePath;
	
	/**
	 * Returns a path ending in "/". mkdir creates only the last level, so the parent must already
	 * exist, which holds for the app cache directory.
	 */
	public static String getCacheFileDir(Context context) {
		if (cacheFilePath == null) {
			// 语音缓存路径
			cacheFilePath = context.getCacheDir().getAbsolutePath() + "/voice/";
		}
		// 判断缓存目录是否存在，如果不存在则创建该目录
		File cacheDir = new File(cacheFilePath);
		if (!cacheDir.isDirectory()) {
			cacheDir.mkdir();
		}
		return cacheFilePath;
	}
	
	public static boolean fileExist(String path) {
		File file = new File(path);
		return file.exists();
	}
	
	/**
	 * Truncates any existing file and writes from the start. Reads is to end of stream but does
	 * not close it. If the copy fails, the partial file is deleted.
	 */
	public static void createFile(InputStream is, String filePath, String filename) throws IOException {
		Log.i(TAG, "createFile()");
		// Callers may pass a directory that already ends in "/", giving a doubled separator, which
		// File collapses when it normalizes the path.
		File file = new File(filePath + "/"+ filename);
    	if (!file.exists()) {
    		file.createNewFile();
    	}
    	OutputStream os = new FileOutputStream(file);
    	try {
    		byte[] buffer = new byte[1024];
    		int len;
    		while ((len = is.read(buffer)) != -1) {
    			os.write(buffer, 0, len);
    		}
    	} catch (IOException e) {
    		file.delete();
    		throw e;
    	} finally {
    		os.close();
    	}
	}
	
	/**
	 * Replaces the file's contents with the whole array in a single write.
	 */
	public static void createFile(byte[] audioData, String filePath, String filename) throws IOException {
		Log.i(TAG, "createFile()");
		File file = new File(filePath + "/" + filename);
    	if (!file.exists()) {
    		file.createNewFile();
    	}
    	OutputStream os = new FileOutputStream(file);
    	
    	os.write(audioData);
    	
    	os.close();
	}
	
	public static byte[] toByteArray(String filename) throws IOException {  
		FileInputStream fis = null;
  
        File f = new File(filename);  
  
        if (!f.exists()) {  
            throw new FileNotFoundException(filename);  
        }  
  
        // Sizing the buffer to the file's length avoids regrowth while copying.
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) f.length());  
        BufferedInputStream in = null;  
        try {  
            in = new BufferedInputStream(fis = new FileInputStream(f));  
            int buf_size = 1024;
            byte[] buffer = new byte[buf_size];  
            int len = 0;  
            // Reads in 1024-byte chunks until read returns -1 at end of file.
            while (-1 != (len = in.read(buffer, 0, buf_size))) {  
                bos.write(buffer, 0, len);  
            }  
            return bos.toByteArray();  
        } catch (IOException e) {  
            e.printStackTrace();  
            // The exception is logged and rethrown, so callers still see the failure; the finally
            // block still closes both streams.
            throw e;  
        } finally {  
            try {  
            	if (fis != null) {
           		 fis.close();
            	}
            	if (in != null) {
                    in.close();  
            	}
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
            bos.close();  
        }  
    }  
}
