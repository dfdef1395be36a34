/*
 * Static helpers used by the sharing flow: logging that prints only in debug mode, copying a
 * source file into a folder as "<newName>.apk", and finding a device's MAC address in the kernel
 * ARP table. copyFile first calls isSameFile, which compares lengths and then MD5 hex strings from
 * getFileMD5String, to skip copying when an identical target already exists.
 */
package com.lanrevo.plugin.apkshare;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class APKShareUtil {

    static String TAG = "APKShareUtil";
    public static void Log(String key,String msg)
    {
        // Prints only when APKShare.IsDebug is true, unlike the printStackTrace calls in this
        // class.
        if(APKShare.IsDebug) android.util.Log.d(key,msg);
    }

    /**
     * Returns true when the file was copied or an identical copy already existed. Returns false on
     * any IOException.
     */
    public static boolean copyFile(String fromPath, String toFolder,String newName) {
        try {
            File fromFile = new File(fromPath);
            File toFolderFile = new File(toFolder);
            if(!toFolderFile.exists()){
                // A failed mkdirs is only logged; opening the output stream then throws, and the
                // method returns false.
                Log(TAG,toFolderFile.mkdirs()+"");
            }
            // ".apk" is always appended, so folder "/x" and name "game" give "/x/game.apk".
            String toPath = toFolderFile.getPath() + "/" + newName +".apk";
            File toFile = new File(toPath);
            // A target that exists but differs is overwritten, because FileOutputStream truncates
            // it.
            if (toFile.exists()) {
                if (isSameFile(fromPath, toPath)) {
                    Log(TAG,"file " + toPath + "alreay exists , md5 same file ,skip copy");
                    return true;
                }
            }
            toFile.createNewFile();


            try (InputStream inStream = new BufferedInputStream(new FileInputStream(
                    fromFile));
                 OutputStream outStream = new BufferedOutputStream(
                    new FileOutputStream(toFile))) {

                byte[] buf = new byte[2048];
                int len;
                // read returns -1 at end of stream, which ends the loop. A stopped copy thread
                // ends it with an InterruptedIOException.
                while ((len = inStream.read(buf)) > 0) {
                    // Checked once per 2048-byte chunk. InterruptedIOException is an IOException,
                    // so an interrupted copy returns false and leaves a partial target file.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    outStream.write(buf, 0, len);
                }
                outStream.flush();
            }
            Log(TAG,"File copied.");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Returns the MD5 of the file's bytes as a hex string, or null if the file can't be read.
     */
    public static String getFileMD5String(File file) {
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            InputStream fis = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[4096];
            int length;
            while ((length = fis.read(buffer, 0, 4096)) > 0) {
                messagedigest.update(buffer, 0, length);
            }
            fis.close();
            // The digest is read as a positive number, so leading zero bytes vanish: a digest
            // starting 0x0a yields "a…" rather than "0a…". Both sides of a comparison are
            // formatted this way, so equal digests still give equal strings.
            return new BigInteger(1, messagedigest.digest()).toString(16);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The cheap length check runs first, so differently sized files are never hashed. A missing
     * file reports length 0; two missing files therefore reach hashing, which returns null, and
     * the result is false.
     */
    public static boolean isSameFile(String filePath1, String filePath2) {
        boolean flag = false;
        File file1 = new File(filePath1);
        File file2 = new File(filePath2);
        if (file1.length() == file2.length()) {
            String file1MD5String = getFileMD5String(file1);
            String file2MD5String = getFileMD5String(file2);
            if (file1MD5String != null && file1MD5String.equals(file2MD5String)) {
                flag = true;
            }
        }
        return flag;
    }


    /**
     * Scans /proc/net/arp, splitting each line on runs of spaces and taking column 0 as the IP and
     * column 3 as the hardware address. The header row never equals an address, so it is skipped.
     */
    public static String getMacFromArpCache(String ip) {
        if (ip == null)
            return null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");
                if (splitted != null && splitted.length >= 4) {
                    if (ip.equals(splitted[0])) {
                        String mac = splitted[3];
                        // Each "." matches any character, so only the length and colon positions
                        // are checked. A matching row with a malformed address ends the search
                        // with null instead of reading later rows.
                        if (mac.matches("..:..:..:..:..:..")) {
                            return mac;
                        } else {
                            return null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
