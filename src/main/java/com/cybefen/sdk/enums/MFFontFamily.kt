package com.cybefen.sdk.enums

/** The names are used as they are as CSS font families. */
enum class MFFontFamily {
    Arial, Courier, Georgia, Tahoma, Verdana
}
