package com.wisecoders.dbschema.tips.tips

import unnamed.TourType

/** The tips and tricks, shown one after another in a dialog. */
class DbsTips : QuickTour(TourType.Tips, false)
