/*
 * A saved language code outside the supported list makes resolve fall back to the device locale,
 * which is English under Robolectric's default.
 */
package com.soltazo.tidefort.i18n

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLocaleTest {
    @Test fun anUnknownSavedLanguageFallsBackToTheDevice() {
        val c = ApplicationProvider.getApplicationContext<Context>()
        AppLocale.setOverride(c, "xx")
        assertEquals("en", AppLocale.resolve(c).code)
    }
}
