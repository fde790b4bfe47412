/*
 * Checks the property delegates from PreferenceKey against a real settings file: an int delegate
 * reads its default until written, a nullable string delegate reads null when absent, and both
 * write through under their key.
 */
package prefs

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreferenceKeyTest {
    private val prefs = PreferenceUtils.getPreferences(
        ApplicationProvider.getApplicationContext<Context>(), PreferenceUtils.PreferenceFile.flipboard_settings
    )

    private var state: Int by PreferenceKey.intPreference(prefs, "state", -1)
    private var override: String? by PreferenceKey.stringValue(prefs, "override")

    @Test
    fun readsTheDefaultUntilAValueIsStoredAndNullRemovesTheKey() {
        assertEquals(-1, state)
        state = 3
        // Reading back with a different default (0) shows the 3 came from the file, not the
        // delegate's -1.
        assertEquals(3, prefs.getInt("state", 0))
        assertEquals(3, state)

        assertNull(override)
        override = "fr_FR"
        assertEquals("fr_FR", prefs.getString("override", null))
        // Assigning null removes the key rather than storing an empty value.
        override = null
        assertFalse(prefs.contains("override"))
    }
}
