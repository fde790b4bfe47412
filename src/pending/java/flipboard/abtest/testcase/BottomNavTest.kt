/*
 * Decides whether to show the bottom navigation UI by bucketing the user id in A/B test 368 and
 * logging the group it finds. Briefing users and users excluded from A/B tests get false.
 */
package flipboard.abtest.testcase

import flipboard.abtest.AbTestBucketer
import flipboard.abtest.AbTestLogger
import flipboard.service.FlipboardManager

object BottomNavTest {

    private enum class TestGroup(
            val lowerBound: Int,
            val upperBound: Int,
            val groupId: Int,
            val useBottomNavUi: Boolean) {
        USE_BOTTOM_NAV_UI(lowerBound = 1, upperBound = 3, groupId = 1, useBottomNavUi = true),
        CONTROL_1(lowerBound = 95, upperBound = 97, groupId = 2, useBottomNavUi = false),
        CONTROL_2(lowerBound = 98, upperBound = 100, groupId = 3, useBottomNavUi = false)
    }

    @JvmStatic
    fun shouldUseBottomNavUi(): Boolean {
        // Groups are tried in enum order and the first matching bucket wins. Only
        // USE_BOTTOM_NAV_UI returns true, so a user who lands outside all three ranges, such as
        // 50, gets false and nothing is logged.
        var selectedTestGroup: TestGroup? = null

        if (!FlipboardManager.getInstance().isBriefing() && !FlipboardManager.getInstance().isExcludedFromAbTests()) {
            val userSessionToken = FlipboardManager.getInstance().userId
            for (testGroup in TestGroup.values()) {
                // 368 is the id of this A/B test
                if (AbTestBucketer.isInBucket(368, userSessionToken, testGroup.lowerBound, testGroup.upperBound)) {
                    selectedTestGroup = testGroup
                    AbTestLogger.logGroup("368", testGroup.groupId.toString())
                    break
                }
            }
        }
        return selectedTestGroup?.useBottomNavUi ?: false
    }
}
