package vpn.paradox.app.core

/**
 * The subscription API bases, each a URL prefix that the id is appended to. Empty until the
 * app's caller sets them.
 */
object Domains {
    @Volatile
    private var bases: List<String> = emptyList()

    fun bases(): List<String> = bases

    fun setBases(list: List<String>) {
        // A copy, so later changes to the caller's list don't show here.
        bases = list.toList()
    }
}
