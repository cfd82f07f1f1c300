/*
 * Turns each download command into a DownloadRequest and hands it to the DownloadQueueManager
 * singleton. A request holds an Action, optional request-level flags and, for task commands, one
 * DownloadItem that names the task by its queue position. The controller keeps no state of its
 * own, and each call builds a fresh request from the task's request, options or info fields.
 * Commands that affect the whole queue send a request with an empty item list. New items always
 * start with a speed limit of zero, so the copy loops and the Builder give each item the request's
 * limit.
 */
package download;

import java.util.LinkedList;
import java.util.concurrent.Executors;
import app.settings.Settings2;
import app.download.DownloadQueueManager;
import app.download.DownloadTask2;

public class DownloadController implements DownloadCommands {

    public DownloadController() {
        Executors.newSingleThreadExecutor();
    }

    /**
     * Builds a request without dispatching it; startDownload, cancel and pause send the result.
     * The request carries the task's directory and one item with its URL, file name and queue
     * position. The item has no speed limit of its own, so the loop gives it the request's
     * preference-derived limit, for example 5242880 when the stored preference is 1000.
     */
    public static DownloadRequest createRequestBuilder(DownloadTask2 downloadTask2, DownloadRequest.Action action) {
        DownloadRequest request = new DownloadRequest();
        request.directory = downloadTask2.request.directory;
        request.action = action;
        DownloadItem downloadItem = new DownloadItem();
        // setUrl overwrites the file name with one extracted from the URL, so setFileName must
        // come after it to keep the task's own name. Passing false stores that name without
        // URL-decoding it.
        downloadItem.setUrl(downloadTask2.request.url);
        downloadItem.setFileName(downloadTask2.request.fileName, false);
        downloadItem.queuePosition = downloadTask2.request.index;
        LinkedList<DownloadItem> linkedList = new LinkedList<>();
        linkedList.add(downloadItem);
        // Only items still at zero take the request limit; with one fresh item here the branch is
        // always taken.
        for (DownloadItem item : linkedList) {
            if (item.speedLimit == 0L) {
                item.speedLimit = request.speedLimit;
            }
        }
        request.items.addAll(linkedList);
        return request;
    }

    @Override
    public void updateFileName(DownloadTask2 downloadTask2, String str, boolean z) {
        DownloadRequest request = new DownloadRequest();
        request.directory = downloadTask2.request.directory;
        request.action = DownloadRequest.Action.ACTION_SET_FILENAME;
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.queuePosition = downloadTask2.request.index;
        // No URL is set, so the item carries only the queue position and the new name. z chooses
        // whether str is URL-decoded first, with a fall back to the raw text if decoding throws.
        downloadItem.setFileName(str, z);
        LinkedList<DownloadItem> linkedList = new LinkedList<>();
        linkedList.add(downloadItem);
        for (DownloadItem item : linkedList) {
            if (item.speedLimit == 0L) {
                item.speedLimit = request.speedLimit;
            }
        }
        request.items.addAll(linkedList);
        dispatch(request);
    }

    @Override
    public void updateUrl(DownloadTask2 downloadTask2, String str) {
        DownloadRequest request = new DownloadRequest();
        request.directory = downloadTask2.request.directory;
        request.action = DownloadRequest.Action.ACTION_SET_URL;
        DownloadItem downloadItem = new DownloadItem();
        // setUrl also fills the item's file name from the new URL, and no explicit name is set
        // afterwards, so the derived name is the one the request carries.
        downloadItem.setUrl(str);
        downloadItem.queuePosition = downloadTask2.request.index;
        LinkedList<DownloadItem> linkedList = new LinkedList<>();
        linkedList.add(downloadItem);
        for (DownloadItem item : linkedList) {
            if (item.speedLimit == 0L) {
                item.speedLimit = request.speedLimit;
            }
        }
        request.items.addAll(linkedList);
        dispatch(request);
    }

    @Override
    public void startDownload(DownloadTask2 downloadTask2) {
        // Differs from cancel and pause only in the action. All three send createRequestBuilder's
        // directory, URL, name and position.
        dispatch(createRequestBuilder(downloadTask2, DownloadRequest.Action.ACTION_START));
    }

    @Override
    public void retryDownloads(boolean z, boolean z2, boolean z3) {
        DownloadRequest request = new DownloadRequest();
        // Queue-wide request with no items and no directory: z becomes forceFlag and z2 becomes
        // queueFlag.
        request.action = DownloadRequest.Action.ACTION_START_QUEUE;
        request.forceFlag = z;
        request.queueFlag = z2;
        dispatch(request);
    }

    @Override
    public void deleteAll() {
        DownloadRequest request = new DownloadRequest();
        request.action = DownloadRequest.Action.ACTION_DELETE_ALL;
        dispatch(request);
    }

    @Override
    public void deleteFiles(DownloadTask2 downloadTask2) {
        DownloadRequest request = new DownloadRequest();
        request.directory = downloadTask2.request.directory;
        request.action = DownloadRequest.Action.ACTION_DELETE;
        // The item identifies the task only by queue position; URL and file name stay unset.
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.queuePosition = downloadTask2.request.index;
        LinkedList<DownloadItem> linkedList = new LinkedList<>();
        linkedList.add(downloadItem);
        for (DownloadItem item : linkedList) {
            if (item.speedLimit == 0L) {
                item.speedLimit = request.speedLimit;
            }
        }
        request.items.addAll(linkedList);
        dispatch(request);
    }

    @Override
    public void dispatch(DownloadRequest downloadRequest) {
        // Without a service in between, the command goes straight to the queue manager.
        DownloadQueueManager.getInstance().dispatchRequest(downloadRequest);
    }

    @Override
    public void cancelAll() {
        DownloadRequest request = new DownloadRequest();
        request.action = DownloadRequest.Action.ACTION_CANCELALL;
        dispatch(request);
    }

    @Override
    public void stopService() {
        DownloadRequest request = new DownloadRequest();
        request.action = DownloadRequest.Action.ACTION_STOP_SERVICE;
        dispatch(request);
    }

    @Override
    public void setSingleConnection(DownloadTask2 downloadTask2) {
        DownloadRequest request = new DownloadRequest();
        request.directory = downloadTask2.request.directory;
        request.action = DownloadRequest.Action.ACTION_MAX_DOWNLOADERS;
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.setUrl(downloadTask2.request.url);
        downloadItem.setFileName(downloadTask2.request.fileName, false);
        downloadItem.queuePosition = downloadTask2.request.index;
        // Pins the task to one downloader. setConnections sends an arbitrary count under a
        // different action, ACTION_RESET_DOWNLOADERS.
        downloadItem.maxDownloaders = 1;
        LinkedList<DownloadItem> linkedList = new LinkedList<>();
        linkedList.add(downloadItem);
        for (DownloadItem item : linkedList) {
            if (item.speedLimit == 0L) {
                item.speedLimit = request.speedLimit;
            }
        }
        request.items.addAll(linkedList);
        dispatch(request);
    }

    @Override
    public void initialize() {
        DownloadRequest request = new DownloadRequest();
        request.action = DownloadRequest.Action.ACTION_INIT;
        dispatch(request);
    }

    @Override
    public void restart(DownloadTask2 downloadTask2) {
        // Goes through DownloadRequest.Builder so the speed limit from the task's options reaches
        // the item. speedLimit runs while the item list is still empty, so it only sets the
        // request value. items then copies that value into the item, whose own limit is still
        // zero, before adding it. For example, an options limit of 1048576 gives both the request
        // and the item 1048576.
        final DownloadRequest.Builder build = new DownloadRequest.Builder();
        String directory = downloadTask2.request.directory;
        final DownloadRequest request = build.request;
        request.action = DownloadRequest.Action.ACTION_RESTART;
        request.restart = true;
        request.directory = directory;
        build.speedLimit(downloadTask2.options.speedLimit);
        request.resetFlag = downloadTask2.options.resetFlag;
        request.referrer = downloadTask2.request.etag;
        request.useProxy = downloadTask2.request.isCached;
        request.cookie = downloadTask2.options.cookies;
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.queuePosition = downloadTask2.request.index;
        downloadItem.setUrl(downloadTask2.request.url);
        // As in createRequestBuilder, the explicit name follows setUrl so the URL-derived name
        // does not replace it.
        downloadItem.setFileName(downloadTask2.request.fileName, false);
        downloadItem.referrer = downloadTask2.info.fileName;
        downloadItem.cookie = downloadTask2.info.destinationPath;
        LinkedList<DownloadItem> linkedList = new LinkedList<>();
        linkedList.add(downloadItem);
        build.items(linkedList);
        if (request == null) {
            throw new RuntimeException("Builder cannot be reused");
        }
        dispatch(request);
    }

    @Override
    public void cancel(DownloadTask2 downloadTask2) {
        dispatch(createRequestBuilder(downloadTask2, DownloadRequest.Action.ACTION_CANCEL));
    }

    @Override
    public void resume(DownloadTask2 downloadTask2, boolean z) {
        DownloadRequest request = new DownloadRequest();
        request.action = DownloadRequest.Action.ACTION_RESUME;
        // z becomes forceFlag. The item carries the URL and the file name derived from it, not the
        // task's stored name, and no directory is sent.
        request.forceFlag = z;
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.setUrl(downloadTask2.request.url);
        downloadItem.queuePosition = downloadTask2.request.index;
        LinkedList<DownloadItem> linkedList = new LinkedList<>();
        linkedList.add(downloadItem);
        for (DownloadItem item : linkedList) {
            if (item.speedLimit == 0L) {
                item.speedLimit = request.speedLimit;
            }
        }
        request.items.addAll(linkedList);
        dispatch(request);
    }

    @Override
    public void remove(DownloadTask2 downloadTask2, boolean z) {
        DownloadRequest request = new DownloadRequest();
        request.action = DownloadRequest.Action.ACTION_REMOVE;
        // z is passed on unchanged as the request's removeFile flag.
        request.removeFile = z;
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.setUrl(downloadTask2.request.url);
        downloadItem.queuePosition = downloadTask2.request.index;
        LinkedList<DownloadItem> linkedList = new LinkedList<>();
        linkedList.add(downloadItem);
        for (DownloadItem item : linkedList) {
            if (item.speedLimit == 0L) {
                item.speedLimit = request.speedLimit;
            }
        }
        request.items.addAll(linkedList);
        // Calls the queue manager directly instead of going through dispatch. A subclass
        // overriding dispatch would therefore not see remove requests.
        DownloadQueueManager.getInstance().dispatchRequest(request);
    }

    @Override
    public void setConnections(int i, DownloadTask2 downloadTask2) {
        DownloadRequest request = new DownloadRequest();
        request.directory = downloadTask2.request.directory;
        request.action = DownloadRequest.Action.ACTION_RESET_DOWNLOADERS;
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.queuePosition = downloadTask2.request.index;
        // i is passed on unchecked as the item's downloader count, so zero or negative values
        // reach the queue manager as they are.
        downloadItem.maxDownloaders = i;
        LinkedList<DownloadItem> linkedList = new LinkedList<>();
        linkedList.add(downloadItem);
        for (DownloadItem item : linkedList) {
            if (item.speedLimit == 0L) {
                item.speedLimit = request.speedLimit;
            }
        }
        request.items.addAll(linkedList);
        dispatch(request);
    }

    @Override
    public void schedule(DownloadTask2 downloadTask2, boolean z) {
        DownloadRequest request = new DownloadRequest();
        // z becomes forceFlag, and the item is keyed by URL and queue position with no directory
        // on the request.
        request.action = DownloadRequest.Action.ACTION_NEXT;
        request.forceFlag = z;
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.setUrl(downloadTask2.request.url);
        downloadItem.queuePosition = downloadTask2.request.index;
        LinkedList<DownloadItem> linkedList = new LinkedList<>();
        linkedList.add(downloadItem);
        for (DownloadItem item : linkedList) {
            if (item.speedLimit == 0L) {
                item.speedLimit = request.speedLimit;
            }
        }
        request.items.addAll(linkedList);
        dispatch(request);
    }

    @Override
    public void updateDirectory(DownloadTask2 downloadTask2, String str) {
        DownloadRequest request = new DownloadRequest();
        String directory = downloadTask2.request.directory;
        request.action = DownloadRequest.Action.ACTION_SET_DIR;
        // The request's directory is the new value str, not the task's current directory.
        request.directory = str;
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.queuePosition = downloadTask2.request.index;
        LinkedList<DownloadItem> linkedList = new LinkedList<>();
        linkedList.add(downloadItem);
        for (DownloadItem item : linkedList) {
            if (item.speedLimit == 0L) {
                item.speedLimit = request.speedLimit;
            }
        }
        request.items.addAll(linkedList);
        dispatch(request);
    }

    @Override
    public void setQueued(DownloadTask2 downloadTask2, boolean z) {
        DownloadRequest request = new DownloadRequest();
        request.directory = downloadTask2.request.directory;
        request.action = DownloadRequest.Action.ACTION_SET_START_NOW;
        // z travels at request level as startNow; the item only names the task by queue position.
        request.startNow = z;
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.queuePosition = downloadTask2.request.index;
        LinkedList<DownloadItem> linkedList = new LinkedList<>();
        linkedList.add(downloadItem);
        for (DownloadItem item : linkedList) {
            if (item.speedLimit == 0L) {
                item.speedLimit = request.speedLimit;
            }
        }
        request.items.addAll(linkedList);
        dispatch(request);
    }

    @Override
    public void pause(DownloadTask2 downloadTask2) {
        dispatch(createRequestBuilder(downloadTask2, DownloadRequest.Action.ACTION_PAUSE));
    }

    @Override
    public void setSpeedLimit(DownloadTask2 downloadTask2, long j) {
        // j is set on the builder before the item is added, so items copies j into the item, whose
        // own limit is still zero. A j of 0 leaves both the request and the item at zero, and no
        // directory is sent.
        final DownloadRequest.Builder builder = new DownloadRequest.Builder();
        DownloadRequest.Action action = DownloadRequest.Action.ACTION_MAX_SPEED;
        final DownloadRequest request = builder.request;
        request.action = action;
        builder.speedLimit(j);
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.queuePosition = downloadTask2.request.index;
        LinkedList<DownloadItem> linkedList = new LinkedList<>();
        linkedList.add(downloadItem);
        builder.items(linkedList);
        if (request == null) {
            throw new RuntimeException("Builder cannot be reused");
        }
        dispatch(request);
    }

    @Override
    public void reset(DownloadTask2 downloadTask2, boolean z) {
        DownloadRequest request = new DownloadRequest();
        request.directory = downloadTask2.request.directory;
        request.action = DownloadRequest.Action.ACTION_RESET;
        request.resetFlag = z;
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.setUrl(downloadTask2.request.url);
        downloadItem.setFileName(downloadTask2.request.fileName, false);
        downloadItem.queuePosition = downloadTask2.request.index;
        // The item asks for the thread count from Settings2.getNumDownThreads() only when the
        // task's stored resetFlag is set and the new flag z is false. In every other case
        // maxDownloaders stays at zero. For example, stored true with z false gives the settings
        // count, while stored true with z true gives 0.
        if (downloadTask2.options.resetFlag && !z) {
            downloadItem.maxDownloaders = Settings2.getNumDownThreads();
        }
        LinkedList<DownloadItem> linkedList = new LinkedList<>();
        linkedList.add(downloadItem);
        for (DownloadItem item : linkedList) {
            if (item.speedLimit == 0L) {
                item.speedLimit = request.speedLimit;
            }
        }
        request.items.addAll(linkedList);
        dispatch(request);
    }

    @Override
    public void setMode(DownloadTask2 downloadTask2) {
        DownloadRequest request = new DownloadRequest();
        request.directory = downloadTask2.request.directory;
        request.action = DownloadRequest.Action.ACTION_MODE;
        // resetFlag is always true for this action, whereas reset lets the caller choose it.
        request.resetFlag = true;
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.setUrl(downloadTask2.request.url);
        downloadItem.setFileName(downloadTask2.request.fileName, false);
        downloadItem.queuePosition = downloadTask2.request.index;
        LinkedList<DownloadItem> linkedList = new LinkedList<>();
        linkedList.add(downloadItem);
        for (DownloadItem item : linkedList) {
            if (item.speedLimit == 0L) {
                item.speedLimit = request.speedLimit;
            }
        }
        request.items.addAll(linkedList);
        dispatch(request);
    }

    @Override
    public void pauseAll() {
        DownloadRequest request = new DownloadRequest();
        request.action = DownloadRequest.Action.ACTION_PAUSEALL;
        dispatch(request);
    }

    public void resumeAll() {
    }

}
