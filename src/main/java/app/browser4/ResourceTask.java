/*
 * Records one resource URL in the registry table on the executor's thread. URLs containing any of
 * the listed video-host domains are ignored. Otherwise, under the registry lock, a new URL gets a
 * MediaResource with its name, page URL and type. A known URL only has a missing page URL or type
 * filled in, so the values seen first are kept.
 */
package app.browser4;

import app.config.AppConfig;
import app.util2.DownloadManager;
import app.media.MediaResource;

public final class ResourceTask implements Runnable {
   /**
    * 0 means unknown, 1 image and 2 video; any other value gives a null type.
    */
   public final int kind;
   public final ResourceRegistry registry;
   public final String url;
   public final String pageUrl;
   public final String fileName;

   public ResourceTask(ResourceRegistry registry, String url, String pageUrl, String fileName, int kind) {
      this.registry = registry;
      this.url = url;
      this.pageUrl = pageUrl;
      this.fileName = fileName;
      this.kind = kind;
   }

   @Override
   public final void run() {
      ResourceRegistry registry = this.registry;
      String url = this.url;
      String pageUrl = this.pageUrl;
      String fileName = this.fileName;
      int kind = this.kind;
      DownloadManager.extractFileName(fileName);
      // Resources served from YouTube hosts are not tracked
      boolean isYoutube;
      // This is a plain substring test, so a matching domain anywhere in the URL, including a
      // query string, causes a skip.
      if (url != null && (url.contains("youtube.com") || url.contains("www.youtube.com") || url.contains("m.youtube.com") || url.contains("www.m.youtube.com") || url.contains("googlevideo.com") || url.contains("ytimg.com"))) {
         isYoutube = true;
      } else {
         isYoutube = false;
      }

      if (!isYoutube) {
         // The lock makes the containsKey-then-put sequence atomic, so two tasks for the same URL
         // cannot both create an entry.
         synchronized(registry.lock) {
            try {
               boolean known = registry.resources.containsKey(url);

               if (!known) {
                  MediaResource resource = new MediaResource();
                  resource.name = url;
                  resource.pageUrl = pageUrl;
                  MediaResource.ResourceType type;
                  // With kind 0, the type keeps whatever MediaResource sets by default.
                  if (kind != 0) {
                     if (kind == 1) {
                        type = MediaResource.ResourceType.Image;
                     } else if (kind == 2) {
                        type = MediaResource.ResourceType.Video;
                     } else {
                        type = null;
                     }

                     resource.type = type;
                  }

                  registry.resources.put(url, resource);
               } else {
                  MediaResource resource = registry.resources.get(url);
                  // Example: an entry stored with page A and a null type, seen again with kind 2
                  // and page B, becomes Video and keeps page A.
                  if (resource.pageUrl == null) {
                     resource.pageUrl = pageUrl;
                  }

                  if (resource.type == null && kind != 0) {
                     MediaResource.ResourceType type;
                     if (kind == 1) {
                        type = MediaResource.ResourceType.Image;
                     } else if (kind == 2) {
                        type = MediaResource.ResourceType.Video;
                     } else {
                        type = null;
                     }

                     resource.type = type;
                  }
               }
            } catch (Exception ignored) {
            }
         }

         Class<?> bookmarks = AppConfig.bookmarksActivity;
      }
   }
}
