/*
 * Orders file-entry maps by the media kind guessed from their file extension. It first looks up
 * MimeTypes info for each extension, then builds a rank of groupSort*10+extSort. Inside one group,
 * entries whose path contains their own extension come first. Remaining ties fall back to the
 * extension text. The descending form flips the group rule and the rank, but the final extension
 * tie-break stays ascending.
 */
package filesort;

import java.util.Comparator;
import java.util.HashMap;

import app.file.ManagedFile;
import app.media.MediaResource;
import mimetype.MimeTypes;

/**
 * Comparator used for file order match
 */
public final class FileMatchComparator implements Comparator {

    public final boolean ascending;

    public FileMatchComparator(boolean asc) {
        ascending = asc;
    }

    @Override
    public final int compare(Object o1, Object o2) {

        HashMap h1 = (HashMap) o1;
        HashMap h2 = (HashMap) o2;

        String path1 = (String) h1.get("filepath");
        String path2 = (String) h2.get("filepath");
        String name1 = (String) h1.get("filename");
        String name2 = (String) h2.get("filename");
        // The name is passed through MediaResource.sanitizeUrl. If that throws for any reason,
        // ManagedFile.nameOf is used instead.
        try{ name1= MediaResource.sanitizeUrl(name1); } catch(Exception ex){ name1= ManagedFile.nameOf(name1); };
        try{ name2= MediaResource.sanitizeUrl(name2); } catch(Exception ex){ name2= ManagedFile.nameOf(name2); };
        String ext1 = ManagedFile.extensionOf(name1);
        String ext2 = ManagedFile.extensionOf(name2);
        MimeTypes.MimeInfo t1 = (!path1.endsWith("/") && (path1.split("/").length>3) ? MimeTypes.getInstance().getByExtension(ext1) : null);
        MimeTypes.MimeInfo t2 = (!path2.endsWith("/") && (path2.split("/").length>3) ? MimeTypes.getInstance().getByExtension(ext2) : null);
        // Entries with no type keep rank MAX_VALUE and group 0, so they sort after every typed
        // entry. For example, groupSort 2 with extSort 3 gives rank 23.
        Integer order1=Integer.MAX_VALUE,order2=Integer.MAX_VALUE;
        Integer g1=0,g2=0;
        if (t1!=null){ g1 = t1.groupSort; order1 = (g1*10)+t1.extSort; }
        if (t2!=null){ g2 = t2.groupSort; order2 = (g2*10)+t2.extSort; }
        MediaResource.ResourceType type1 = (MediaResource.ResourceType)h1.get("tagType");
        MediaResource.ResourceType type2 = (MediaResource.ResourceType)h2.get("tagType");
        if (ascending){
            if (g1.compareTo(g2)==0){
                if (path1.contains(ext1) && !path2.contains(ext2)) return -1;
                else if (!path1.contains(ext1) && path2.contains(ext2)) return 1;
            }
            Integer val = order1.compareTo(order2);
            if (val==0) return ext1.compareToIgnoreCase(ext2);
            return val;
        } else{
            if (g1.compareTo(g2)==0){
                if (path1.contains(ext1) && !path2.contains(ext2)) return 1;
                else if (!path1.contains(ext1) && path2.contains(ext2)) return -1;
            }
            Integer val = order1.compareTo(order2);
            if (val==0) return ext1.compareToIgnoreCase(ext2);
            return (val * -1);
        }
    }
}
