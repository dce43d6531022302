/*
 * Static helpers for checking, listing, reading, writing, appending and deleting files by path.
 * Writes and appends first create any missing parent folders through getParentPath, fileExists and
 * ensureDirectory. An instance also serves as a FilenameFilter holding one suffix, which
 * listFilesWithSuffix builds and passes to File.listFiles. The extension constants keep their
 * leading dot, but getFileExtension returns the extension without it.
 */
package app.json;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

public class FileUtils implements FilenameFilter {
  private String suffix;
  public static String jsonExtension = ".json";
  public static String jsonxExtension = ".jsonx";
  public static String gwlExtension = ".gwl";

  public FileUtils(String suffix) {
    this.suffix = suffix;
  }

  public static boolean deleteFile(String filename) {
    final File file = new File(filename);
    return file.delete();
  }

  public static boolean fileExists(String path) {
    File f = new File(path);
    return f.exists();
  }

  /**
   * Only a dot after the last slash or backslash counts: "a/b.json" gives "json", "dir.v1/file"
   * gives "", and a name with no dot gives "" because -1 is not above -1.
   */
  public static String getFileExtension(String f) {
    String ext = "";
    int i = f.lastIndexOf('.');
    if (i > Math.max(f.lastIndexOf('/'), f.lastIndexOf('\\'))) {
      ext = f.substring(i + 1);
    }
    return ext;
  }

  /**
   * Returns a raw list of absolute path strings; when the directory is missing or unreadable,
   * listFiles returns null and the list stays empty.
   */
  public static ArrayList listFilesWithSuffix(String filterSpec, String path) {
    ArrayList result = new ArrayList();
    FileUtils filter = new FileUtils(filterSpec);
    File dir = new File(path);
    File[] files = dir.listFiles(filter);
    if (files != null) {
      for (File file : files) {
        result.add(file.getAbsolutePath());
      }
    }
    return result;
  }

  public static String getParentPath(String path) {
    File file = new File(path);
    return file.getParentFile().getAbsolutePath();
  }

  public static final void ensureDirectory(String path) {
    File dir = new File(path);
    if (!dir.exists()) {
      File file = new File(path);
      file.mkdirs();
    }
  }

  /**
   * Reads in 1024-char chunks until read returns -1, using FileReader's default charset; the
   * finally block closes the reader even when a read throws.
   */
  public static String readFile(String filename)
      throws IOException {
    StringBuffer fileData = new StringBuffer();
    BufferedReader reader = new BufferedReader(
        new FileReader(filename));
    try {
      char[] buf = new char[1024];
      int numRead = 0;
      while ((numRead = reader.read(buf)) != -1) {
        String readData = String.valueOf(buf, 0, numRead);
        fileData.append(readData);
      }
    } finally {
      reader.close();
    }
    return fileData.toString();
  }

  /**
   * Reads the end of a file: with a negative count, the last -count bytes, starting after the
   * first separator so the text begins with a whole word.
   */
  public static String readTail(File file, int count, String separator) throws IOException {
    long size = file.length();
    // With count -10 and size 100, start is 90 and 10 bytes are read; a count of zero or more
    // makes start equal size and gives an empty result, and -200 clamps start to 0 and reads the
    // whole file.
    long start = Math.max(0, size + Math.min(count, 0));
    byte[] data = new byte[(int) (size - start)];
    try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(file, "r")) {
      in.seek(start);
      in.readFully(data);
    }
    String text = new String(data);
    // The cut applies only when reading began past byte 0, since only then can the first word be
    // partial; if no separator is found, the text is returned whole.
    int cut = start > 0 ? text.indexOf(separator) : -1;
    return cut >= 0 ? text.substring(cut + separator.length()) : text;
  }

  public static void deleteRecursive(String filePath) {
    File fileOrDirectory = new File(filePath);
    if (fileOrDirectory.isDirectory()) {
      deleteDirectoryContents(filePath);
    } else {
      fileOrDirectory.delete();
    }
  }

  /**
   * Children are deleted first because File.delete fails on a non-empty directory; the directory
   * itself goes last, and failed deletes are not reported.
   */
  public static void deleteDirectoryContents(String dirPath) {
    File directory = new File(dirPath);
    if (directory.isDirectory()) {
      for (File child : directory.listFiles()) {
        if (child.isDirectory()) {
          deleteDirectoryContents(child.getAbsolutePath());
        } else {
          child.delete();
        }
      }
      directory.delete();
    }
  }

  public static void writeFile(String data, String filename) throws IOException {
    File out = new File(filename);
    String parent = getParentPath(filename);
    if (!fileExists(parent)) {
      ensureDirectory(parent);
    }
    Writer wr = new FileWriter(out);
    try {
      wr.write(data);
    } finally {
      wr.close();
    }
  }

  public static void appendLine(String data, String filename) throws IOException {
    File out = new File(filename);
    String parent = getParentPath(filename);
    if (!fileExists(parent)) {
      ensureDirectory(parent);
    }
    Writer wr = new FileWriter(out, true);
    try {
      wr.append(data + "\n");
    } finally {
      wr.close();
    }
  }

  @Override
  public boolean accept(File dir, String name) {
    // Matches on the name alone, case-sensitively, and ignores dir; a directory whose name ends
    // with the suffix is accepted too.
    return name.endsWith(suffix);
  }
}
