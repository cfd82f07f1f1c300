// Stands in for Mozilla Android Components 47.0.0 (browser-domains): domain autocomplete from the app's bundled lists.
package mozilla.components.browser.domains.autocomplete

import android.content.Context

data class DomainAutocompleteResult(val input: String, val text: String, val url: String, val source: String, val totalItems: Int)

/** Reads the domain lists the app ships under assets/domains/ (one domain a line); none when there are none. */
class ShippedDomainsProvider {
    private var domains: List<String> = emptyList()

    fun initialize(context: Context) {
        domains = try {
            val assets = context.assets
            (assets.list("domains") ?: emptyArray()).flatMap { name ->
                assets.open("domains/$name").bufferedReader().useLines { lines -> lines.map { it.trim() }.filter { it.isNotEmpty() }.toList() }
            }.distinct()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun getAutocompleteSuggestion(query: String): DomainAutocompleteResult? {
        val text = query.removePrefix("http://").removePrefix("https://").removePrefix("www.")
        if (text.isEmpty()) return null
        val domain = domains.firstOrNull { it.startsWith(text, ignoreCase = true) } ?: return null
        return DomainAutocompleteResult(query, query + domain.substring(text.length), "http://$domain", "shipped", domains.size)
    }
}
