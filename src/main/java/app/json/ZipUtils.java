/*
 * Writes a zip of every file under a folder. zipDirectory opens the output and addEntries walks
 * the tree recursively, naming each entry by its path below the root with "/" between folders. The
 * zip itself is skipped by comparing absolute paths.
 */
package app.json;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder into one file. The zip may be written inside the folder it archives: it is left
 * out of its own entries.
 */
public class ZipUtils {

    public static void zipDirectory(String dir, String zipPath) throws IOException {
        File root = new File(dir);
        // Made absolute so the comparison in addEntries matches even when zipPath is relative.
        File target = new File(zipPath).getAbsoluteFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            addEntries(root, "", target, out);
        }
    }

    private static void addEntries(File folder, String prefix, File target, ZipOutputStream out) throws IOException {
        File[] files = folder.listFiles();
        // listFiles gives null when the folder isn't a directory or can't be read. That folder
        // then adds nothing, so a missing root gives an empty zip.
        if (files == null) {
            return;
        }
        byte[] buffer = new byte[8192];
        for (File file : files) {
            // Without this check, the zip being written would be read back into itself.
            if (file.getAbsoluteFile().equals(target)) {
                continue;
            }
            if (file.isDirectory()) {
                // Folders get no entry of their own, so an empty subfolder leaves no trace in the
                // zip.
                addEntries(file, prefix + file.getName() + "/", target, out);
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + file.getName()));
            try (InputStream in = new FileInputStream(file)) {
                int read;
                // Copies the file in 8192-byte chunks until read reports the end of the stream.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            out.closeEntry();
        }
    }
}
