package com.welderel.radio

/**
 * The site stand-in (stubs/RadioSite.java) seen from Kotlin. RadioSite lives in the default
 * package, which Kotlin code in a named package cannot name, so it is reached by reflection.
 */
internal class StandInSite private constructor(private val site: Any) {
    val origin: String get() = call("origin") as String

    fun stop() { call("stop") }

    fun setVersion(code: Int, name: String) {
        site.javaClass.getMethod("setVersion", Int::class.javaPrimitiveType, String::class.java).invoke(site, code, name)
    }

    @Suppress("UNCHECKED_CAST")
    fun requests(): List<String> = call("requests") as List<String>

    @Suppress("UNCHECKED_CAST")
    fun contacts(): List<Map<String, Any?>> = call("contacts") as List<Map<String, Any?>>

    @Suppress("UNCHECKED_CAST")
    fun messages(): List<Map<String, Any?>> = call("messages") as List<Map<String, Any?>>

    @Suppress("UNCHECKED_CAST")
    fun reports(): List<Map<String, Any?>> = call("reports") as List<Map<String, Any?>>

    fun setTitle(stationId: Int, title: String?) {
        site.javaClass.getMethod("setTitle", Int::class.javaPrimitiveType, String::class.java).invoke(site, stationId, title)
    }

    private fun call(name: String): Any? = site.javaClass.getMethod(name).invoke(site)

    companion object {
        /** Starts a stand-in on a free port. */
        fun start(): StandInSite =
            StandInSite(Class.forName("stubs.RadioSite").getMethod("start", Int::class.javaPrimitiveType).invoke(null, 0)!!)
    }
}
