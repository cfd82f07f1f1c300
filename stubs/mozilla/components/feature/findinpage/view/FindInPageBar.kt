// Stands in for Mozilla Android Components 47.0.0 (feature-findinpage): the find bar view.
package mozilla.components.feature.findinpage.view

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

interface FindInPageView {
    interface Listener {
        fun onPreviousResult()
        fun onNextResult()
        fun onClose()
        fun onFindAll(query: String)
        fun onClearMatches()
    }

    var listener: Listener?
    fun displayResult(activeMatchOrdinal: Int, numberOfMatches: Int)
    fun clear()
    fun focus()
    fun asView(): View
}

/** A search field, the "n/m" match count and previous, next and close buttons. */
class FindInPageBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr), FindInPageView {
    override var listener: FindInPageView.Listener? = null
    private val query = EditText(context)
    private val result = TextView(context)
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * Colors, padding and the hint are fixed in code here. attrs and defStyleAttr only reach
     * LinearLayout. The library's FindInPageBar reads its own styleable attributes for the query,
     * result count and button colors.
     */
    init {
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.WHITE)
        setPadding(dp(8), 0, dp(4), 0)
        query.setSingleLine(true)
        query.hint = "Find in page"
        query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    result.text = ""
                    listener?.onClearMatches()
                } else listener?.onFindAll(s.toString())
            }
        })
        addView(query, LayoutParams(0, dp(48), 1f))
        result.setTextColor(Color.DKGRAY)
        result.setPadding(dp(8), 0, dp(8), 0)
        addView(result)
        addView(button("\u25B2", "Previous result") { listener?.onPreviousResult() })
        addView(button("\u25BC", "Next result") { listener?.onNextResult() })
        addView(button("\u2715", "Close") { listener?.onClose() })
    }

    private fun button(label: String, description: String, onClick: () -> Unit) = TextView(context).apply {
        text = label
        textSize = 18f
        setTextColor(Color.DKGRAY)
        gravity = Gravity.CENTER
        contentDescription = description
        minWidth = dp(40)
        minHeight = dp(48)
        setOnClickListener { onClick() }
    }

    override fun displayResult(activeMatchOrdinal: Int, numberOfMatches: Int) {
        result.text = if (numberOfMatches > 0) "${activeMatchOrdinal + 1}/$numberOfMatches" else "0/0"
    }

    override fun clear() {
        query.setText("")
        result.text = ""
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
    }

    override fun focus() {
        query.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(query, 0)
    }

    override fun asView(): View = this
}
