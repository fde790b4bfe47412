/*
 * Builds the group contributors panel: a title, a description line that joins a member count with
 * the author description, and a tabbed pager of members and contributors. The init block inflates
 * and binds the views and subscribes to the section's sidebar groups to fill the description. It
 * then hands the adapter to the pager and tabs. If the section has a join target, it starts the
 * first page of each list and registers load-more callbacks that reuse the page key stored by the
 * previous response. Each list has its own AtomicBoolean, so only one request per list runs at a
 * time.
 */
package app.community

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import app.rx.LoggingDisposableObserver
import app.rx.bindView
import app.util2.formatNumber
import app.util2.observeOnComputation
import app.util2.observeOnDefault
import app.util2.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.community.GroupMemberViewPager
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.concurrent.atomic.AtomicBoolean

class GroupContributorsView(
  private val activity: FlipboardActivity,
  private val section: Section
) {

  /**
   * Root of the inflated layout; each page request is also bound to it through bindView.
   */
  val view: View

  private val titleView: TextView
  private val descriptionView: TextView
  private val tabLayout: TabLayout
  private val viewPager: GroupMemberViewPager
  private val adapter = GroupMembersPagerAdapter(activity, section)

  /**
   * Set by compareAndSet just before a request and cleared in doFinally, which RxJava runs on
   * completion, error or disposal, so a failed request does not block later pages.
   */
  private val membersLoading = AtomicBoolean(false)
  private val contributorsLoading = AtomicBoolean(false)

  /**
   * Both keys stay null until a response stores one, so the load-more callbacks do nothing before
   * the first page arrives or after a response returns no key.
   */
  private var memberPageKey: String? = null
  private var contributorPageKey: String? = null

  init {
    view = LayoutInflater.from(activity)
      .inflate(R.layout.community_group_contributors, null)
    titleView = view.findViewById<TextView>(R.id.community_group_contributors_title)!!
    descriptionView = view.findViewById<TextView>(R.id.community_group_contributors_description)!!
    tabLayout = view.findViewById<TabLayout>(R.id.community_group_contributors_tab)!!
    viewPager = view.findViewById<GroupMemberViewPager>(R.id.community_group_contributors_view_pager)!!
    viewPager.setDisableSwipe(FlipboardManager.instance.isTablet)
    titleView.text = section.title
    section.observeSidebarGroups()
      .observeOnDefault()
      .map { ContributorsSidebarFilter.filterSidebarGroups(it) }
      .observeOnComputation()
      .doOnNext {
        // Only the first filtered group with non-null metrics is read; any later ones are ignored.
        val sidebarGroup = it.firstOrNull { sidebarGroup ->
          sidebarGroup.metrics != null
        }
        // The count comes from the metric typed "contributors". It falls back to 0 when no group
        // matches, no such metric exists or raw is null.
        val members = sidebarGroup?.metrics
          ?.find { metric ->
            metric.type == "contributors"
          }
          ?.raw ?: 0
        StringBuilder()
          .apply {
            // With members = 1200, the text is the formatted count, then the separator, then the
            // author description; with 0, only the author description is shown.
            if (members > 0) {
              append(formatNumber(activity.resources.getString(R.string.manage_people_magazine_members_plural_format), members))
              append(activity.resources.getString(R.string.attribution_inline_activity_separator))
            }
            append(section.meta.authorDescription)
          }
          .also {
            descriptionView.text = it
          }
      }
      .subscribe()
    viewPager.adapter = adapter
    tabLayout.setupWithViewPager(viewPager)

    // A null join target means no requests and no load-more callbacks, so both tabs stay as the
    // adapter starts.
    section.meta
      .joinTarget
      ?.let { groupId ->
        loadMembers(groupId, memberPageKey)
        loadContributors(groupId, contributorPageKey)
        adapter.setOnLoadMoreMembers {
          memberPageKey?.let { pageKey ->
            loadMembers(groupId, pageKey)
          }
        }
        adapter.setOnLoadMoreContributors {
          contributorPageKey?.let { pageKey ->
            loadContributors(groupId, pageKey)
          }
        }
      }
  }

  private fun loadContributors(
    groupId: String,
    pageKey: String?
  ) {
    // If a request for this list is already pending, the call returns at once; a load-more fired
    // meanwhile is dropped, not queued.
    if (contributorsLoading.compareAndSet(false, true)) {
      // Requests pages of 50 experts, continuing from pageKey when one is given.
      FlipboardManager.instance
        .apiClient
        .flapNetwork
        .getCommunityGroupExperts(
          groupId,
          50,
          pageKey
        )
        .subscribeOnIo()
        .bindView(view)
        .observeOnComputation()
        .doOnNext { response ->
          adapter.addContributors(response.contributors)
          // Stored for the next load-more; a null key here ends paging for contributors.
          contributorPageKey = response.pageKey
        }
        .doFinally { contributorsLoading.set(false) }
        .subscribe(LoggingDisposableObserver())
    }
  }

  private fun loadMembers(
    groupId: String,
    pageKey: String?
  ) {
    // Same guard and page size as loadContributors, but for the members list.
    if (membersLoading.compareAndSet(false, true)) {
      FlipboardManager.instance
        .apiClient
        .flapNetwork
        .getCommunityGroupMembers(
          groupId,
          50,
          pageKey
        )
        .subscribeOnIo()
        .bindView(view)
        .observeOnComputation()
        .doOnNext { response ->
          adapter.addMembers(response.contributors)
          // Members are also read from response.contributors; a null key ends member paging.
          memberPageKey = response.pageKey
        }
        .doFinally { membersLoading.set(false) }
        .subscribe(LoggingDisposableObserver())
    }
  }

  /**
   * Keeps groups whose usageType is "magazines", that have at least one "sidebar" render hint and
   * whose items are non-null.
   */
  private object ContributorsSidebarFilter {

    fun filterSidebarGroups(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
      return sidebarGroups.filter { sidebarGroup ->
        sidebarGroup.usageType == "magazines" &&
            sidebarGroup.renderHints.any { it.type == "sidebar" } &&
            sidebarGroup.items != null
      }
    }
  }
}
