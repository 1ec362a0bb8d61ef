package com.wisecoders.dbschema.tips.tips

import unnamed.ActionRegistry
import unnamed.TourType

/**
 * A tour: its steps are the texts `<prefix><i>.text` of its properties, and for a tour shown as bubbles
 * over the window ([overlay]) `<prefix><i>.nodeId`, the selector of the node each step points at.
 */
open class QuickTour(val type: TourType, val overlay: Boolean) {
    private val texts = ActionRegistry(this::class, this)

    fun text(key: String): String? = texts.textOrNull(key)
}
