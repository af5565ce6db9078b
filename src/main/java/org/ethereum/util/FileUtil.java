/*
 * Removes a file or a whole directory tree, depth first.
 */
package org.ethereum.util;

import java.io.File;

public class FileUtil {

  // Deletes the file or folder and everything under it
  public static boolean recursiveDelete(String fileName) {
    File file = new File(fileName);
    // listFiles gives null for a plain file or a missing path, which ends the recursion there.
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        recursiveDelete(child.getPath());
      }
    }
    // Children go first because File.delete fails on a non-empty directory; only this last delete
    // decides the result.
    return file.delete();
  }
}
