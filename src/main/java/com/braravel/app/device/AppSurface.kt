package com.braravel.app.device

import android.content.res.Configuration
import android.content.res.Resources

/**
 * Identifies whether the app runs on a phone form-factor or a tablet
 * form-factor, based on `Configuration.smallestScreenWidthDp`. Any device
 * whose smallest-width is at or below [PHONE_SW_MAX] is treated as a phone.
 */
object AppSurface {

    /**
     * Maximum `smallestScreenWidthDp` value that still counts as a
     * phone.
     */
    const val PHONE_SW_MAX: Int = 599

    /**
     * Reads `Configuration.smallestScreenWidthDp` from the supplied
     * [Resources] and returns true when the device is a phone.
     */
    fun isPhone(resources: Resources): Boolean =
        resources.configuration.smallestScreenWidthDp <= PHONE_SW_MAX

    /** isPhone inverted, for code paths that need to ask "is this a tablet?". */
    fun isTablet(resources: Resources): Boolean =
        !isPhone(resources)

    /**
     * Same as [isPhone] but reads a [Configuration] snapshot.
     */
    fun isPhone(config: Configuration): Boolean =
        config.smallestScreenWidthDp <= PHONE_SW_MAX
}
