// Stands in for Mozilla Android Components 47.0.0 (browser-awesomebar): the suggestion list as a plain ListView.
package mozilla.components.browser.awesomebar

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import mozilla.components.browser.awesomebar.layout.DefaultSuggestionViewHolderKt
import mozilla.components.browser.awesomebar.layout.SuggestionLayout
import mozilla.components.concept.awesomebar.AwesomeBar
import java.util.concurrent.Executors

/**
 * Asks every provider on a worker thread for each new text and lists the results by score
 * (at most PROVIDER_MAX_SUGGESTIONS per provider). A tap runs the suggestion and the stop listener.
 * Rows are built by [layout] when one is set, or as title and description lines.
 */
class BrowserAwesomeBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AwesomeBar(context, attrs, defStyleAttr) {
    private val providers = mutableListOf<AwesomeBar.SuggestionProvider>()
    private var suggestions = emptyList<AwesomeBar.Suggestion>()
    private var stopListener: (() -> Unit)? = null
    private val worker = Executors.newSingleThreadExecutor()
    @Volatile
    private var query = ""
    var layout: SuggestionLayout? = null

    init {
        setBackgroundColor(Color.WHITE)
        adapter = object : BaseAdapter() {
            override fun getCount() = suggestions.size
            override fun getItem(position: Int) = suggestions[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = row(suggestions[position], parent)
        }
    }

    private fun row(suggestion: AwesomeBar.Suggestion, parent: ViewGroup): View {
        val select = {
            suggestion.onSuggestionClicked?.invoke()
            stopListener?.invoke()
            Unit
        }
        layout?.let { custom ->
            val res = custom.getLayoutResource(suggestion)
            val view = LayoutInflater.from(context).inflate(res, parent, false)
            custom.createViewHolder(this, view, res).bind(suggestion, select)
            return view
        }
        val dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics).toInt()
        val row = LinearLayout(context)
        row.orientation = LinearLayout.VERTICAL
        row.setPadding(16 * dp, 8 * dp, 16 * dp, 8 * dp)
        listOfNotNull(suggestion.title, suggestion.description).forEachIndexed { i, text ->
            row.addView(TextView(context).apply {
                this.text = text.take(DefaultSuggestionViewHolderKt.getMAX_TEXT_LENGTH())
                textSize = if (i == 0) 15f else 12f
                setTextColor(if (i == 0) Color.BLACK else Color.rgb(0x20, 0x60, 0xC0))
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })
        }
        row.setOnClickListener { select() }
        return row
    }

    override fun addProviders(vararg providers: AwesomeBar.SuggestionProvider) {
        this.providers.addAll(providers)
    }

    override fun onInputChanged(text: String) {
        query = text
        val current = providers.toList()
        worker.execute {
            if (query != text) return@execute
            val found = current.flatMap { p -> runCatching { p.onInputChanged(text) }.getOrDefault(emptyList()).take(BrowserAwesomeBarKt.PROVIDER_MAX_SUGGESTIONS) }
                .sortedByDescending { it.score }
            post {
                if (query == text) {
                    suggestions = found
                    (adapter as BaseAdapter).notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Here cancelling only clears the list; the library's bar also passes onInputCancelled on to
     * each of its providers, which this stub never does.
     */
    override fun onInputCancelled() {
        query = ""
        suggestions = emptyList()
        (adapter as BaseAdapter).notifyDataSetChanged()
    }

    override fun setOnStopListener(listener: () -> Unit) {
        stopListener = listener
    }
}
