/*
 * Lets ManagedFile also work on content: URIs. isSaf checks the path prefix, and each operation
 * then uses either a DocumentFile with ContentResolver descriptors or the base class's
 * java.io.File handling. initialize resolves the DocumentFile. createFile and mkdir build a
 * missing document under the parent tree found by cutting the encoded path at its last "%2F".
 * Random-access writes go through a FileChannel over a shared ParcelFileDescriptor, placed at the
 * position field that seek2 and write2 keep, and close syncs and drops both. Name, length,
 * directory flag and modification time are cached in metadata, and writes and resizes clear the
 * cached length.
 */
package app.fileops;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.activity.OkyApplication;

import app.file.ManagedFile;
import app.util2.DownloadManager;
import lombok.SneakyThrows;
import mimetype.MimeTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;

/**
 * ManagedFile that also handles content:// documents through DocumentFile (SAF).
 * <ul>
 * <li>Documents that don't exist yet are created on first write.</li>
 * </ul>
 */

public final class StorageFile extends ManagedFile implements Cloneable {

	/**
	 * Null for plain paths and set by initialize, createFile, mkdir or rename. Whether it is set,
	 * not isSaf, picks the branch in exists, delete, length and both stream openers.
	 */
	public DocumentFile documentFile;
	/**
	 * One descriptor shared by the stream openers, openChannel and setLength2. openOutputStream
	 * and openInputStream replace it, while openChannel and setLength2 reuse one that is already
	 * open. close releases it and sets it to null.
	 */
	public ParcelFileDescriptor parcelDescriptor;

	/**
	 * For content URIs resolved in initialize, mode "rw" clears the dirty flag and "r" sets it;
	 * openChannel later opens the descriptor with this mode.
	 */
	public StorageFile(String uriStr, String mode) {
		initialize(uriStr, mode, null);
	}

	// Builds the path from a directory and a file name
	public StorageFile(String dir, String filename, String mode) {
		initialize(DownloadManager.getFileSystem().joinPath(dir, filename), mode, null);
	}

	/**
	 * Leaves mode null; setLength2 substitutes "rw" if it is still null.
	 */
	public StorageFile(String path) {
		initialize(path, null, null);
	}
	
	/**
	 * Wraps an existing document in "rw" mode, taking the path from its URI; listChildren and
	 * getParentFile build their results this way.
	 */
	public StorageFile(DocumentFile file) {
		initialize(file.getUri().toString(), "rw", file);
	}

	/**
	 * Decodes, keeps the text after the last colon, then the text after the last slash. For
	 * example ".../primary%3ADownload%2Fa.txt" gives "Download/a.txt" and then "a.txt". If any
	 * step throws, null is returned.
	 */
	public static String fileNameFromUri(String encodedPath) {
		String filename = null;

		try{
			encodedPath = Uri.decode(encodedPath);
			encodedPath = encodedPath.substring(encodedPath.lastIndexOf(":") + 1);
			filename = encodedPath.substring(encodedPath.lastIndexOf("/") + 1);
		}catch(Exception x){}

		return filename;
	}
	
	/**
	 * Splits the decoded URI after its last colon. A prefix ending in "primary:" gives
	 * "INTERNAL:/" plus the rest, e.g. ".../primary:Download/a.txt" yields
	 * "INTERNAL:/Download/a.txt", and any other prefix gives "SDCARD:/". With no colon the whole
	 * string follows "SDCARD:/", and an exception leaves the empty string.
	 */
	public static String displayPathFromUri(String fullPath) {
		String dlPath = "";
		
		try{
			fullPath = Uri.decode(fullPath);
		    int sepIndex = fullPath.lastIndexOf(":") + 1;
		    String sdcard = fullPath.substring(0, sepIndex);
		    String basePath = fullPath.substring(sepIndex);
		    if(sdcard != null && sdcard.endsWith("primary:")) {
		    	dlPath = "INTERNAL:/" + basePath;
		    } else {
		    	dlPath = "SDCARD:/" + basePath;
		    }
		}catch(Exception x){}
		
		return dlPath;
	}

	@Override
	public void create() {

		// A content URI whose document is unresolved or absent is built through createFile; plain
		// paths go to the base class.
		if (isSaf() && (documentFile == null || !documentFile.exists())) {
			createFile();
		} else
			super.create();
	}

	public void initialize(String uri, String mode, DocumentFile documentFile) {

		path = uri;
		this.mode = mode;

		// First, check if it's a normal File object.
		if (path != null && !isSaf()) {
			try {
				file = new File(path);
			} catch (Exception x) {}
		} else if (documentFile != null) {
			this.documentFile = documentFile;
			path = documentFile.getUri().toString();
		} else if (this.documentFile == null)
		{
			// No document file given: try both a single-document and a tree URI.
			DocumentFile df2 = DocumentFile.fromSingleUri(OkyApplication.instance, Uri.parse(path));
			// If fromTreeUri throws, the exception is dropped and df1 stays null, so only the
			// single-document view remains.
			DocumentFile df1 = null;
				
			try {
				df1 = DocumentFile.fromTreeUri(OkyApplication.instance, Uri.parse(path));
			} catch(Exception x){}

			// Only this branch touches dirty: a mode containing "rw" clears it and exactly "r"
			// sets it. A set flag makes the next openChannel rebuild its channel.
			if(mode != null) {
				if(mode.contains("rw"))
					dirty = false;
				else if(mode.contentEquals("r"))
					dirty = true;
			}
			
			String uri1 = null;
			String id1 = null;
			String uri2 = null;
			String id2 = null;

			try{
				
				if(df1 != null) {
					
					uri1 = df1.getUri().toString();
					id1 = "";
					
					try{
						uri1 = Uri.decode(uri1);
				    	id1 = uri1.substring(uri1.lastIndexOf(":") + 1);
					}catch(Exception x){}
				}
			}catch(Exception x){}
				
			try{
			    uri2 = df2.getUri().toString();
			    id2 = "";
				
			    try{
			    	uri2 = Uri.decode(uri2);
			    	id2 = uri2.substring(uri2.lastIndexOf(":") + 1);
			    }catch(Exception x){}
			}catch(Exception x){}
				
			// Ids are the decoded text after the last colon, e.g. "Download/a.txt". The tree view
			// is kept only when it names the same document as the single view; otherwise the
			// single-document view is used.
			if (df1 != null && id1 != null && id1.equals(id2)) {
				this.documentFile = df1;
			} else if (df2 != null) {
				this.documentFile = df2;
			}			
		}
		
		// Primes the metadata.name cache; any exception is dropped.
		try {
			getName();
		}catch(Exception x){}
	}

	@Override
	public FileOutputStream openOutputStream() throws FileNotFoundException {

		// Opens a fresh "rw" descriptor that replaces parcelDescriptor and keeps the stream in
		// outputStream; close releases the descriptor.
		if (documentFile != null) {
			ContentResolver resolver = OkyApplication.instance.getContentResolver();
			parcelDescriptor = resolver.openFileDescriptor(documentFile.getUri(), "rw");
			outputStream = new FileOutputStream(parcelDescriptor.getFileDescriptor());
			return outputStream;
		}

		return super.openOutputStream();
	}

	@SneakyThrows
	public InputStream openInputStream() {

		// Same pattern in "r" mode. With neither a document nor a File, the current inputStream
		// field is returned unchanged.
		if (documentFile != null) {
			ContentResolver resolver = OkyApplication.instance.getContentResolver();
			parcelDescriptor = resolver.openFileDescriptor(documentFile.getUri(), "r");
			inputStream = new FileInputStream(parcelDescriptor.getFileDescriptor());
		} else if (file != null)
			inputStream = new FileInputStream(file);

		return inputStream;
	}

	// /////
	// RandomAccessFile implementation using SAF
	/////////

	public FileChannel channel;

	/**
	 * Reuses an open descriptor, otherwise opens one with mode, which needs documentFile set. The
	 * channel comes from a FileOutputStream over that descriptor, and that stream becomes
	 * outputStream. The channel is kept until dirty is set or it is null.
	 */
	public void openChannel() throws FileNotFoundException {

		if (parcelDescriptor == null) {
			ContentResolver resolver = OkyApplication.instance.getContentResolver();
			parcelDescriptor = resolver.openFileDescriptor(documentFile.getUri(), mode);
		}

		if (dirty || channel == null)
			try {
				if (channel != null)
					channel.close();

				outputStream = new FileOutputStream(parcelDescriptor.getFileDescriptor());
				channel = outputStream.getChannel();
				dirty = false;
			} catch (IOException x1) {}
	}

	@Override
	public void close() {

		// Base resources go first. Then the channel is forced to storage and closed, and the
		// descriptor is synced and closed. Each step's failure is ignored so the later steps still
		// run, and nulling both fields makes the next openChannel open fresh ones.
		super.close();

		if (channel != null) {
			try {
				channel.force(true);
			} catch (Exception x) {}
			try {
				channel.close();
			} catch (Exception x) {}
		}
		if (parcelDescriptor != null) {
			try {
				parcelDescriptor.getFileDescriptor().sync();
			} catch (Exception x) {}
			try {
				parcelDescriptor.close();
			} catch (Exception x) {}
		}
		parcelDescriptor = null;
		channel = null;
	}

	@Override
	public void seek2(long position) throws IOException 
	{

		// Stored before any I/O, so write2 still positions at it when the channel step below is
		// skipped.
		this.position = position;

		// A missing document is created first, and a creation failure is rethrown as IOException.
		if (isSaf()) {
			if (documentFile == null)
				try {
					createFile();
				} catch (Exception x) {
					throw new IOException(x);
				}
			if (documentFile == null)
				throw new IOException("File doesn't exist");

			openChannel();
			if (channel != null)
				channel.position(position);
		} else
			getRandomAccessFile().seek(position);
	}

	@Override
	@SneakyThrows
	public void setLength2(long lengthtoset) {

		// A null mode becomes "rw" for both branches.
		if (mode == null)
			mode = "rw";

		if (isSaf()) {
			if (parcelDescriptor == null) {
				ContentResolver resolver = OkyApplication.instance.getContentResolver();
				parcelDescriptor = resolver.openFileDescriptor(documentFile.getUri(), "rw");
			}

			openChannel();
			
			// Clearing the cache makes length() ask the DocumentFile for the current size.
			metadata.length = null;
			long len = length();
			
			try {		
				// An equal or smaller target truncates. A larger one writes a single zero byte at
				// the last new offset: going from 10 to 16 bytes seeks to 15 and writes there,
				// leaving position at 16. Exceptions here are swallowed.
				if(lengthtoset <= len) {
					channel.truncate(lengthtoset);
				}
				else
				{
					seek2(lengthtoset - 1);
					write2(new byte[]{0}, 1);
				}				
			} catch(Exception x) {
			}
			
			// Flush and sync the new length to the file
			outputStream.flush();		
			outputStream.getFD().sync();
			// Cleared again because len and the cached size are now stale.
			metadata.length = null;
		}
		else
			super.setLength2(lengthtoset);
	}

	@Override
	public void write2(byte[] buffer, int length) throws IOException {

		if (isSaf()) {
			if (documentFile == null)
				try {
					createFile();
				} catch (Exception x) {
					throw new IOException(x);
				}
			if (documentFile == null)
				throw new IOException("File doesn't exist");

			openChannel();
			
			try {
				// The channel is moved to the tracked position each time, and the position is read
				// back afterwards, so consecutive calls continue where the last one ended:
				// position 100 plus 20 bytes gives 120. An interrupt that closes the channel is
				// swallowed and position does not move.
				channel.position(position);

				ByteBuffer buffer2 = ByteBuffer.wrap(buffer, 0, length);
				channel.write(buffer2);

				position = channel.position();

			} catch (ClosedByInterruptException x) {
			}

		} else
			getRandomAccessFile().write(buffer, 0, length);
		// Runs for both backends so the next length() re-queries the size.
		metadata.length = null;
	}

	@Override
	public long length() {

		// Stays cached until write2 or setLength2 clears it; documents ask DocumentFile and others
		// ask the base class.
		if (metadata.length != null)
			return metadata.length;

		if (documentFile != null)
			metadata.length = documentFile.length();
		else
			metadata.length = super.length();

		return metadata.length;
	}

	@Override
	public boolean isDirectory() {

		if (metadata.directory != null)
			return metadata.directory;

		if (isSaf()) {
			if (documentFile != null)
				metadata.directory = documentFile.isDirectory();
		} else
			metadata.directory = super.isDirectory();

		return metadata.directory;
	}

	public long getLastModified() {

		if (metadata.modified != null)
			return metadata.modified;

		if (isSaf()) {
			if (documentFile != null)
				metadata.modified = documentFile.lastModified();
		} else {
			if (file != null) {
				long modified = metadata.modified != null ? metadata.modified : (file != null ? file.lastModified() : 0);
				metadata.modified = modified;
			}
		}

		return metadata.modified;
	}

	@Override
	public boolean delete() {
		// Returns the document's own delete result; any exception becomes false.
		try {
			if (documentFile != null)
				return documentFile.delete();
			else
				return super.delete();

		} catch (Exception x) {
		}

		return false;
	}

	@Override
	@SneakyThrows
	public boolean rename(String newName) {
		if (documentFile != null) {
			ContentResolver resolver = OkyApplication.instance.getContentResolver();
			// renameDocument returns the new document URI, which is resolved as its own
			// StorageFile so it can be checked.
			Uri renamed = DocumentsContract.renameDocument(resolver, documentFile.getUri(), newName);

			StorageFile nf = new StorageFile(renamed.toString(), "r");
			// Success requires the new URI to exist and the old one to be gone; the cached
			// name, documentFile and path then move to the new URI.
			if (nf.exists() && !exists()) {
				metadata.name = nf.getName();
				documentFile = nf.documentFile;
				path = renamed.toString();
				return true;
			} else
				return false;
		} else {
			return super.rename(newName);
		}
	}
	
	@Override
	public String getName() 
	{
		// For content URIs the name is parsed from the URI text, not queried. A failure caches "",
		// so it is not retried.
		if (metadata.name != null)
			return metadata.name;
		
		if (isSaf()) {
			try {
				metadata.name = fileNameFromUri(documentFile.getUri().toString());
			} catch(Exception x) {
				metadata.name = "";
			}
		} else {
			metadata.name = super.getName();
		}		
		
		return metadata.name;
	}

	@Override
	public boolean exists() {

		if (documentFile != null)
			return documentFile.exists();
		else
			return super.exists();
	}

	// Resolves the document id against the app's external storage volumes
	@Override
	public String getAbsolutePath2() {
		// A docId of "primary:Download/a.txt" splits into volume "primary" and rest
		// "Download/a.txt".
		String fullPath = null;

		if (isSaf()) {
			if (documentFile != null) {
				try{
					Uri uri = documentFile.getUri();
				    String docId = DocumentsContract.getDocumentId(uri);
				    String volume = docId.substring(0, docId.indexOf(":"));
				    String rest = docId.substring(docId.indexOf(":") + 1);
	
				    File[] fs = OkyApplication.instance.getExternalFilesDirs(null);
				    
				    File f = fs[0];
				    String homeFull = null;
				    
				    // For primary storage, the first external files dir, e.g.
				    // "/storage/emulated/0/Android/data/x/files", is cut just after the slash
				    // before "/Android/", giving "/storage/emulated/0/Download/a.txt".
				    if(docId.startsWith("primary:")) 
				    {
				    	homeFull = f.getAbsolutePath();
				    	int index = homeFull.indexOf("/Android/");
				    	if(index > 0)
				    	{
				    		fullPath = homeFull.substring(0, index + 1) + rest;
				    	}
				    }
				    
				    // Otherwise, or when no "/Android/" is found, the first files dir whose path
				    // contains the volume name past index 0 supplies the prefix. No match or any
				    // exception returns null.
				    if(fullPath == null) 
					    for(int i = 0; i < fs.length; i++) 
					    {
					    	f = fs[i];
					    	String p = f.getAbsolutePath();
					    	int index = p.indexOf(volume);
					    	if(index > 0) 
					    	{
						    	fullPath = p.substring(0, index) + "/" + volume + "/" + rest;
						    	break;
					    	}
					    }
				}
				catch(Exception x) { fullPath = null; }
			}
			
			return fullPath;
		}
		else {
			return super.getAbsolutePath2();
		}
	}

	@Override
	public String getPath2() {

		// Content URIs give a display form such as "INTERNAL:/Download/a.txt", or "" when there is
		// no document or parsing fails; plain paths return path unchanged.
		if (isSaf()) {
			String dlPath = "";

			if (documentFile != null)
				try {
					dlPath = Uri.decode(documentFile.getUri().toString());
					dlPath = displayPathFromUri(dlPath);
				} catch(Exception x) {
					dlPath = "";
				}
			return dlPath;
		} else
			return path;
	}

	/**
	 * Only the "content:" prefix is checked, so other schemes and plain paths take the File
	 * branches.
	 */
	public boolean isSaf() {
		return (path != null && path.startsWith("content:"));
	}

	public void mkdir() throws Exception {

		String filename = path;
		String parentUri = null;

		try{
			// The parent is the raw, still encoded path up to its last "%2F":
			// ".../primary%3ADownload%2Fnew" gives ".../primary%3ADownload".
			parentUri = filename.substring(0, filename.lastIndexOf("%2F"));
		}catch(Exception x){}

		filename = fileNameFromUri(path);
		DocumentFile pf = DocumentFile.fromTreeUri(OkyApplication.instance, Uri.parse(parentUri));
		// The parent tree must exist; the created directory's DocumentFile replaces documentFile.
		if (!pf.exists())
			throw new FileNotFoundException();

		documentFile = pf.createDirectory(filename);
		if (documentFile == null)
			throw new Exception("Could not create directory");
	}

	@SneakyThrows
	public void createFile() {

		String filename = path;
		String parentUri = null;

		try{
			parentUri = filename.substring(0, filename.lastIndexOf("%2F"));
		}catch(Exception x){}

		filename = fileNameFromUri(path);
		String extension = ManagedFile.extensionOf(filename);
		// The MIME type comes from the extension of the decoded file name.
		String mimeType = MimeTypes.getInstance().getMimeType(extension);

		DocumentFile pf = DocumentFile.fromTreeUri(OkyApplication.instance, Uri.parse(parentUri));
		// A missing parent fails with the localized DirectoryNotExists message. Exceptions escape
		// unchecked through SneakyThrows, and seek2 and write2 wrap them as IOException.
		if (!pf.exists())
			throw new Exception(OkyApplication.instance.getString(R.string.DirectoryNotExists));

		documentFile = pf.createFile(mimeType, filename);
		if (documentFile == null)
			throw new Exception("Could not create file");
	}

	@Override
	public Object clone() {
		// The copy has a null mode and rebuilds its DocumentFile and caches through initialize;
		// open descriptors and channels are not carried over.
		return new StorageFile(path);
	}

	@SneakyThrows
	public StorageFile getParentFile() {
		// The content parent is cut at the last "%2F" as in createFile and wrapped in "rw" mode;
		// plain paths use File.getParentFile.
		if (isSaf()) {
			String filename = path;
			String parentUri = null;

			try{
				parentUri = filename.substring(0, filename.lastIndexOf("%2F"));
			}catch(Exception x){}

			DocumentFile pf = DocumentFile.fromTreeUri(OkyApplication.instance, Uri.parse(parentUri));
			if (!pf.exists())
				throw new FileNotFoundException();

			return new StorageFile(pf);
		} else
			return new StorageFile(file.getParentFile().getPath());
	}

	public StorageFile[] listChildren() {
		StorageFile[] results = null;

		// Content children wrap each DocumentFile in "rw" mode, and plain children pass through
		// ManagedFile to their absolute path. Returns null when there is no document or the
		// directory cannot be listed.
		if (isSaf()) {
			if (documentFile != null) {
				DocumentFile[] files = documentFile.listFiles();
				results = new StorageFile[files.length];
				for (int i = 0; i < results.length; i++)
					results[i] = new StorageFile(files[i]);
			}
		} else {
			ManagedFile[] files = null;
			if (file != null) 
			{
				File[] children = null;				
				
				System.currentTimeMillis();
				children = file.listFiles();
				System.currentTimeMillis();
				
				if(children != null) 
				{
					files = new ManagedFile[children.length];
					for(int i = 0; i < children.length; i++)
						files[i] = new ManagedFile(children[i].getAbsolutePath());
					
					System.currentTimeMillis();
				}
			}

			if (files != null) 
			{
				results = new StorageFile[files.length];
				for (int i = 0; i < results.length; i++)
					results[i] = new StorageFile(files[i].getAbsolutePath2());
			}
		}

		return results;
	}

	// Same as listChildren, typed as the base class

	public ManagedFile[] list() {
		return listChildren();
	}

	public Uri getUri() {
		if (documentFile != null)
			return documentFile.getUri();
		else if (file != null)
			return Uri.fromFile(file);
		else
			return null;
	}
}
