package app.util

object HostListParser {
    /** The entries of a stored domain value: split on commas and white space, empty ones dropped. */
    @JvmStatic
    fun parse(domain: String): List<String> = domain.split(Regex("[,\\s]+")).filter { it.isNotEmpty() }
}
