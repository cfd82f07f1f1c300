// Stands in for Mozilla Android Components 47.0.0 (concept-storage): the browsing-history storage contract and its records.
package mozilla.components.concept.storage

/**
 * In this stub the entries are bare enum constants. In the library, each visit type also carries a
 * numeric type value.
 */
enum class VisitType { NOT_A_VISIT, LINK, TYPED, BOOKMARK, EMBED, REDIRECT_PERMANENT, REDIRECT_TEMPORARY, DOWNLOAD, FRAMED_LINK, RELOAD }

data class PageVisit(val visitType: VisitType)
data class PageObservation(val title: String? = null)
data class VisitInfo(val url: String, val title: String?, val visitTime: Long, val visitType: VisitType)
data class TopFrecentSiteInfo(val url: String, val title: String?)
data class SearchResult(val id: String, val url: String, val score: Int, val title: String? = null)
data class HistoryAutocompleteResult(val input: String, val text: String, val url: String, val source: String, val totalItems: Int)

interface HistoryStorage {
    suspend fun warmUp()
    suspend fun runMaintenance()
    fun cleanup()
    suspend fun recordVisit(uri: String, visit: PageVisit)
    suspend fun recordObservation(uri: String, observation: PageObservation)
    suspend fun getVisited(uris: List<String>): List<Boolean>
    suspend fun getVisited(): List<String>
    suspend fun getDetailedVisits(start: Long, end: Long, excludeTypes: List<@JvmWildcard VisitType>): List<VisitInfo>
    suspend fun getVisitsPaginated(offset: Long, count: Long, excludeTypes: List<@JvmWildcard VisitType>): List<VisitInfo>
    suspend fun getTopFrecentSites(numItems: Int): List<TopFrecentSiteInfo>
    fun getSuggestions(query: String, limit: Int): List<SearchResult>
    fun getAutocompleteSuggestion(query: String): HistoryAutocompleteResult?
    suspend fun deleteEverything()
    suspend fun deleteVisitsSince(since: Long)
    suspend fun deleteVisitsBetween(startTime: Long, endTime: Long)
    suspend fun deleteVisitsFor(url: String)
    suspend fun deleteVisit(url: String, timestamp: Long)
    suspend fun prune()
}
