package com.flipboard.external

import activitypub.PixelfedRepository
import activitypub.VerifyError
import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.flipboard.external.mastodon.MastodonConnectViewModel
import flipboard.boxer.AppHarness
import flipboard.service.FlipboardManager
import mastodon.MastodonRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Connecting a Mastodon instance: a host the server holds is accepted and becomes the connected instance; an unknown
 * or empty name shows the no-instance error.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MastodonConnectTest {
    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @Test
    fun aHeldInstanceConnectsAndAnUnknownOrEmptyOneShowsTheError() {
        val repository = MastodonRepository()
        val selector = ActivityPubInstanceSelectorViewModel(repository, PixelfedRepository())
        val accepted = ArrayList<String>()
        selector.verifyHost("mastodon", "social.example", accepted::add)
        AppHarness.settle(1000)
        assertEquals(listOf("social.example"), accepted)
        assertFalse(selector.state.isLoading)

        selector.verifyHost("mastodon", "", accepted::add)
        AppHarness.settle(1000)
        assertEquals(VerifyError.NO_INSTANCE, selector.state.error)
        assertEquals(1, accepted.size)

        val connect = MastodonConnectViewModel(repository)
        connect.verifyMastodonHost("social.example", accepted::add)
        AppHarness.settle(1000)
        assertEquals("social.example", MastodonConnectViewModel(repository).getState().instance)
    }
}
