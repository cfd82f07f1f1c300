/*
 * Wraps a java.io.File and lazily opens streams and one RandomAccessFile on it, caching name,
 * absolute path, directory flag and length in metadata. Writes and resizes through the
 * random-access handle clear the cached length, so the next length() call reads it from disk
 * again. close() flushes, syncs and closes every open handle, then nulls them so later calls
 * reopen. Checked IOExceptions in create and setLength2 are rethrown unchecked.
 */
package app.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ManagedFile {

    public File file;

    public String path;

    public FileInputStream inputStream;
    public FileOutputStream outputStream;
    public RandomAccessFile randomAccess;

    public boolean dirty;
    public String mode;
    public long position;

    public final FileMetadata metadata = new FileMetadata();

    public ManagedFile() { }

    /**
     * Leaves mode null; only the two-argument constructor sets the "rw" mode that
     * getRandomAccessFile passes to RandomAccessFile.
     */
    public ManagedFile(String path) {
        this.path = path;
        this.mode = null;
        file = new File(path);
        // The cache is empty here, so getName reads File.getName(), turning "/a/b.txt" into
        // "b.txt".
        metadata.name = this.getName();
    }

    public ManagedFile(String path, int b) {
        this.path = path;
        this.mode = "rw";
        file = new File(path);
        metadata.name = this.getName();
    }

    @Override
    public final String toString() {
        return this.path;
    }

    /**
     * Returns the text after the last dot: "a.tar.gz" gives "gz", while "readme" and "a." give "".
     */
    public static String extensionOf(String fname) {
        if (fname==null)
            return "";
        int indexOfDot = fname.lastIndexOf(".");
        return indexOfDot >= 0 ? fname.substring(indexOfDot + 1) : "";
    }

    /**
     * Tries the last "/" first and falls back to the last backslash, so "C:\x\y.mp3" gives
     * "y.mp3"; str must be non-null.
     */
    public static String nameOf(String str) {
        int sepPos = str.lastIndexOf("/");
        if (sepPos<0)
            sepPos = str.lastIndexOf("\\");
        return sepPos < 0 ? str : str.substring(sepPos + 1);
    }

    /**
     * Output is flushed before closing and the random-access descriptor is synced to storage
     * before closing; each step swallows its own failure so the rest still run.
     */
    public void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
        }
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (Exception ignored) {
            }
            try {
                outputStream.close();
            } catch (Exception ignored) {
            }
        }
        if (randomAccess != null) {
            try {
                randomAccess.getFD().sync();
            } catch (Exception ignored) {
            }
            try {
                randomAccess.close();
            } catch (Exception ignored) {
            }
        }
        // Nulling the fields lets getRandomAccessFile and openOutputStream open fresh handles
        // later.
        inputStream = null;
        outputStream = null;
        randomAccess = null;
    }

    public void create() {
        try {
            if (file!=null && !file.exists())
                file.createNewFile();
        } catch (IOException e) {
            // Rethrows the original IOException without a throws clause; the throw keyword only
            // satisfies the compiler.
            throw sneakyThrow(e);
        }
    }

    public boolean delete() {
        boolean deleted = false;
        try {
            if (file!=null)
                deleted = file.delete();
        } catch (Exception ignored) {
        }
        return deleted;
    }

    public boolean exists() {
        return file!=null?file.exists():false;
    }

    public String getAbsolutePath2() {
        return file!=null?file.getAbsolutePath():null;
    }

    /**
     * Cached after the first call; rename does not reset this value.
     */
    public String getName() {
        if (this.metadata.name != null) {
            return this.metadata.name;
        }
        this.metadata.name = this.file.getName();
        return this.metadata.name;
    }

    public String getPath2() {
        return path;
    }

    /**
     * Replaces any previous outputStream reference; with a null file it returns the old field
     * value.
     */
    public FileOutputStream openOutputStream() throws FileNotFoundException {
        if (this.file!=null)
            this.outputStream = new FileOutputStream(this.file);
        return this.outputStream;
    }

    /**
     * Computed once; a null result is recomputed on each call.
     */
    public final String getCachedAbsolutePath() {
        if (this.metadata.absolutePath != null) {
            return this.metadata.absolutePath;
        }
        this.metadata.absolutePath = this.getAbsolutePath2();
        return this.metadata.absolutePath;
    }

    /**
     * One handle per open cycle, reused until close() clears it.
     */
    public final RandomAccessFile getRandomAccessFile() throws FileNotFoundException {
        if (this.randomAccess == null) {
            this.randomAccess = new RandomAccessFile(this.file, this.mode);
        }
        return this.randomAccess;

    }

    /**
     * Cached after the first call and never cleared by this class.
     */
    public boolean isDirectory() {
        if (this.metadata.directory != null) {
            return this.metadata.directory;
        }
        if (this.file!=null)
            this.metadata.directory = this.file.isDirectory();
        return this.metadata.directory;
    }

    /**
     * Cached; write2 and setLength2 reset it so the next call asks the file system.
     */
    public long length() {
        if (this.metadata.length != null) {
            return this.metadata.length;
        }
        if (this.file!=null)
            this.metadata.length = this.file.length();
        return this.metadata.length;
    }

    /**
     * Renames inside the same parent directory and updates file and path only on success; cached
     * name and absolute path stay as they were.
     */
    public boolean rename(String newName) {
        if (this.file!=null) {
            File renamed = new File(this.file.getParent(), newName);
            if (this.file.renameTo(renamed)) {
                this.file = renamed;
                this.path = renamed.getPath();
                return true;
            }
        }
        return false;
    }


    /**
     * Records the position and moves the random-access pointer, opening the handle if needed.
     */
    public void seek2(long pos) throws IOException {
        this.position = pos;
        this.getRandomAccessFile().seek(pos);
    }

    public void setLength2(long len) {
        try {
            this.getRandomAccessFile().setLength(len);
            this.metadata.length = null;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the first i bytes of the array at the current pointer.
     */
    public void write2(byte[] shorty, int i) throws IOException {
        this.getRandomAccessFile().write(shorty, 0, i);
        this.metadata.length = null;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
