package unnamed

/** A free part of a connector's URL template, written in the template as `<placeholder>`. */
enum class UrlParam(val placeholder: String) {
    /** Extra driver parameters appended to the URL, as `?ssl=true`. */
    Params("<param>");

    companion object {
        val all: List<UrlParam> get() = entries
    }
}
