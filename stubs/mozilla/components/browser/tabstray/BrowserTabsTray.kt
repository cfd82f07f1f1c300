// Stands in for Mozilla Android Components 47.0.0 (browser-tabstray): the tabs tray as a plain ListView.
package mozilla.components.browser.tabstray

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import mozilla.components.concept.tabstray.TabsTray

/** One row a tab: thumbnail, title and URL, and a close button; the selected tab is highlighted. */
class BrowserTabsTray @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ListView(context, attrs, defStyleAttr), TabsTray {
    private var tabs = TabsTray.Tabs(emptyList(), -1)
    private val observers = mutableListOf<TabsTray.Observer>()
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    init {
        adapter = object : BaseAdapter() {
            override fun getCount() = tabs.list.size
            override fun getItem(position: Int) = tabs.list[position]
            override fun getItemId(position: Int) = position.toLong()
            // Because convertView is ignored, every row is rebuilt from scratch. The library's
            // tray is a RecyclerView that reuses its view holders.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View = row(position)
        }
    }

    private fun row(position: Int): View {
        val tab = tabs.list[position]
        val row = LinearLayout(context)
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(dp(8), dp(8), dp(8), dp(8))
        row.setBackgroundColor(if (position == tabs.selectedIndex) Color.rgb(0xD0, 0xE4, 0xFF) else Color.WHITE)
        val thumbnail = ImageView(context)
        thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
        thumbnail.setBackgroundColor(if (tab.private) Color.rgb(0x6A, 0x1B, 0x9A) else Color.LTGRAY)
        tab.thumbnail?.let { thumbnail.setImageBitmap(it) }
        row.addView(thumbnail, LinearLayout.LayoutParams(dp(64), dp(48)))
        val texts = LinearLayout(context)
        texts.orientation = LinearLayout.VERTICAL
        texts.setPadding(dp(8), 0, dp(8), 0)
        texts.addView(line(tab.title.ifEmpty { tab.url }, 15f, Color.BLACK, true))
        texts.addView(line(tab.url, 12f, Color.DKGRAY, false))
        row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val close = line("\u2715", 20f, Color.DKGRAY, false)
        close.setPadding(dp(12), dp(4), dp(12), dp(4))
        close.contentDescription = "Close tab"
        close.setOnClickListener { observers.forEach { it.onTabClosed(tab) } }
        row.addView(close)
        row.setOnClickListener { observers.forEach { it.onTabSelected(tab) } }
        return row
    }

    private fun line(text: String, size: Float, color: Int, bold: Boolean) = TextView(context).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    override fun updateTabs(tabs: TabsTray.Tabs) {
        this.tabs = tabs
        (adapter as BaseAdapter).notifyDataSetChanged()
    }

    override fun register(observer: TabsTray.Observer) {
        observers.add(observer)
    }
}
