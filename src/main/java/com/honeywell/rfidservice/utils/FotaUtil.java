package com.honeywell.rfidservice.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FotaUtil {
    private static final String TAG = "FotaUtil";

    /**
     * Copies the firmware file to newPath, replacing what is there. Returns false when the source
     * is missing or cannot be read or copied.
     */
    public static boolean saveFirmwareToNewFile(String srcPath, String newPath) {
        try {
            Files.copy(Paths.get(srcPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot copy " + srcPath + " to " + newPath + ": " + e);
            return false;
        }
    }
}
