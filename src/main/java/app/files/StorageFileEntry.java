/*
 * Adapts a StorageFile to the FileEntry interface: each query is forwarded to the wrapped file,
 * and children and the parent are returned as new StorageFileEntry wrappers. The wrapped file's
 * metadata object is shared, so the child count that getKind caches is also visible through
 * getAttributes.
 */
package app.files;

import app.file.FileMetadata;
import app.fileops.StorageFile;
import fileentry.FileEntry;

public final class StorageFileEntry implements FileEntry {
    public final StorageFile wrapped;

    /**
     * Builds a fresh StorageFile from the path; listChildren uses this form for every child.
     */
    public StorageFileEntry(String path) {
        this.wrapped = new StorageFile(path);

    }

    public StorageFileEntry(StorageFile file) {
        this.wrapped = file;
    }

    @Override
    public final boolean isDirectory() {
        return this.wrapped.isDirectory();
    }

    @Override
    public final long length() {
        return this.wrapped.length();
    }

    @Override
    public final long getLastModified() {
        return this.wrapped.getLastModified();
    }

    @Override
    public final String getName() {
        // Returns this file's own name, as getDisplayName does.
        return this.wrapped.getName();
    }

    @Override
    public final String getDisplayName() {
        return this.wrapped.getName();
    }

    @Override
    public final String getPath() {
        return this.wrapped.getPath2();
    }

    @Override
    public final FileEntry[] listChildren() {
        StorageFile[] children = this.wrapped.listChildren();
        StorageFileEntry[] result = new StorageFileEntry[children.length];
        for (int i = 0; i < children.length; i++) {
            // Each child is rebuilt from its getPath2 value rather than reusing the listed
            // StorageFile, so the result holds one new wrapper per child and is empty when there
            // are none.
            result[i] = new StorageFileEntry(children[i].getPath2());
        }
        return result;
    }

    @Override
    public final FileEntry getParent() {
        return new StorageFileEntry(this.wrapped.getParentFile());
    }

    @Override
    public final String getMimeType() {
        return this.wrapped.getAbsolutePath2();
    }

    @Override
    public final int getKind() {
        StorageFile f = this.wrapped;
        FileMetadata meta = f.metadata;
        // child count, cached in the metadata on first use
        return meta.flags != null ? meta.flags.intValue() : (meta.flags = f.list().length).intValue();
    }

    @Override
    public final FileMetadata getAttributes() {
        return this.wrapped.metadata;
    }
}
