package classlib

class IHelpDeskRating {
    var code: String = ""
    var name: String = ""

    companion object
    {
        // The ratings are fixed, so no call is made; a new list is built on every call.
        fun getList(): ArrayList<IHelpDeskRating> {
            val list = ArrayList<IHelpDeskRating>()
            for ((code, name) in listOf("G" to "Good", "N" to "Neutral", "B" to "Bad"))
                list.add(IHelpDeskRating().apply { this.code = code; this.name = name })
            return list
        }
    }
}
