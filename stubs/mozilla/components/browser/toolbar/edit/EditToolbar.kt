// Stands in for Mozilla Android Components 47.0.0 (browser-toolbar): the edit part, a URL field with inline autocomplete.
package mozilla.components.browser.toolbar.edit

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import mozilla.components.browser.toolbar.BrowserToolbar
import mozilla.components.concept.toolbar.AutocompleteDelegate
import mozilla.components.concept.toolbar.AutocompleteResult

/** A URL field and a clear button. Typed text is completed inline from the autocomplete listener. */
class EditToolbar internal constructor(private val context: Context, private val toolbar: BrowserToolbar) {
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), context.resources.displayMetrics).toInt()

    val rootView: View = LinearLayout(context)
    internal val urlView = EditText(context)
    private var completing = false
    private var typedLength = 0

    init {
        val row = rootView as LinearLayout
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(dp(8), dp(4), dp(4), dp(4))
        urlView.setSingleLine(true)
        urlView.setTextColor(Color.WHITE)
        urlView.setHintTextColor(Color.LTGRAY)
        urlView.setSelectAllOnFocus(true)
        urlView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        urlView.imeOptions = EditorInfo.IME_ACTION_GO
        urlView.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                toolbar.onUrlCommitted(urlView.text.toString())
                true
            } else false
        }
        urlView.addTextChangedListener(object : TextWatcher {
            private var deleting = false
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                deleting = after < count
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) {
                if (completing) return
                val typed = s.toString()
                typedLength = typed.length
                toolbar.editListener?.onTextChanged(typed)
                if (!deleting && typed.isNotEmpty() && urlView.hasFocus()) toolbar.autocompleteFilter?.invoke(typed, delegate)
            }
        })
        row.addView(urlView, LinearLayout.LayoutParams(0, dp(48), 1f))
        val clear = TextView(context)
        clear.text = "\u2715"
        clear.textSize = 18f
        clear.setTextColor(Color.WHITE)
        clear.gravity = Gravity.CENTER
        clear.contentDescription = "Clear"
        clear.setOnClickListener { urlView.setText("") }
        row.addView(clear, LinearLayout.LayoutParams(dp(40), ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private val delegate = object : AutocompleteDelegate {
        override fun applyAutocompleteResult(result: AutocompleteResult) {
            urlView.post {
                val current = urlView.text.toString()
                if (current != result.input || !result.text.startsWith(current, ignoreCase = true) || result.text.length <= current.length) return@post
                completing = true
                urlView.setText(current + result.text.substring(current.length))
                urlView.setSelection(current.length, result.text.length)
                completing = false
            }
        }

        // This stub ignores a missing result. In the library, a missing result removes any
        // completion still shown in the field.
        override fun noAutocompleteResult(input: String) = Unit
    }

    var hint: String
        get() = urlView.hint?.toString() ?: ""
        set(value) {
            urlView.hint = value
        }

    internal fun setText(text: String) {
        completing = true
        urlView.setText(text)
        completing = false
    }

    internal fun focus() {
        urlView.requestFocus()
        urlView.selectAll()
    }
}
