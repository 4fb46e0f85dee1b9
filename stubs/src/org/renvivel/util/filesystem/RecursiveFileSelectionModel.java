// Stand-in for the utility library's RecursiveFileSelectionModel: lists every file below a
// directory, at any depth.
package org.renvivel.util.filesystem;

import java.io.File;
import java.util.Vector;

/**
 * The files below a root directory.
 */
public class RecursiveFileSelectionModel {

    private final File rootDir;

    /**
     * @param rootDir the directory to list
     */
    public RecursiveFileSelectionModel(final String rootDir) {
        this.rootDir = new File(rootDir);
    }

    /**
     * @return the paths (the root directory's path, then the names below it, joined by the file
     *         separator) of all files below the root directory, hidden ones included; directories
     *         are not listed
     * @throws NullPointerException if a directory cannot be listed
     */
    public Vector<String> getFileList() {
        final Vector<String> files = new Vector<String>();
        add(rootDir, files);
        return files;
    }

    private static void add(final File dir, final Vector<String> files) {
        for (final File f : dir.listFiles()) {
            if (f.isDirectory()) {
                add(f, files);
            } else {
                files.add(f.getPath());
            }
        }
    }
}
