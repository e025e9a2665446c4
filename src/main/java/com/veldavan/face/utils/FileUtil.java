/*
 * Deletes a file by path and returns whether File.delete succeeded.
 */
package com.veldavan.face.utils;

import java.io.File;

public class FileUtil {
    /** Deletes the file at path; a null path or a missing file is left alone. */
    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }
}
