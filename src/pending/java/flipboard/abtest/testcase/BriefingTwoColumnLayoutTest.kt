/*
 * Decides whether a briefing user gets the two column layout by bucketing the user id in A/B test
 * 384 and logging the group that matches. Users who are not in briefing or are excluded from A/B
 * tests get false.
 */
package flipboard.abtest.testcase

import flipboard.abtest.AbTestBucketer
import flipboard.abtest.AbTestLogger
import flipboard.service.FlipboardManager

object BriefingTwoColumnLayoutTest {

    private enum class TestGroup(
            val lowerBound: Int,
            val upperBound: Int,
            val groupId: Int,
            val useTwoColumnLayout: Boolean) {
        TWO_COLUMN_LAYOUT(lowerBound = 1, upperBound = 5, groupId = 1, useTwoColumnLayout = true),
        CONTROL_1(lowerBound = 6, upperBound = 10, groupId = 2, useTwoColumnLayout = false),
        CONTROL_2(lowerBound = 11, upperBound = 15, groupId = 3, useTwoColumnLayout = false)
    }

    @JvmStatic
    fun shouldUseTwoColumnLayout(): Boolean {
        // The ranges 1-5, 6-10 and 11-15 are tried in order, and the first bucket that matches is
        // logged and taken. Only TWO_COLUMN_LAYOUT yields true, so a user outside all three
        // ranges, such as 40, gets false and nothing is logged.
        var selectedTestGroup: TestGroup? = null

        if (!FlipboardManager.getInstance().isExcludedFromAbTests() && FlipboardManager.getInstance().isBriefing()) {
            val userSessionToken = FlipboardManager.getInstance().userId
            for (testGroup in TestGroup.values()) {
                // 384 is the id of this A/B test
                if (AbTestBucketer.isInBucket(384, userSessionToken, testGroup.lowerBound, testGroup.upperBound)) {
                    AbTestLogger.logGroup("384", testGroup.groupId.toString())
                    selectedTestGroup = testGroup
                    break
                }
            }
        }

        return selectedTestGroup?.useTwoColumnLayout ?: false
    }
}
