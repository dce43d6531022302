package utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers of the SDK.
 */
public class FileUtils {

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * The whole file as UTF-8 text.
     */
    public static String readFile(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The last |count| bytes of the file (count may be given negative, as an offset from the
     * end), starting after the first occurrence of separator in them so that no partial line or
     * word opens the text. The whole file when it is shorter.
     */
    public static String readTail(File file, int count, String separator) throws IOException {
        long size = Math.abs((long) count);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long start = Math.max(0, raf.length() - size);
            byte[] bytes = new byte[(int) (raf.length() - start)];
            raf.seek(start);
            raf.readFully(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8);
            if (start > 0 && separator != null && !separator.isEmpty()) {
                int cut = text.indexOf(separator);
                if (cut >= 0) {
                    text = text.substring(cut + separator.length());
                }
            }
            return text;
        }
    }
}
