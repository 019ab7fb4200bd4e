package com.cybefen.sdk.enums

/** The names are used as they are as CSS font weights. */
enum class MFFontWeight {
    Normal, Bold, Bolder, Lighter
}
