/*
 * Creates ManagedFile objects in default or read-write mode and joins a directory path with a file
 * name.
 */
package app.file;

import java.io.File;

public class FileFactory {

    public ManagedFile newFile(String path) {
        return new ManagedFile(path);
    }

    public ManagedFile newReadWriteFile(String path) {
        return new ManagedFile(path, 0);
    }

    /**
     * A null directory gives an empty string; a separator is appended only when missing, so
     * "/data" and "a.txt" give "/data/a.txt" on Unix.
     */
    public String joinPath(String pathToJoin, String local_relative_filename) {
        if (pathToJoin==null)
            return "";
        String fname = !pathToJoin.endsWith(File.separator) ? pathToJoin + File.separator : pathToJoin;
        fname += local_relative_filename;
        if (fname ==null || fname.trim().equals(File.separator))
            return null;
        return fname;
    }
}
