package app.fileops;

import android.net.Uri;
import android.provider.DocumentsContract;

import app.file.FileFactory;
import app.file.ManagedFile;

import java.io.File;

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
			// The child id is the tree's root document id plus a separator and the name, so the
			// joined URI always sits directly under the tree root, whatever document path1 names.
			String treeDocId = DocumentsContract.getTreeDocumentId(originalUri);
			Uri childUri = DocumentsContract.buildDocumentUriUsingTree(originalUri, 
						treeDocId + File.separator + path2);
			return childUri.toString();
		}
		
		return super.joinPath(path1, path2);
	}

}
