/*
 * Describes one file of a torrent (its length, its piece range and an expected MD5 kept as hex
 * text bytes) and checks a file on disk against it. CheckMD5 first rejects a length mismatch or a
 * missing hash. It then streams the file through MD5 in 1 MiB blocks, polling the cancel event
 * before each block, and compares the hex of the digest byte for byte with MD5.
 */
package com.lanraria.fenbevio.filesync;

import com.google.gson.annotations.SerializedName;

import strings.StringUtils;

import threading.ManualResetEvent;

import com.lanraria.fenbevio.jobs.WebDavDownloadJob.OperationAbortedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Keeps the details of a file in a torrent.
 */
public class TorrentFile implements Serializable {

    private static final long serialVersionUID = 1;

    @SerializedName("endPieceIndex")
    public int EndPieceIndex;

    @SerializedName("length")
    public long Length;

    @SerializedName("mD5")
    public byte[] MD5;

    @SerializedName("path")
    public String Path;

    @SerializedName("startPieceIndex")
    public int StartPieceIndex;

    /**
     * @param hash byte array
     * @return hex string
     */
    public static String hashToHexString(byte[] hash, int len) {
        // Signum 1 makes the bytes read as a positive number, and toString(16) drops leading
        // zeros, which the loop puts back up to len; for example {0x00, 0x0A} with len 4 gives
        // "a", then "000a".
        final BigInteger bi = new BigInteger(1, hash);
        StringBuilder sb = new StringBuilder(bi.toString(16));
        while (sb.length() < len) {
            sb.insert(0, "0");
        }
        return sb.toString();
    }

    public boolean CheckMD5(File testTarget, ManualResetEvent cancelEvent) throws Exception {
        if (Length != testTarget.length()) {
            return false;
        }

        if (!HasMD5()) {
            return false;
        }

        // Reached only when the sizes already match, so an empty file passes without being read,
        // once a stored MD5 is present.
        if (Length == 0) {
            return true;
        }

        MessageDigest md = MessageDigest.getInstance("MD5");
        long totalRead = 0;
        byte[] digest = null;
        FileInputStream fis = new FileInputStream(testTarget);
        try {
            byte[] buffer = new byte[1024 * 1024];
            while (!cancelEvent.waitOne(0)) {
                int count = fis.read(buffer, 0, buffer.length);
                totalRead += count;
                // Comparing the running total with the file length ends the loop on the last block
                // without another read.
                if (totalRead >= testTarget.length()) {
                    // break if full length has been read
                    md.update(buffer, 0, count);
                    digest = md.digest();
                    break;
                }
                md.update(buffer, 0, count);
            }
            // the loop only ends without a digest when it was cancelled
            if (digest == null) {
                throw new OperationAbortedException();
            }
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                // throw away
            }
        }

        // Padding to MD5.length means the stored hash is hex text, for example 32 characters for a
        // 16 byte digest; the hex goes through StringUtils.toUpperCase before comparing, so the
        // stored text must match that case.
        byte[] calcMD5 = StringUtils.toUpperCase(hashToHexString(digest, MD5.length))
                .getBytes("UTF8");

        if (calcMD5.length != MD5.length) {
            return false;
        }

        for (int i = 0; i < calcMD5.length; i++) {
            if (calcMD5[i] != MD5[i]) {
                return false;
            }
        }

        return true;
    }

    public boolean HasMD5() {
        return !(MD5 == null);
    }
}
