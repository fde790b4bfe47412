/*
 * Starts BranchLaunchActivity with two branch providers. Each time it checks which activity is
 * started next and that the launching screen finishes itself.
 */
package com.flipboard.branch

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import branch.BranchOff
import branch.BranchProvider
import com.flipboard.data.models.BranchProperties
import flipboard.activities.SectionActivity
import flipboard.boxer.AppHarness
import flipboard.boxer.gui.LaunchActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The deep-link start: the app opens where the link's properties point (else at its start), and the screen closes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BranchLaunchActivityTest {
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The provider is set on the shared manager before the start, so the launched activity uses
     * it; returns the activity together with the intent it started.
     */
    private fun launchWith(provider: BranchProvider): Pair<Activity, Intent> {
        FlipboardManager.instance.branchProvider = provider
        val activity = AppHarness.start(Intent(context, BranchLaunchActivity::class.java))
        // nextStartedActivity removes the intent it returns, so each launch reads its own.
        return activity to shadowOf(context).nextStartedActivity
    }

    @Test
    fun opensTheLinkedSectionOrElseTheAppAndFinishes() {
        // Built only for its effect; the instance is not kept.
        FlipboardManager(context, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        // BranchOff gives no link properties, so the start falls back to LaunchActivity.
        val (plain, started) = launchWith(BranchOff)
        assertTrue(plain.isFinishing)
        assertEquals(LaunchActivity::class.java.name, started.component!!.className)

        // Delegates everything to BranchOff except setup, which hands back section properties at
        // once.
        val linked = object : BranchProvider by BranchOff {
            override fun setup(activity: Activity, onProperties: (BranchProperties?) -> Unit) =
                onProperties(BranchProperties("section", "flipboard/topic%2Fnews"))
        }
        val (deep, section) = launchWith(linked)
        assertTrue(deep.isFinishing)
        assertEquals(SectionActivity::class.java.name, section.component!!.className)
        // The section id is passed on as given, still percent-encoded.
        assertEquals("flipboard/topic%2Fnews", section.getStringExtra("extra_section_id"))
    }
}
