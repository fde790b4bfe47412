/*
 * Models feed loading states, with Empty and Success as Resolved outcomes; every state also holds
 * Compose state that starts at InitialDisplay.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.mutableStateOf

sealed class FeedState2 {
  val state = mutableStateOf<FeedState>(FeedState.InitialDisplay)
  open class Resolved(): FeedState2()
  object Empty: Resolved()
  object Success: Resolved()
  data object Loading: FeedState2()
  data class Error(val message: String): FeedState2()
}
