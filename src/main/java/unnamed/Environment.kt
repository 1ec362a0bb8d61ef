package unnamed

/** The kind of database behind a connector; windows connected to it are highlighted by it. */
enum class Environment { Normal, Production, Development, Test }
