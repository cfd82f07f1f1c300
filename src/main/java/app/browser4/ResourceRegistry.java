/*
 * Collects URLs of page resources, filtering them before any work is queued. URLs over 1024
 * characters are dropped, and so are those whose sanitized file name has a ts or m4s extension.
 * The rest go to this registry's executor as ResourceTask jobs, which update the resources table
 * under lock.
 */
package app.browser4;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import com.soltevo.android.tbmozac.view.MozacEngineView;

import app.util.UtilBase;
import app.file.FileUtils;
import app.media.MediaResource;

import java.util.Hashtable;

public final class ResourceRegistry {
   /**
    * Guards the resources table. ResourceTask holds it across each check-then-update.
    */
   public final Object lock = new Object();
   public final Hashtable<String, MediaResource> resources = new Hashtable<>();
   public final Hashtable<String, MozacBrowserFragment.EmptyHolder> fragments = new Hashtable<>();
   public final Hashtable<String, Integer> counts = new Hashtable<>();
   public final UtilBase.NamedExecutor logger = new UtilBase.NamedExecutor(1, "WebRes");

   public ResourceRegistry(MozacEngineView view) {
   }

   public final void addResource(String url, String pageUrl, int kind) {
      boolean tooLong;
      // Example: a 2000-character data URL is rejected here before any sanitizing.
      if (url.length() > 1024) {
         tooLong = true;
      } else {
         tooLong = false;
      }

      if (!tooLong) {
         String fileName = MediaResource.sanitizeUrl(url);
         String extension = FileUtils.getFileExtension(fileName);
         // Segments of streamed media are skipped
         if (!extension.equals("ts") && !extension.equals("m4s")) {
            logger.execute(new ResourceTask(this, url, pageUrl, fileName, kind));
         }
      }
   }
}
