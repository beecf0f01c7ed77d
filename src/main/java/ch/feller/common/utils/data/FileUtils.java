/*
 * Helpers for reading assets and files, writing bytes and deleting files. The readers log I/O
 * errors and return whatever was gathered before the error, never null. The writer reports success
 * as a boolean.
 */
package ch.feller.common.utils.data;

import android.content.Context;
import android.util.Log;

import ch.feller.common.CommonApplication;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.regex.Pattern;

public class FileUtils {

    /**
     * Lists the asset directory given as the second argument and returns true when one of its
     * entries equals the third argument exactly; a listing error logs and returns false.
     */
    public static boolean assetFileExists(Context aContext, String pathAndBaseFileName, String ext) {
        try {
            String[] exportFiles = aContext.getAssets().list(pathAndBaseFileName);
            return Arrays.asList(exportFiles).contains(ext);
        } catch (IOException ex) {
            Log.e(CommonApplication.LOG_TAG, "Reading directory "+ pathAndBaseFileName +" caused exception "+ ex);
            return false;
        }
    }

    /**
     * Matches the whole file name, not its path, against the pattern; a path that is not a
     * directory is skipped, and failed deletions are ignored.
     */
    public static void removeFilesWithRegex(Context aContext, File aDir, Pattern aPattern) {
        if(aDir.isDirectory()) {
            File[] files = aDir.listFiles();
            for (File f : files) {
                if (aPattern.matcher(f.getName()).matches()) {
                    f.delete();
                }
            }
        }
    }

    public static String readAssetsFile(Context ctx, String fileName) {
        StringBuilder buf = new StringBuilder();
        try {
            InputStream json = ctx.getAssets().open(fileName);
            BufferedReader in = new BufferedReader(new InputStreamReader(json));
            String str;
            // Each line gets "\n" appended, so the result always ends with a newline and "\r\n"
            // endings come back as "\n"; on error the text read so far is returned.
            while ((str = in.readLine()) != null) {
                buf.append(str);
                buf.append("\n");
            }
            in.close();
        } catch (IOException e) {
            Log.e(CommonApplication.LOG_TAG, "Reading asset file "+ fileName +" caused exception "+ e);
        }
        return buf.toString();
    }

    public static byte[] readAssetsFileBytes(Context ctx, String fileName) {
        byte[] imageBytes = null;
        ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int readBytes = 0;
            InputStream json = ctx.getAssets().open(fileName);
            // Copies exactly readBytes from each chunk until read signals the end; on failure the
            // bytes read so far are returned, which may be an empty array.
            while ((readBytes = json.read(buffer)) > 0) {
                bytesOutput.write(buffer, 0, readBytes);
            }
            json.close();
        } catch (IOException e) {
            Log.e(CommonApplication.LOG_TAG, "Reading asset file "+ fileName +" caused exception "+ e);
        }
        imageBytes = bytesOutput.toByteArray();
        return imageBytes;
    }

    public static byte[] readFileBytes(Context ctx, String fileName) {
        byte[] imageBytes = null;
        ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int readBytes = 0;
            InputStream json = new FileInputStream(fileName);
            // Same loop as readAssetsFileBytes but over a file-system path; a missing file logs
            // and gives an empty array.
            while ((readBytes = json.read(buffer)) > 0) {
                bytesOutput.write(buffer, 0, readBytes);
            }
            json.close();
        } catch (IOException e) {
            Log.e(CommonApplication.LOG_TAG, "Reading  file "+ fileName +" caused exception "+ e);
        }
        imageBytes = bytesOutput.toByteArray();
        return imageBytes;
    }

    /**
     * Replaces the file's contents rather than appending. Returns true only when the write itself
     * finished without an exception; a failing close does not change the result.
     */
    public static boolean writeFileBytes(File aFile, byte[] data) {
        OutputStream anOutputStream = null;
        boolean theSuccess = false;
        try {
            anOutputStream = new FileOutputStream(aFile, false);
        } catch (FileNotFoundException e) {
            //return false
        }
        if(anOutputStream != null) {
            try {
                anOutputStream.write(data);
                theSuccess = true;
            } catch (IOException e) {
            } finally {
                try {
                    anOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return theSuccess;
    }
}
