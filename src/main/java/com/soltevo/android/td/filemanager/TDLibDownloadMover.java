/*
 * An activity that moves the items in the static downloadQueue into the directory held in
 * currentDirectory and shows a progress dialog while it runs. onCreate sets up a dimmed, untitled,
 * full-screen window and submits MoveStartTask. onActivityResult takes the destination either from
 * a "currDir" extra or from a document-tree pick and then calls showProgressAndMove. That method
 * builds the dialog on the UI thread and starts a worker thread that moves each item with moveFile
 * and records its new location through MoveItemRepository. The public fields are shared between
 * that worker and the helpers that receive this activity.
 */
package com.soltevo.android.td.filemanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import b0.SafUtils;

import c0.MoveCancelListener;
import c0.MoveStartTask;
import c0.MoveWorkerTask;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.activity.OkyApplication;

import d1.FileNameUtils;
import d1.SafDocument;

import f3.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Set;

import t1.UiThreadPoster;

import x0.BaseActivity;

import z.MoveItem;
import z.MoveItemRepository;
import z.MoveLocation;

public class TDLibDownloadMover extends BaseActivity {
    public boolean errorOccurred = false;
    /**
     * Count of items handled so far, set to index + 1 in finally so that skipped and failed items
     * also count; after the item at index 2 it is 3. Its range of 0 to the queue size matches
     * overallProgress's max.
     */
    public int processedCount = 0;
    public String currentFileName;
    /**
     * Static, so it is shared by every instance. It must hold items before showProgressAndMove
     * runs, which returns at once when it is null or empty.
     */
    public static ArrayList<MoveItem> downloadQueue;
    public String logText = "";
    public String logMessage;
    /**
     * Destination as a tree URI string or a directory path. Each item's treeUri is compared with
     * it to detect an item that is already in place.
     */
    public static String currentDirectory;
    public TextView fileNameView;
    public ProgressBar fileProgress;
    public ProgressBar overallProgress;
    public AlertDialog progressDialog;
    public Thread workerThread = null;
    public TextView percentView;
    /**
     * Reset to false when a run starts and checked before each item. The worker sets it to true
     * when its loop ends, so it also marks completion.
     */
    public boolean stopRequested = false;
    public boolean skipRemaining;
    
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A 10001 result carries the destination in the "currDir" extra, and an empty or missing
        // value starts nothing. Request 10004 is a document-tree pick. Any other outcome,
        // including a cancelled pick with no data, finishes the activity.
        if (resultCode == 10001) {
            String dir = data.getExtras().getString("currDir");
            if (dir != null && !dir.equals("")) {
                currentDirectory = dir;
                showProgressAndMove();
            }
        }
        else if (requestCode == 10004) {
            if (data != null) {
                // Persisting the URI permission runs on the background executor. The dialog is
                // then built back on the UI thread through UiThreadPoster, because
                // showProgressAndMove creates views.
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        SafUtils.persistUriPermission(context, data, false);
                        currentDirectory = getSafPathFromIntent(data);
                        UiThreadPoster.post(new Runnable() {
                            @Override
                            public void run() {
                                showProgressAndMove();
                            }
                        });
                    }
                });
            }
            else
            {
                finish();
            }
        }
        else
        {
            finish();
        }
        
    }

    /**
     * Returns the picked tree URI as a string. A missing data URI shows a toast and yields null.
     */
    private String getSafPathFromIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            ToastUtils.showToast(context, context.getString(R.string.cannotListDirectory));
            return null;
        }
        return uri.toString();
    }


    @Override
    public final void onCreate(Bundle savedInstanceState)
    {


        Intent i = getIntent();
        if (i != null) {
            Set<String> categories = i.getCategories();
            if(categories == null || !categories.contains(Intent.CATEGORY_LAUNCHER)){
                Class<?> refererActivity = (Class<?>) i.getSerializableExtra("refererActivity");
            }
        }

        // The no-title feature and the dim and full-screen flags are applied before
        // super.onCreate, because Android requires window features to be requested before content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        BackgroundExecutor.execute(new MoveStartTask(this));


    }

    /**
     * Must run on the UI thread, since it creates and shows the dialog; both callers in
     * onActivityResult do so. The dialog cannot be dismissed by back or outside touches, so the
     * negative button, handled by MoveCancelListener, is the only way out. Two threads are
     * started: one runs MoveWorkerTask, the other runs the move loop.
     */
    public final void showProgressAndMove() {
        if (downloadQueue == null || downloadQueue.isEmpty()) return;

        stopRequested = false;

        progressDialog = new MaterialAlertDialogBuilder(context).create();
        progressDialog.setTitle(getString(R.string.MoveTo));
        String d = null;
        try{
            // If the display path cannot be derived, the dialog simply has no message.
            d = FileNameUtils.getDisplayPath(currentDirectory);
        }
        catch (Exception e){
        }
        if(d !=null)progressDialog.setMessage(d);

        fileNameView = new TextView(context);
        fileNameView.setSingleLine();
        fileNameView.setEllipsize(TextUtils.TruncateAt.END);
        fileNameView.setText("");

        fileProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        fileProgress.setIndeterminate(false);
        fileProgress.setMax(100);

        overallProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // One step per queue entry: with 5 items the bar runs from 0 to 5, on the same scale as
        // processedCount.
        overallProgress.setMax(downloadQueue.size());

        percentView = new TextView(context);
        percentView.setText("");
        percentView.setGravity(Gravity.RIGHT);

        LinearLayout progressBarLayout = new LinearLayout(context);
        progressBarLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.MarginLayoutParams lpc = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpc.setMargins(40, 0, 40, 0);
        progressBarLayout.addView(fileNameView);
        progressBarLayout.addView(fileProgress);
        progressBarLayout.addView(overallProgress);
        progressBarLayout.addView(percentView);
        LinearLayout mylayout=new LinearLayout(context);
        mylayout.addView(progressBarLayout, lpc);
        progressDialog.setView(mylayout);

        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new MoveCancelListener(this));

        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        processedCount = 0;

        new Thread(new MoveWorkerTask(this)).start();

        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The size is read again on each pass. Because stopRequested is checked only
                // between items, a move that has started always runs to its end.
                for (int i = 0; i < downloadQueue.size(); i++) {
                    if (stopRequested) break;

                    MoveItem item = downloadQueue.get(i);
                    // Null entries are counted as processed and are not moved.
                    if (item == null) {
                        processedCount = i + 1;
                        continue;
                    }
                    final MoveLocation ml = item.location;
                    String oldPath = ml.treeUri;
                    String oldName = currentFileName = ml.name;
                    SafDocument src = null;
                    SafDocument finaldest = null;
                    SafDocument  tdest = null;
                    // Stays true until moveFile returns. The catch deletes finaldest only while it
                    // is still true, so a destination created before a failed move is removed, but
                    // a file that has already arrived is never removed.
                    boolean isTmpDest = true;
                    try {
                         // An item already in the destination is logged and skipped; continue
                         // still passes through finally, so it is closed and counted.
                         if(oldPath.equals(currentDirectory)){
                             logMessage += "\n" + currentFileName  + ": Same Directory";
                             continue;
                         }

                        // The source's parent tree is needed by moveDocument in addition to the
                        // source itself. The source is opened read-only and the destination
                        // read-write.
                        DocumentFile df = DocumentFile.fromTreeUri(OkyApplication.appContext.getApplicationContext(), Uri.parse(item.location.treeUri));
                        SafDocument sdf = new SafDocument(df);
                        src = new SafDocument(sdf.getUri().toString(),item.location.name, "r");

                        String newDestName = item.location.name;
                        tdest = new SafDocument(currentDirectory, newDestName, "rw");
                        finaldest = tdest;
                        // When the name is taken, a unique one is resolved. For example, with
                        // "a.txt" already present a document is recorded under whatever name
                        // resolveUniqueName returns, while a plain file, which keeps its name,
                        // fails in moveFile. The file already there is another one, so it is never
                        // the destination that a failure removes.
                        if(tdest.exists()) {
                            finaldest = null;
                            newDestName = SafUtils.resolveUniqueName(currentDirectory, newDestName, null);
                            tdest.close();
                            finaldest = new SafDocument(currentDirectory, newDestName, "rw");
                        }

                        // A missing source is reported ahead of a taken destination name. Both set
                        // errorOccurred, log the item and leave it unmoved.
                        if (!src.exists()) {
                            errorOccurred = true;
                            appendLog(TDLibDownloadMover.this, "\n" + currentFileName  + ": File does not exist");
                        } else if (finaldest.exists()) {
                            errorOccurred = true;
                            appendLog(TDLibDownloadMover.this, "\n" + currentFileName  + ": Another file exists, please rename");
                        } else {

                            df = DocumentFile.fromTreeUri(OkyApplication.appContext.getApplicationContext(), Uri.parse(currentDirectory));
                            SafDocument dsf = new SafDocument(df);

                            moveFile(src, sdf,  dsf);
                            isTmpDest = false;

                            // a plain file now points at its new place, so only a document is removed
                            if (src.isTree())
                                src.deleteSource();
                            // The item's name and tree are changed and persisted only after
                            // moveFile has succeeded, so the repository never points at a place
                            // the file has not reached.
                            item.location.updateName(newDestName, false);

                            item.location.treeUri = currentDirectory;
                            MoveItemRepository.getInstance(context).update(item);


                        }

                    } catch (Exception e) {
                            // The catch puts back the tree and name captured before the try, so
                            // the in-memory item still matches where the file actually is.
                            errorOccurred = true;
                            appendLog(TDLibDownloadMover.this, "\n" + currentFileName + ": " + e.getMessage());
                            ml.treeUri = oldPath;
                            ml.updateName(oldName, false);
                            if(isTmpDest && finaldest != null)finaldest.deleteSource();
                    }finally {
                        // Each close has its own try, so a failure closing src still closes
                        // finaldest and updates processedCount.
                        try { if (src != null) src.close(); } catch (Exception ignored) {}
                        try { if (finaldest != null) finaldest.close(); } catch (Exception ignored) {}
                        processedCount = i + 1;
                    }
                }

                // Set whether the loop ran to the end or broke on a stop request.
                stopRequested = true;
            }
        });
        workerThread.start();


    }


    /**
     * Tree documents are moved through DocumentsContract and get the name the provider reports.
     * Plain files are renamed into dsf's directory and keep their name; a name already taken
     * there, or a failed rename, throws and leaves src unchanged.
     */
    public static void moveFile(SafDocument src, SafDocument sdf, SafDocument dsf)
            throws FileNotFoundException {
        if(src.isTree()){
            // moveDocument takes the document, its current parent (sdf) and the new parent (dsf),
            // and returns the moved document's URI.
            Uri newUri = DocumentsContract.moveDocument(
                    OkyApplication.appContext.getContentResolver(),
                    src.documentFile.getUri(),
                    sdf.getUri(),
                    dsf.getUri()
            );

            SafDocument target = new SafDocument(newUri.toString(),"r");
            // The name is copied only when the target exists and the source no longer does, that
            // is, when the move really happened.
            if (target.exists() && !src.exists()) {
                src.nameHolder.value = target.getName();
            }
        }
        else{
            File newFile = new File(dsf.getDirPath(),src.getName()) ;
            if (newFile.exists())
                throw new FileNotFoundException("Another file exists, please rename");
            // File.renameTo returns false rather than throwing, for example across mount points;
            // that case becomes "Move failed". On success src is repointed so the caller's later
            // use of it refers to the new file.
            if (src.file.renameTo(newFile)) {
                src.file = newFile;
                src.filePath = newFile.getPath();
            } else {
                throw new FileNotFoundException("Move failed");
            }
        }


    }

    /**
     * Appends the text as is, with no separator; callers put "\n" in front of each entry.
     */
    public static void appendLog(TDLibDownloadMover instance, String msg) {
        instance.logText += msg;
    }


}
