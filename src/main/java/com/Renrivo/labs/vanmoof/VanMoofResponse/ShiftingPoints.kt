package com.renrivo.labs.vanmoof.VanMoofResponse

/** The e-shifter's shifting points: speeds (km/h) at which it shifts from gear 1 to 2, 2 to 3 and 3 to 4. */
data class ShiftingPoints(
    var shiftingPoint1: Float? = null,
    var shiftingPoint2: Float? = null,
    var shiftingPoint3: Float? = null
)
