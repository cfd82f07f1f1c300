/*
 * Describes a file or directory entry by name, path, size, timestamp, parent, children, metadata,
 * kind and MIME type.
 */
package fileentry;

import app.file.FileMetadata;

public interface FileEntry {
    String getName();

    String getPath();

    String getDisplayName();

    boolean isDirectory();

    FileEntry getParent();

    long length();

    long getLastModified();

    FileEntry[] listChildren();

    FileMetadata getAttributes();

    int getKind();

    String getMimeType();
}
