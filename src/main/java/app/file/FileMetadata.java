/*
 * Nullable cached file attributes; null means not read yet.
 */
package app.file;

public final class FileMetadata {

    public String absolutePath;
    public Boolean directory;
    public Long length;
    public Long modified;
    public Integer flags;
    public String name;
}
