package app.fileops;

import android.net.Uri;
import android.provider.DocumentsContract;

import app.file.FileFactory;
import app.file.ManagedFile;

import java.io.File;
import java.util.List;

public final class StorageFileFactory extends FileFactory {

	@Override
	public ManagedFile newFile(String path) {
		return new StorageFile(path);
	}
	
	@Override
	public ManagedFile newReadWriteFile(String path) {
		return new StorageFile(path, "rw");
	}
	
	@Override
	public String joinPath(String path1, String path2) {
		// A null parent gives an empty path instead of throwing.
		if(path1 == null) return "";
		if(path1.startsWith("content://")) {
			Uri originalUri = Uri.parse(path1);
			// The child id is the id of the document path1 names (or the tree's root document id
			// when path1 names only the tree) plus a separator and the name.
			List<String> segments = originalUri.getPathSegments();
			String treeDocId = segments.size() >= 4 && "document".equals(segments.get(2))
					? DocumentsContract.getDocumentId(originalUri)
					: DocumentsContract.getTreeDocumentId(originalUri);
			Uri childUri = DocumentsContract.buildDocumentUriUsingTree(originalUri, 
						treeDocId + File.separator + path2);
			return childUri.toString();
		}
		
		return super.joinPath(path1, path2);
	}

}
