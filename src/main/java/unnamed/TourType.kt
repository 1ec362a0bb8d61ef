package unnamed

/** The kinds of tour; each names the prefix of its steps' texts (`<prefix><i>.text`). */
enum class TourType(val keyPrefix: String) {
    QuickTour("quickTour"),
    Tips("tip"),
}
