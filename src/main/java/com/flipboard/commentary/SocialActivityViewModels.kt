package com.flipboard.commentary

import androidx.lifecycle.ViewModel
import app.commentary.CommentaryMapper.toCommentaryFromModel
import app.util2.observeOnMain
import app.util2.subscribeOnIo
import com.flipboard.data.models.Commentary
import commentary2.CommentaryUiState
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Loads the entries of one kind ([type], as the API names it) of an item's social activity.
 */
abstract class SocialActivityViewModel(private val type: String) : ViewModel() {
    protected val entries = MutableStateFlow<List<Commentary>>(emptyList())
    private val error = MutableStateFlow<CommentaryErrorState>(CommentaryErrorState.None)
    val errorState: StateFlow<CommentaryErrorState> = error
    private val disposables = CompositeDisposable()

    /** Fetches the item's activity and keeps its entries of this kind, newest first. */
    fun load(commentItem: CommentaryUiState) {
        disposables.add(
            FlipboardManager.instance.apiClient.flapNetwork.getActivity(listOf(commentItem.socialServiceActivityId))
                .subscribeOnIo()
                .observeOnMain()
                .subscribe({ result ->
                    val activity = result.items?.firstOrNull { it.id == commentItem.socialServiceActivityId } ?: result.items?.firstOrNull()
                    entries.value = activity?.commentary.orEmpty()
                        .filter { it.type == type && !it.hidden }
                        .map { it.toCommentaryFromModel() }
                        .sortedByDescending { it.dateCreated }
                }, { e -> error.value = CommentaryErrorState.Error(e) })
        )
    }

    fun clearError() {
        error.value = CommentaryErrorState.None
    }

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }
}

/** The people who liked an item. */
class LikesCommentaryViewModel : SocialActivityViewModel("like") {
    val likes: Flow<List<Commentary>> = entries
}

/** The flips of an item into magazines. */
class FlipsCommentaryViewModel : SocialActivityViewModel(flipboard.model.Commentary.TYPE_SHARE) {
    val flips: Flow<List<Commentary>> = entries
}
