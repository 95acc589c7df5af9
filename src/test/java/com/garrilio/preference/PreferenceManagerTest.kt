package com.garrilio.preference

import com.garrilio.preference.PreferenceManager.putValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class PreferenceManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun init() {
        // addProvider returns -1 and changes nothing when a provider of that name is already
        // installed.
        Security.addProvider(AndroidKeyStore)
        PreferenceManager.init(context)
    }

    @Test
    fun commitsEachTypeEncryptedAndReadsItBackAfterReopening() {
        PreferenceManager.edit(isApply = false) {
            it.putValue("count", 3)
            it.putValue("username", "hunter2")
            it.putValue("size", 7L)
            it.putValue("ratio", 0.5f)
            it.putValue("on", true)
        }
        // Re-running init before the reads makes this test check the values after reopening, not
        // only right after the edit.
        PreferenceManager.init(context)
        assertEquals(3, PreferenceManager.get<Int>("count", 0))
        assertEquals("hunter2", PreferenceManager.get("username", ""))
        assertEquals(7L, PreferenceManager.get("size", 0L))
        // A delta of 0f demands exact equality, which holds because 0.5 is exactly representable
        // as a float.
        assertEquals(0.5f, PreferenceManager.get("ratio", 0f), 0f)
        assertEquals(true, PreferenceManager.get("on", false))
        // Mode 0 is MODE_PRIVATE; all.toString() prints every stored key and value, so this fails
        // if either the key name or the plain value is stored.
        val file = context.getSharedPreferences("Data Preference", 0).all.toString()
        assertFalse(file.contains("username") || file.contains("hunter2"))
    }

    @Test
    fun appliesByDefaultAndGivesTheDefaultForAMissingKey() {
        PreferenceManager.edit { it.putValue("username", "applied") }
        assertEquals("applied", PreferenceManager.get("username", ""))
        // "missing" was never written, so the default 9 comes back.
        assertEquals(9, PreferenceManager.get<Int>("missing", 9))
    }

    @Test
    fun unsupportedTypeThrowsAndIsNotWritten() {
        assertThrows(IllegalArgumentException::class.java) { PreferenceManager.edit { it.putValue("pi", 3.14) } }
        assertFalse(PreferenceManager.preference.contains("pi"))
        // Reading with a Double default is refused just like writing one.
        assertThrows(IllegalArgumentException::class.java) { PreferenceManager.get("pi", 0.0) }
    }
}
