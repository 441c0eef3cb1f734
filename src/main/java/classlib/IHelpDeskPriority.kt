package classlib

class IHelpDeskPriority {
    var code: String = ""
    var name: String = ""

    companion object
    {
        // The priorities are fixed, so no call is made; a new list is built on every call.
        fun getList(): ArrayList<IHelpDeskPriority> {
            val list = ArrayList<IHelpDeskPriority>()
            for ((code, name) in listOf("H" to "High", "M" to "Medium", "L" to "Low"))
                list.add(IHelpDeskPriority().apply { this.code = code; this.name = name })
            return list
        }
    }
}
