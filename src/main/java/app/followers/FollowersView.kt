/*
 * Shows a paged list of a user's followers, with an empty-state panel for errors or an empty list.
 * The layout is inflated at construction, and init wires the adapter so that its onLoadMore
 * callback calls loadFollowers. loadFollowers fetches one page by pageKey on an IO thread and
 * appends the results on the main thread. pageKey carries the cursor between pages and is also
 * read by the follower-count callback, which refreshes the trailing count row once the last page
 * is in. After each load, the empty-state panel and the list swap visibility.
 */
package app.followers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.getContextString
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.FeedSectionLink
import flipboard.model.UserListResult
import flipboard.service.FlipboardManager
import flipboard.util.SocialHelper
import app.util2.observeOnMain
import app.util2.subscribeOnIo
import app.rx.LoggingDisposableObserver

class FollowersView(
        private val context: Context,
        private val userId: String,
        userFullName: String?
) {

    /**
     * Cursor for the next page. It is null both before the first request and after the server
     * sends no further key, so a first load and a finished list look the same here.
     */
    private var pageKey: String? = null

    val rootView: View = LayoutInflater.from(context).inflate(R.layout.followers_list, null)
    private val emptyStateContainer: View = rootView.findViewById(R.id.followers_list_empty_state_container)!!
    private val emptyStateIcon: ImageView = rootView.findViewById(R.id.followers_list_empty_state_icon)!!
    private val emptyStateTitle: TextView = rootView.findViewById(R.id.followers_list_empty_state_title)!!
    private val emptyStateDescription: TextView = rootView.findViewById(R.id.followers_list_empty_state_description)!!
    private val emptyStateButton: TextView = rootView.findViewById(R.id.followers_list_empty_state_button)!!
    private val recyclerView: RecyclerView = rootView.findViewById(R.id.followers_list_recyclerview)!!
    private val emailSubject = context.getContextString(R.string.follow_invite_email_subject)
    private val emailBody = context.getContextString(R.string.follow_invite_email_body_html)
    private val adapter = UserListAdapter()
    /**
     * True when the listed user is the current user; it sets the adapter's wording and picks which
     * empty state is shown.
     */
    private val isSelf = userId == FlipboardManager.getInstance().currentUser.userId

    init {
        // The invite text is read through .value only when the button is tapped; the button is
        // visible only in the empty state for the user's own list.
        emptyStateButton.setOnClickListener {
            SocialHelper.shareText(context, emailSubject.value, emailBody.value, null)
        }
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        adapter.myFollowers = isSelf
        adapter.userName = userFullName
        adapter.onItemClick = {
            SectionLinkHandler.fromSectionLink(it).open(context, "followers_list")
        }
        adapter.onLoadMore = {
            loadFollowers()
        }
        // The id is built from userId, and only a returned item with exactly this id is used.
        val magazineItemId = "flipboard-_posts_:m:$userId-0"
        FlipboardManager.getInstance().fetchCommentary(listOf(magazineItemId)) { commentary ->
            commentary.items.firstOrNull()?.takeIf { it.id == magazineItemId }?.let {
                // The result arrives on a network thread; the adapter is changed on the main thread.
                FlipboardManager.getInstance().runOnMainFunction {
                    // For example, 120 subscribers with 20 author followers gives a count of 100.
                    adapter.followerCount = it.subscribersCount - it.authorFollowerCount
                    // Once the last page (no key) is in, the count row is the last row and is bound again.
                    if (pageKey == null && !adapter.isEmptyState) adapter.notifyItemChanged(adapter.itemCount - 1)
                }
            }
        }
        // Starts the adapter with no items and true, the same value passed while more pages
        // remain; init never calls loadFollowers, so the first request waits on the adapter
        // calling onLoadMore.
        adapter.appendSections(emptyList(), true)
    }

    private fun updateEmptyState(error: Boolean) {
        // Acts only when adapter.isEmptyState. error is checked before isSelf, so the user's own
        // empty list shows the error panel when a load fails.
        if (adapter.isEmptyState) {
            when {
                error -> {
                    emptyStateIcon.setImageResource(R.drawable.ic_error_outline_black)
                    // Connectivity chooses between the request-error text and the no-internet
                    // text.
                    emptyStateTitle.setText(if (FlipboardManager.getInstance().networkManager.isConnected()) R.string.find_friends_request_error_text else R.string.find_friends_no_internet_text)
                    emptyStateDescription.visibility = View.GONE
                    emptyStateButton.visibility = View.GONE
                }
                isSelf -> {
                    emptyStateIcon.setImageResource(R.drawable.ic_people_black)
                    emptyStateTitle.setText(R.string.zero_state_followers_title)
                    emptyStateDescription.visibility = View.VISIBLE
                    emptyStateButton.visibility = View.VISIBLE
                }
                else -> {
                    emptyStateIcon.setImageResource(R.drawable.ic_people_black)
                    emptyStateTitle.setText(R.string.follow_someone_else_empty_followers_list)
                    emptyStateDescription.visibility = View.GONE
                    emptyStateButton.visibility = View.GONE
                }
            }
            emptyStateContainer.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    private fun loadFollowers() {
        FlipboardManager.getInstance().apiClient.service.getFollowers(userId, pageKey)
                .subscribeOnIo()
                .observeOnMain()
                .subscribe(
                        object : LoggingDisposableObserver<UserListResult>() {
                            override fun onNext(result: UserListResult) {
                                // Null or empty items leave pageKey unchanged and end the list: the
                                // spinner is removed. The empty state is still refreshed.
                                result.items?.takeUnless { it.isEmpty() }?.let {
                                    // pageKey advances only when a page has items; a null key here
                                    // marks the last page.
                                    pageKey = result.pageKey
                                    if (pageKey != null) {
                                        adapter.appendSections(it, true)
                                    } else {
                                        // On the last page, a FeedSectionLink with subhead
                                        // "magazineFollowerCount" is added after the users as an
                                        // extra row and false is passed, so a last page of 5 users
                                        // appends 6 items; this is the row the count callback
                                        // binds again.
                                        adapter.appendSections(it + FeedSectionLink().apply {
                                            subhead = "magazineFollowerCount"
                                        }, false)
                                    }
                                } ?: adapter.appendSections(emptyList(), false)
                                updateEmptyState(false)
                            }

                            override fun onError(e: Throwable) {
                                // On error, pageKey and the adapter's contents stay as they were;
                                // only the panel is refreshed, and it shows the error only while
                                // the adapter reports an empty state.
                                updateEmptyState(true)
                            }
                        }
                )
    }

}
