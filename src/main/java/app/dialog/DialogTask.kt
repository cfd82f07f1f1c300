/*
 * Runs one of twelve UI jobs chosen by kind. Each branch casts the untyped fields context, data
 * and extra to the types it needs. Several branches build a dialog on an activity and wire
 * listener classes to its buttons or seek bars. Others refresh a list adapter, enable preferences,
 * set a network spinner or decide how a clicked download URL is handled. Kind 3 adds names to an
 * engine view's clickedUrls list, and kind 2 reads such a list and then clears it, so each kind 2
 * check sees only URLs collected since the previous one. The secondary constructor fixes kind to 1
 * and stores its two lists in swapped order.
 */
package app.dialog

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.text.InputType
import android.os.Bundle
import android.os.Handler
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.Preference
import app.browser.DialogCancelListener
import app.browser.DialogDismissClickListener
import app.browser.DomainBlockActivity
import app.browser.HistoryActivity
import app.browser.ViewClickListener
import app.browser3.BrowserOwner
import app.browser3.PopupBlockPrompt
import app.browser3.TrackingIndicatorUpdater
import app.browser3.UrlLoadTask
import app.browser4.JsBridge
import app.config.AppConfig
import app.dialog2.DialogHelper
import app.download.DownloadTask2
import app.download.DownloadUtils
import app.download.HttpConnections
import app.model.UrlEntry
import app.prefs.PreferenceReader
import app.util2.DownloadManager
import app.menu.BaseActivity
import app.network2.BindPolicy
import playback.Playback
import app.settings2.PreferenceStore
import app.privacy.PrivacyCancelListener
import app.privacy.PrivacyOkListener
import app.settings.Settings2
import app.thread.MainThread
import app.ui.DialogDismissListener
import app.ui.DownloadPromptActivity
import app.ui.NetworkSettingsFragment
import app.ui.SettingsActivity
import app.ui.SettingsUpdateRunnable
import app.ui2.ChecksumTask
import app.ui2.DialogClickHandler
import app.ui2.DismissOnClickListener
import app.ui2.SpeedSeekBarListener
import app.ui2.ThreadSeekBarListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.soltevo.android.tdmpro.R
import com.soltevo.android.tdmpro.main.TDMWebBrowserActivity
import parsing.UrlMatcher
import toast.ToastHelper
import java.util.ArrayList
import java.util.HashMap
import java.util.function.Consumer

/**
 * Runnable that performs one of several UI tasks.
 *
 * kind identifies the task:
 *   0  : Sort dialog
 *   1  : History list update
 *   2  : Clicked download URL handling (block or load)
 *   3  : Collecting clicked media resources
 *   4  : Threads / downloads / speed chooser dialog
 *   5  : Checksum progress dialog
 *   6  : Rename dialog
 *   7  : Network selection update
 *   8  : Message dialog
 *   9  : Enabling network preferences
 *   10 : Starting an activity for a URL (YouTube not allowed)
 *   other : Privacy policy dialog
 */
class DialogTask(
    @JvmField val context: Any?,
    @JvmField val data: Any?,
    @JvmField val extra: Any?,
    @JvmField val kind: Int
) : Runnable {

    /**
     * History list update  (kind 1)
     */
    constructor(
        c: HistoryActivity,
        results2: ArrayList<*>,
        results: ArrayList<*>
    ) : this(c, results, results2, 1)

    /**
     * Each branch casts context, data and extra to its own types, so passing objects of other
     * types throws ClassCastException. Android requires branches that create views or dialogs to
     * run on the main thread.
     */
    override fun run() {
        when (kind) {

            // ── Sort dialog ───────────────────────────────────────────
            0 -> {
                val act = context as UrlGrabberActivity
                @Suppress("UNCHECKED_CAST")
                val sortItems = data as Array<CharSequence>
                val thread = extra as ArrayList<*>
                val builder = MaterialAlertDialogBuilder(act)
                builder.setTitle(act.getResources().getString(R.string.sort))
                // The shared UrlGrabberActivity.selectedPosition is preselected, and the listener
                // receives the extra list together with code 0.
                builder.setSingleChoiceItems(sortItems, UrlGrabberActivity.selectedPosition,
                    DialogActionListener(act, thread, 0))
                val dialog = builder.create()
                // The dialog is sized against the host activity before it is shown.
                DialogHelper.applyDialogSize(act.hostActivity, dialog)
                dialog.show()
            }

            // ── History list update ───────────────────────────────────
            1 -> {
                val c = context as HistoryActivity
                // With the secondary constructor, extra holds its results2 argument and data holds
                // its results argument, so the local names here are swapped relative to the
                // constructor.
                val thread = extra as ArrayList<*>
                @Suppress("UNCHECKED_CAST")
                val results2 = data as ArrayList<HashMap<String, Any?>>
                // An empty extra list skips the append, but the adapter is still refreshed at the
                // end.
                if (thread.size > 0) {
                    if (c.entries === null)
                        c.entries = ArrayList()
                    // When results is null the method returns without notifying the adapter, even
                    // if entries was just created.
                    if (c.results === null)
                        return
                    c.entries.addAll(results2)
                    // The last entry supplies the next page key
                    val iterator = thread.iterator()
                    // The loop walks the whole list only to reach its last element, and it casts
                    // every element to UrlEntry, so any other element type throws. Example: with
                    // three entries, only the third sets nextPageKey.
                    while (iterator.hasNext()) {
                        val entry = iterator.next() as UrlEntry
                        if (!iterator.hasNext())
                            c.nextPageKey = entry.nextKey
                    }
                }
                c.adapter.notifyDataSetChanged()
            }

            // ── Clicked download URL handling ─────────────────────────
            2 -> {
                val jstest = context as BrowserOwner
                val urlString = data as String
                val dirString = extra as String
                val fragment = jstest.getFragment()
                // The URL is added as a resource before any blocking decision, so it is recorded
                // whichever action follows.
                fragment.engineView!!.okyWebResources!!.addResource(urlString, null, 0)
                val blockerEnabled = (PreferenceStore.prefs as PreferenceReader)
                    .getBoolean("blockManagerPref", true)
                val aggrEnabled = (PreferenceStore.prefs as PreferenceReader)
                    .getBoolean("blockManagerAggressivePref", false)
                var isClicked = false
                // A URL counts as clicked when matchUrl succeeds against any collected URL, trying
                // each string as the first argument in turn.
                for (s in fragment.engineView!!.clickedUrls) {
                    if (UrlMatcher.matchUrl(urlString, s, false) ||
                        UrlMatcher.matchUrl(s, urlString, false)) {
                        isClicked = true
                        break
                    }
                }
                var blockDomain: String? = DomainBlockActivity.findBlockedKey(urlString)
                var ruleDomain: String? = null
                // A rule key is searched for only when hiddenValues exists and hasRecent is set;
                // otherwise ruleDomain stays null.
                if (AppConfig.hiddenValues !== null && AppConfig.hasRecent) {
                    run {
                        var i = 0
                        // Up to seven candidate keys are tried, for indexes 0 to 6. The search
                        // stops at the first key found in hiddenValues, at a null candidate, or at
                        // any exception from getDomain.
                        while (i < 7) {
                            try {
                                val defaultKey = DownloadManager.getDomain(i, urlString) ?: break
                                if (AppConfig.hiddenValues!!.containsKey(defaultKey)) {
                                    ruleDomain = defaultKey
                                    break
                                }
                            } catch (e: Exception) {
                                break
                            }
                            i++
                        }
                    }
                }
                // A found rule key always leads to a plain load. Example: blocker on, blockDomain
                // found and no rule key gives 1. Blocker and aggressive mode on, URL not clicked
                // and no keys found gives 3. Blocker off gives 2 whatever the other values are.
                val action: Int = when {
                    blockerEnabled && blockDomain !== null && ruleDomain === null -> 1
                    blockerEnabled && aggrEnabled && !isClicked
                        && ruleDomain === null && blockDomain === null -> 3
                    else -> 2
                }
                when (action) {
                    // Action 2 loads the URL on the fragment's executor. Action 3 posts a popup
                    // prompt to the main thread. Action 1 records the block and posts a tracking
                    // indicator refresh.
                    2 -> fragment.browserExecutor.execute(UrlLoadTask(fragment, urlString, dirString))
                    3 -> MainThread.post2(PopupBlockPrompt(jstest, urlString))
                    1 -> {
                        fragment.engineView!!.recordBlockedDomain(blockDomain!!, urlString)
                        MainThread.post2(TrackingIndicatorUpdater(fragment))
                    }
                }
                // The list is cleared after every decision, whichever action was taken.
                fragment.engineView!!.clickedUrls.clear()
            }

            // ── Collecting clicked media resources (kind 3) ───────────
            3 -> {
                val jsBridge = context as JsBridge
                val urlString = data as String
                val str = extra as String
                // Any exception while resolving media resources is swallowed, and clickedUrls is
                // left unchanged for that call.
                try {
                    val mediaResources = jsBridge.engineView.parentActivity
                        .getMediaResources(urlString, str)
                    if (mediaResources !== null) {
                        val clickables = ArrayList<String>()
                        // Only each resource's name is collected; a null result adds nothing.
                        for (i in mediaResources.indices)
                            clickables.add(mediaResources[i].name)
                        jsBridge.engineView.clickedUrls.addAll(clickables)
                    }
                } catch (e: Exception) { /* ignore */ }
            }

            // ── Threads / downloads / speed chooser dialog (kind 4) ───
            4 -> {
                val builder = MaterialAlertDialogBuilder(context as BaseActivity)
                val dialogView = (context as BaseActivity)
                    .getLayoutInflater().inflate(R.layout.threads_chooser_dialog, null as ViewGroup?)
                builder.setView(dialogView)
                val dialog = builder.create()
                // The dialog is created before this check but shown only when the activity is not
                // finishing; on a finishing activity the method returns early.
                if ((context as BaseActivity).isFinishing())
                    return
                // Button id -1 is DialogInterface.BUTTON_POSITIVE.
                dialog.setButton(-1, "Ok", DismissOnClickListener(0))
                dialog.show()
                // Views are looked up only after show(), because AlertDialog installs its content
                // view when first shown; an earlier lookup would return null and the !! would
                // throw.
                dialog.findViewById<TextView>(R.id.downloads_title)!!
                    .setText((context as BaseActivity).getString(R.string.numDownPrefTitle))
                dialog.findViewById<TextView>(R.id.threads_title)!!
                    .setText((context as BaseActivity).getString(R.string.numChunkPrefTitle))
                val threadsValue = dialog.findViewById<TextView>(R.id.threads_seekbar_value)!!
                threadsValue.setText("" + (data as Playback).getIndex())
                val downloadsValue = dialog.findViewById<TextView>(R.id.downloads_seekbar_value)!!
                downloadsValue.setText("" + Settings2.getNumConcurrDownloads())
                val threadsSeekBar = dialog.findViewById<SeekBar>(R.id.threads_seekbar)!!
                // Seek bar progress is zero-based while the displayed value is one-based: an index
                // of 4 gives progress 3.
                threadsSeekBar.setProgress((data as Playback).getIndex() - 1)
                val parallelismStyle = AppConfig.featureFlag
                // setMax runs after setProgress, so a progress above the new maximum of 8 is
                // clamped to 8.
                threadsSeekBar.setMax(8)
                val downloadsSeekBar = dialog.findViewById<SeekBar>(R.id.downloads_seekbar)!!
                downloadsSeekBar.setProgress(Settings2.getNumConcurrDownloads() - 1)
                // Progress is the download count minus one, so this maximum of 3 covers counts 1
                // to 4, and a larger stored count is clamped the same way.
                downloadsSeekBar.setMax(3)
                val maxSpeedSeekBar = dialog.findViewById<SeekBar>(R.id.maxspeed_seekbar)!!
                // The position is scaled to a percentage and truncated by toInt(). Example: a
                // position of 2621440 gives 0.5 * 100 = 50. Results above 100 are clamped once the
                // maximum is set.
                maxSpeedSeekBar.setProgress(
                    (((data as Playback).getPosition() * 1.0 / 5242880.0) * 100.0).toInt())
                maxSpeedSeekBar.setMax(100)
                val maxSpeedValue = dialog.findViewById<TextView>(R.id.maxspeed_value)!!
                maxSpeedValue.setText(
                    DownloadUtils.formatSpeed(true, (data as Playback).getPosition()))
                // One listener serves both the thread and the download bars, so it receives both
                // bars and both value labels, with extra passed as the optional consumer.
                val threadSeekBarListener = ThreadSeekBarListener(
                    threadsSeekBar, data as Playback, context as BaseActivity,
                    threadsValue, downloadsSeekBar, downloadsValue,
                    extra as Consumer<*>?
                )
                threadsSeekBar.setOnSeekBarChangeListener(threadSeekBarListener)
                downloadsSeekBar.setOnSeekBarChangeListener(threadSeekBarListener)
                maxSpeedSeekBar.setOnSeekBarChangeListener(
                    SpeedSeekBarListener(context as BaseActivity, maxSpeedValue, data as Playback))
            }

            // ── Checksum progress dialog (kind 5) ─────────────────────
            5 -> {
                val threadActivity = context as Activity
                val downFile2 = data as DownloadTask2
                val checksumButton = extra as Handler
                // An indeterminate progress dialog is shown and handed to the checksum task along
                // with the handler.
                val dialog = ProgressDialog.show(threadActivity, "Please Wait", "Calculating Checksum", true)
                // The task is started with an empty argument array.
                ChecksumTask(downFile2, dialog, threadActivity, checksumButton)
                    .execute(*arrayOf<Void>())
            }

            // ── Rename dialog (kind 6) ────────────────────────────────
            6 -> {
                val act = context as BaseActivity
                val downFile = data as DownloadTask2
                val thread = extra as Consumer<*>
                val dialog = MaterialAlertDialogBuilder(act).create()
                dialog.setIcon(R.drawable.ic_menu_edit)
                val editText = EditText(act)
                // Plain text input with keyboard suggestions turned off.
                editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                val rl = RelativeLayout(act)
                rl.setId(1005)
                val textView = TextView(act)
                textView.setText(act.getString(R.string.auto_rename))
                val checkBox = CheckBox(act)
                TextView(act).setText(act.getString(R.string.applyActionToAllFiles))
                CheckBox(act)
                val textView2 = LinearLayout(act)
                // -1 is MATCH_PARENT for both width and height.
                val layoutParams2 = LinearLayout.LayoutParams(-1, -1)
                textView2.setPadding(48, 48, 48, 48)
                textView2.addView(editText, layoutParams2)
                dialog.setView(textView2)
                dialog.setTitle(act.getString(R.string.renameFile))
                // The field is prefilled with the file's current name from its request.
                editText.setText(downFile.request.fileName)
                editText.setEnabled(true)
                editText.setVisibility(0)
                editText.setSingleLine()
                // The positive button hands the edit field and the consumer to DialogClickHandler.
                dialog.setButton(-1, act.getString(R.string.ok),
                    DialogClickHandler(act, editText, thread))
                // The neutral button (-3) and a cancel each go to a dismiss listener with its own
                // code, 3 and 2.
                dialog.setButton(-3, act.getString(R.string.cancel),
                    DialogDismissClickListener(dialog, 3))
                dialog.setOnCancelListener(DialogCancelListener(dialog, 2))
                // Touches outside do not cancel, so the dialog closes only through its buttons or
                // a back-key cancel.
                dialog.setCanceledOnTouchOutside(false)
                if (!act.isFinishing())
                    dialog.show()
            }

            // ── Network selection update (kind 7) ─────────────────────
            7 -> {
                val downloadPromptActivity = context as DownloadPromptActivity
                val bindPolicy = data as BindPolicy
                val address = extra as String?
                downloadPromptActivity.networkSpinner.setSelection(bindPolicy.ordinal)
                downloadPromptActivity.networkText.setText(address as CharSequence?)
                val typee = 7
                // The settings update is posted to the main thread with type code 7 rather than
                // run inline.
                MainThread.post2(
                    SettingsUpdateRunnable(downloadPromptActivity, typee))
            }

            // ── Message dialog (kind 8) ───────────────────────────────
            8 -> {
                val act = context as SettingsActivity
                val title = data as String
                val message = extra as String
                val builder = MaterialAlertDialogBuilder(act)
                val dialog = builder.create()
                dialog.setTitle(title)
                val container = RelativeLayout(act)
                container.setId(1005)
                val inner = LinearLayout(act)
                // Orientation 1 is LinearLayout.VERTICAL.
                inner.setOrientation(1)
                val description = TextView(act)
                // Full width and wrap-content height. The same params object is reused for both
                // the scroll view's child and the scroll view itself.
                val descParams = RelativeLayout.LayoutParams(-1, -2)
                val sv = ScrollView(act)
                description.setText(message)
                description.setPadding(10, 10, 10, 10)
                sv.setPadding(20, 20, 20, 20)
                inner.addView(description)
                sv.addView(inner, descParams)
                container.addView(sv, descParams)
                dialog.setView(container)
                // The positive button only dismisses the dialog.
                dialog.setButton(-1, act.getString(R.string.ok), DialogDismissListener(dialog))
                DialogHelper.applyDialogSize(act, dialog)
                // Not cancelable, so only the OK button closes it.
                dialog.setCancelable(false)
                if (!act.isFinishing())
                    dialog.show()
            }

            // ── Enabling network preferences (kind 9) ─────────────────
            9 -> {
                val network = context as BindPolicy
                val obj = data as Preference?
                val obj2 = extra as Preference?
                val userDefChecksummer = NetworkSettingsFragment.placeholder
                // Both preferences are enabled only for AllMultiple and UserDefined and disabled
                // for every other policy; a null preference is skipped.
                if (network === BindPolicy.AllMultiple ||
                    network === BindPolicy.UserDefined) {
                    if (obj !== null) obj.setEnabled(true)
                    if (obj2 !== null) obj2.setEnabled(true)
                } else {
                    if (obj !== null) obj.setEnabled(false)
                    if (obj2 !== null) obj2.setEnabled(false)
                }
            }

            // ── Starting an activity for a URL (kind 10) ──────────────
            10 -> {
                val str2 = context as String
                val activity = data as Activity
                val str3 = extra as Intent
                // URLs matched by isYoutubeUrl only get a centred toast, and no activity is
                // started.
                if (HttpConnections.isYoutubeUrl(str2)) {
                    ToastHelper.showCenterShort(activity,
                        activity.getString(R.string.DownloadingYouTubeNotAllowed))
                } else {
                    try {
                        val bundle = Bundle()
                        bundle.putString("url", "")
                        // Extras are attached to the given intent before it is launched.
                        str3.putExtras(bundle)
                        // Request code 1003 identifies the result in the activity's
                        // onActivityResult. Any failure to start, such as no activity matching the
                        // intent, is silently ignored.
                        activity.startActivityForResult(str3, 1003)
                    } catch (e: Exception) {
                        // ignore
                    }
                }
            }

            // ── Privacy policy dialog ─────────────────────────────────
            else -> {
                val activity = context as Activity
                val value = data as String
                val handler = extra as Handler?
                if (kotlinx.coroutines.e0_2.v) {
                    // Nothing is shown unless the flag tested above is true.
                    val dialog = MaterialAlertDialogBuilder(activity).create()
                    dialog.setTitle(activity.getString(R.string.privacyPolicy))
                    val container = RelativeLayout(activity)
                    // Ids are assigned so that the RelativeLayout rules below can refer to these
                    // views.
                    container.setId(1005)
                    val inner = LinearLayout(activity)
                    inner.setOrientation(1)
                    val policyText = TextView(activity)
                    val scrollParams = RelativeLayout.LayoutParams(-1, -2)
                    val sv = ScrollView(activity)
                    policyText.setText(kotlinx.coroutines.e0_2.n)
                    policyText.setPadding(10, 10, 10, 10)
                    sv.setId(1056)
                    sv.setPadding(20, 20, 20, 20)
                    // Scrollbars stay visible instead of fading, so the text visibly scrolls.
                    sv.setScrollbarFadingEnabled(false)
                    val button = Button(activity)
                    button.setId(1015)
                    val buttonParams = RelativeLayout.LayoutParams(-2, -2)
                    // Rule 12 is ALIGN_PARENT_BOTTOM and rule 14 is CENTER_HORIZONTAL, which pins
                    // the button to the bottom centre of the container.
                    buttonParams.addRule(12, container.getId())
                    buttonParams.addRule(14)
                    // Rule 2 is ABOVE, which keeps the scroll view over the button so long policy
                    // text cannot cover it.
                    scrollParams.addRule(2, button.getId())
                    button.setText("Google " + activity.getString(R.string.privacyPolicy))
                    // The button's click listener receives the activity and code 6.
                    button.setOnClickListener(ViewClickListener(activity, 6))
                    inner.addView(policyText)
                    sv.addView(inner)
                    container.addView(sv, scrollParams)
                    container.addView(button, buttonParams)
                    container.setPadding(10, 0, 10, 0)
                    dialog.setView(container)
                    // OK passes value and the optional handler to its listener; cancel passes only
                    // value.
                    dialog.setButton(-1, activity.getString(R.string.ok),
                        PrivacyOkListener(activity, value, handler))
                    dialog.setButton(-2, activity.getString(R.string.cancel),
                        PrivacyCancelListener(activity, value))
                    // Not cancelable, so the user must choose OK or cancel.
                    dialog.setCancelable(false)
                    DialogHelper.applyDialogSize(activity, dialog)
                    // The dialog is shown only while the activity is not finishing.
                    if (!activity.isFinishing())
                        dialog.show()
                }
            }
        }
    }
}
