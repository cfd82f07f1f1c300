/*
 * Builds a browser toolbar's overflow menu and wires it, with hints, indicators and history
 * autocomplete, into a Mozilla Android Components BrowserToolbar. Menu entries get their click
 * handling and visibility from ToolbarAction and ActionValueSupplier objects, each picked by an
 * integer code. showBlockDialog collects domains from the engine view's loaded resources and
 * disabled counts, sorts them against the current page's domain, and shows a multi-choice dialog
 * whose OK button passes the domains and checked flags to TabSelectionListener. Lifecycle and
 * back-press handling are delegated to a ToolbarFeature created at the end of construction.
 */
package com.soltevo.android.tbmozac.view

import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.browser.toolbar.NoOpMultiChoiceListener
import app.browser.toolbar.TabSelectionListener
import app.browser.toolbar.ToolbarAction
import app.browser3.ActionValueSupplier
import app.browser3.BrowserActivity
import app.browser3.BrowserCallback
import app.config.AppConfig
import app.dialog2.DialogHelper
import app.media.MediaResource
import app.util2.DownloadManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.soltevo.android.tbmozac.main.MozacBrowserFragment
import com.soltevo.android.tdmpro.R
import domain.DomainComparator
import history.ActivityHistoryStorage
import history.AppServices
import java.util.Arrays
import mozilla.components.browser.domains.autocomplete.ShippedDomainsProvider
import mozilla.components.browser.menu.BrowserMenuBuilder
import mozilla.components.browser.menu.BrowserMenuItem
import mozilla.components.browser.menu.item.BrowserMenuDivider
import mozilla.components.browser.menu.item.BrowserMenuImageSwitch
import mozilla.components.browser.menu.item.BrowserMenuImageText
import mozilla.components.browser.menu.item.BrowserMenuItemToolbar
import mozilla.components.browser.menu.item.SimpleBrowserMenuItem
import mozilla.components.browser.toolbar.BrowserToolbar
import mozilla.components.browser.toolbar.display.DisplayToolbar
import mozilla.components.feature.toolbar.ToolbarAutocompleteFeature
import mozilla.components.feature.toolbar.ToolbarFeature
import mozilla.components.support.base.feature.LifecycleAwareFeature
import mozilla.components.support.base.feature.UserInteractionHandler
import app.prefs.PreferenceReader
import search.ToolbarSearchProvider
import app.settings2.PreferenceStore

/**
 * The context passed in must be a BrowserActivity, because the constructor and showBlockDialog
 * cast it to one.
 */
open class MozacToolbar(
        @JvmField val browserFragment: MozacBrowserFragment,
        context: Context,
        val toolbar : BrowserToolbar)
    : LifecycleAwareFeature, UserInteractionHandler {
    /**
     * Kept as a field because showBlockDialog builds its dialog and reads strings with it after
     * construction.
     */
    @JvmField var context:Context
    var menuItems: ArrayList<BrowserMenuItem>? = null
    var toolbarMenu: BrowserMenuItemToolbar? = null
    /**
     * Holds the last dialog built by showBlockDialog, so a second call returns early while that
     * dialog is still showing.
     */
    var blockDialog: AlertDialog? = null

    /**
     * Assigned as the last step of init; onBackPressed, start and stop all delegate to it.
     */
    var toolbarFeature : ToolbarFeature
    init {
        this.context=context

        if (menuItems==null){
            ShippedDomainsProvider().initialize(context)
            // The second number in ToolbarAction(this, n) is the code that selects what the entry
            // does when tapped; codes are unique within this menu.
            val downloadItem = BrowserMenuImageText(
                    (context as BrowserActivity).getString(R.string.add_download),
                    R.drawable.ic_menu_add_file, -1,-1, ToolbarAction(this, 0))
            val downloadsItem = BrowserMenuImageText(
                    (context as BrowserActivity).getString(R.string.DOWNLOADS),
                    R.drawable.ic_menu_downloads2,-1,-1, ToolbarAction(this, 6))
            val getFileListItem = BrowserMenuImageText(
                    (context as BrowserActivity).getString(R.string.getFileLinks),
                    R.drawable.ic_menu_getall, -1,-1, ToolbarAction(this, 8)).apply { visible = ActionValueSupplier(6) }
            val setAsHome = BrowserMenuImageText(
                    (context as BrowserActivity).getString(R.string.SetPageAsHome),
                    R.drawable.ic_menu_home, -1,-1, ToolbarAction(this, 9))
            // Replaces the supplier set in the apply block above, so this entry's visibility comes
            // from ActionValueSupplier(7).
            getFileListItem.visible = ActionValueSupplier(7)
            val requestDesktop = BrowserMenuImageSwitch(R.drawable.ic_menu_desktop,
                    (context as BrowserActivity).getString(R.string.RequestDesktopSite),
                    ToolbarAction(this, 10),
                    BrowserCallback(this,2)
            ).apply { visible = ActionValueSupplier(8) }

            SimpleBrowserMenuItem(
                    "Add to Homescreen",
                    -1f,
                    -1,
                    ActionValueSupplier(9)
            ).apply { visible = ActionValueSupplier(1) }
            val shareItem = BrowserMenuImageText(
                    (context as BrowserActivity).getString(R.string.shareWebpage),
                    R.drawable.ic_menu_share, -1,-1, ToolbarAction(this, 1)).apply { visible = ActionValueSupplier(2) }
            val webSearch =BrowserMenuImageText(
                    (context as BrowserActivity).getString(R.string.SearchVerb),
                    R.drawable.ic_menu_search, -1,-1, ToolbarAction(this, 2)).apply { visible = ActionValueSupplier(3) }
            BrowserMenuImageText(
                    (context as BrowserActivity).getString(R.string.addBookmark),
                    R.drawable.ic_menu_bookmarks_add2, -1,-1, ToolbarAction(this, 3)).apply { visible = ActionValueSupplier(4) }

            val blockContentItem= BrowserMenuImageText(
                    (context as BrowserActivity).getString(R.string.BlockContent),
                    R.drawable.ic_menu_block2, -1,-1, ToolbarAction(this, 4)).apply { visible = ActionValueSupplier(5) }
            val helpItem = BrowserMenuImageText(
                    context.getString(R.string.help),
                    R.drawable.ic_menu_help, -1,-1, ToolbarAction(this, 5))
            val settingsItem = BrowserMenuImageText(
                    (context as BrowserActivity).getString(R.string.settings),
                    R.drawable.ic_menu_wrench, -1,-1, ToolbarAction(this, 7))
            // Builds the row of four icon buttons (forward, refresh, bookmark, stop) shown at the
            // top of the menu.
            if (toolbarMenu==null){
                val forwardButton = BrowserMenuItemToolbar.Button(
                        mozilla.components.ui.icons.R.drawable.mozac_ic_forward,
                        context.getResources().getString(R.string.forward),
                        R.color.photonWhite,
                          ActionValueSupplier(10),ActionValueSupplier(11)
                )
                val refreshButton = BrowserMenuItemToolbar.Button(
                        mozilla.components.ui.icons.R.drawable.mozac_ic_refresh,
                        context.getResources().getString(R.string.refresh),
                        R.color.photonWhite,
                        ActionValueSupplier(12),ActionValueSupplier(13)
                )
                val bookmarkButton = BrowserMenuItemToolbar.Button(
                        android.R.drawable.star_on,
                        context.getResources().getString(R.string.addBookmark),
                        R.color.photonWhite,
                          ActionValueSupplier(14),ToolbarAction(this, 11))
                val stopButton = BrowserMenuItemToolbar.Button(
                        mozilla.components.ui.icons.R.drawable.mozac_ic_stop,
                        context.getResources().getString(R.string.stop),
                        R.color.photonWhite,
                        ActionValueSupplier(15),ActionValueSupplier(16))
                // The order of this list is the left-to-right order of the buttons in the row.
                val list = ArrayList(listOf(
                        forwardButton,refreshButton,bookmarkButton,stopButton))
                toolbarMenu = BrowserMenuItemToolbar(list)
            }
            // The menu order is the button row, a divider and add-download, then the file-links
            // entry if enabled, then the remaining entries in the order listed.
            menuItems = arrayListOf<BrowserMenuItem>(
                toolbarMenu!!,
                BrowserMenuDivider(),
                downloadItem,
            ).apply {
                // The file-links entry is only added when AppConfig.hasDownloads is true.
                if (AppConfig.hasDownloads)
                    add(getFileListItem)
                addAll(arrayListOf(
                    downloadsItem,
                    BrowserMenuDivider(),
                    requestDesktop,
                    blockContentItem,
                    settingsItem,
                    shareItem,
                    webSearch,
                    setAsHome,
                    helpItem,
                ))
            }
        }
        val builder= BrowserMenuBuilder(menuItems!!)
        // Sets the indicators before the menu builder and hints are attached; the same method can
        // be called later to refresh them.
        updateIndicators()
        toolbar.display.displayIndicatorSeparator=true
        toolbar.display.menuBuilder = builder
        toolbar.display.hint="Search or URL"
        toolbar.edit.hint="Search or URL"
        val autocompleteDomainProvider = ToolbarAutocompleteFeature(toolbar, null)
        val appServices= AppServices.getInstance()
        // Creates the shared history storage on the AppServices singleton only if none exists yet,
        // so every later user gets the same instance.
        if (appServices.historyStorage==null)
            appServices.historyStorage=ActivityHistoryStorage(appServices.activity)
        autocompleteDomainProvider.addHistoryStorageProvider(appServices.historyStorage)
        // Connects the toolbar to the app store, the loadUrl use case and the search provider, so
        // URL and search input is handled by ToolbarFeature.
        toolbarFeature =
                ToolbarFeature(
                        toolbar,
                        appServices.store,
                        appServices.sessionUseCases.loadUrl,
                        ToolbarSearchProvider.getInstance()
                )
    }
    /**
     * Builds and shows the block dialog; returns without showing anything if a dialog is already
     * showing or the engine view has no disabled counts.
     */
    fun showBlockDialog() {
        if (blockDialog != null && blockDialog!!.isShowing)
            return
        var builder = MaterialAlertDialogBuilder(context)
        builder.setTitle((context as BrowserActivity).getString(R.string.BlockContentByDomain))
        // Maps each domain key to the number of its disabled resources; if it is null, no dialog
        // is built.
        val disabledCounts=browserFragment.engineView!!.okyWebResources!!.counts
        if (disabledCounts==null){
            return
        }
        val resources=browserFragment.engineView!!.okyWebResources!!.resources!!.values.toMutableList()
        val resourcesMap=HashMap<String,Int>()
        // Counts loaded resources per key returned by getDomain(0, name); names that make
        // getDomain throw are skipped, so a resource that cannot be parsed adds nothing.
        for (r in resources){
            try {
                val host=DownloadManager.getDomain(0,r.name)
                if (resourcesMap.containsKey(host))
                    resourcesMap.set(host,resourcesMap.get(host)!!+1)
                else
                    resourcesMap.set(host,1)
            }
            catch (e:Exception){
                // resources whose host cannot be parsed are skipped
            }
        }
        // Combines every counted key and every disabled key with its getDomain(1, …) result;
        // because it is a set, a domain found by several paths is listed once.
        val longHosts=HashSet<String>()
        for (key in resourcesMap.keys){
            try {
                val host=DownloadManager.getDomain(1, "https://"+key)
                if (key!=null)
                    longHosts.add(key)
                if (host!=null)
                    longHosts.add(host)
            }
            catch (e:Exception){
            }
        }
        // Keys that appear only in the disabled counts are added here, so blocked domains with no
        // loaded resources still get a row.
        for (key in disabledCounts!!.keys){
            try {
                val host=DownloadManager.getDomain(1, "https://"+key)
                if (key!=null)
                    longHosts.add(key)
                if (host!=null)
                    longHosts.add(host)
            }
            catch (e:Exception){
            }
        }
        var hosts=longHosts.toTypedArray()
        // Labels for the dialog rows, filled in the same order as the sorted hosts array.
        val sub=Array(hosts.size){""}
        val currentUrl=browserFragment.engineView!!.currentUrl
        var currentHost=""
        var currentSLD=""
        // If getDomain throws, currentSLD stays empty and currentHost keeps whatever was assigned
        // before the throw, so the sort still runs.
        try {
            currentHost = DownloadManager.getDomain(0, currentUrl)
            currentSLD = DownloadManager.getDomain(1, currentUrl)!!
        }
        catch (e:Exception){
            currentSLD=""
        }
        // Sorts in place with an order defined by DomainComparator from the current page's
        // domains; isCheckedArr and sub are built after this, so their indexes match the sorted
        // hosts.
        Arrays.sort(hosts, DomainComparator(currentSLD, currentHost))
        val isCheckedArr = BooleanArray(hosts.size)
        var count: Int
        for (i in hosts.indices) {
            // A row starts checked when its domain is a key in AppConfig.hiddenItems.
            if (AppConfig.hiddenItems.containsKey(hosts[i])) isCheckedArr[i] = true
            count = 0
            if (disabledCounts.containsKey(hosts[i]))
                count = disabledCounts[hosts[i]]!!
            // allCount is disabled plus loaded, e.g. 2 disabled and 5 loaded resources for a
            // domain give the suffix "2/7".
            var allCount = count
            if (resourcesMap.containsKey(hosts[i])){
                allCount += resourcesMap[hosts[i]]!!
            }
            var firstTabs:String
            try {
                // indent subdomains whose parent domain is also listed
                if (longHosts.contains(DownloadManager.getDomain(1, "https://" + hosts[i])) &&
                        !hosts[i].equals(DownloadManager.getDomain(1, "https://" + hosts[i]))) {
                    firstTabs = "\t"
                }

                else
                    firstTabs=""
            }
            catch (e:Exception){
                // A domain that makes getDomain throw is shown without an indent.
                firstTabs=""
            }
            // An indented row looks like "\tcdn.example.com 2/7"; a domain with no disabled count
            // shows 0 as the first number.
            sub[i] = ("$firstTabs${hosts[i]} $count/$allCount")
        }
        // AlertDialog writes the user's toggles into isCheckedArr itself, so the no-op listener is
        // enough and the array holds the final choices when OK is pressed.
        builder.setMultiChoiceItems(sub, isCheckedArr, NoOpMultiChoiceListener())
        // The listener gets the same hosts and isCheckedArr arrays the dialog uses, so index i of
        // each refers to the same domain.
        builder.setPositiveButton("OK", TabSelectionListener(this,hosts,isCheckedArr))
        blockDialog = builder.create()
        // The size is applied before show() is called.
        DialogHelper.applyDialogSize(browserFragment.activity, blockDialog!!)
        blockDialog!!.show()
    }

    /**
     * The security indicator is always shown; tracking protection is added when the
     * "blockManagerPref" preference is true, and it counts as true when the preference is unset.
     */
    fun updateIndicators(){
        val indicators = mutableListOf(
            DisplayToolbar.Indicators.SECURITY
        )
        val tpPref= (PreferenceStore.prefs as PreferenceReader).getBoolean(
                "blockManagerPref",true)
        if (tpPref)
            indicators.add(DisplayToolbar.Indicators.TRACKING_PROTECTION)
        toolbar.display.indicators = indicators
    }
    /**
     * Returns whatever ToolbarFeature reports, so this feature handles back only when the toolbar
     * feature does.
     */
    override fun onBackPressed() = toolbarFeature.onBackPressed()

    /**
     * Never handles the home press.
     */
    override fun onHomePressed() = false

    /**
     * Must be called by the owner so the ToolbarFeature starts handling input and state updates;
     * stop undoes it.
     */
    override fun start() {
        toolbarFeature.start()
    }

    override fun stop() {
        toolbarFeature.stop()
    }
}
