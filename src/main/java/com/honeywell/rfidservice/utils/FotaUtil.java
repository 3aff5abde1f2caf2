package com.honeywell.rfidservice.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FotaUtil {
    private static final String TAG = "FotaUtil";

    /**
     * Copies the firmware file to newPath, replacing what is there. Returns false when the source
     * is missing or cannot be read or copied.
     */
    public static boolean saveFirmwareToNewFile(String srcPath, String newPath) {
        try {
            InputStream in = new FileInputStream(srcPath);
            try {
                OutputStream out = new FileOutputStream(newPath);
                try {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot copy " + srcPath + " to " + newPath + ": " + e);
            return false;
        }
    }
}
