package flipboard.gui.section

import flipboard.model.SectionPageTemplate

/**
 * The page templates the layout code lays a section's flip pages out with: for each number of items a page holds
 * (one to five), the areas they take, side by side on a wide page and stacked on a tall one; and the grid of
 * square tiles that a discovery module's square carousel is drawn on.
 */
object PageTemplates {
    private val standardSquare = template(
        "standard_square",
        area(0f, 0f, .5f, .5f), area(.5f, 0f, .5f, .5f), area(0f, .5f, .5f, .5f), area(.5f, .5f, .5f, .5f),
    )

    /** By the number of items on the page, less one. */
    val byItemCount = listOf(
        template("single", area(0f, 0f, 1f, 1f)),
        template("two_columns", area(0f, 0f, .5f, 1f, 0f, 0f, 1f, .5f), area(.5f, 0f, .5f, 1f, 0f, .5f, 1f, .5f)),
        template(
            "lead_and_two",
            area(0f, 0f, .5f, 1f, 0f, 0f, 1f, .5f), area(.5f, 0f, .5f, .5f, 0f, .5f, .5f, .5f),
            area(.5f, .5f, .5f, .5f, .5f, .5f, .5f, .5f),
        ),
        template("grid_of_four", area(0f, 0f, .5f, .5f), area(.5f, 0f, .5f, .5f), area(0f, .5f, .5f, .5f), area(.5f, .5f, .5f, .5f)),
        template(
            "lead_and_four",
            area(0f, 0f, .4f, 1f, 0f, 0f, 1f, .4f), area(.4f, 0f, .3f, .5f, 0f, .4f, .5f, .3f),
            area(.7f, 0f, .3f, .5f, .5f, .4f, .5f, .3f), area(.4f, .5f, .3f, .5f, 0f, .7f, .5f, .3f),
            area(.7f, .5f, .3f, .5f, .5f, .7f, .5f, .3f),
        ),
    )

    fun standardSquareTemplate(): SectionPageTemplate = standardSquare

    /** The template a page of [count] items is laid out with: the one forced from the internal tools when it holds as many. */
    fun forItemCount(count: Int): SectionPageTemplate {
        val forced = SectionTemplateManager.getForcedTemplate()
        if (forced != null && forced.numberOfItems == count) return forced
        return byItemCount[count.coerceIn(1, byItemCount.size) - 1]
    }

    private fun template(name: String, vararg areas: SectionPageTemplate.Area) = SectionPageTemplate().apply {
        this.name = name
        this.areas = areas.toList()
    }

    /** An area at x, y of width w and height h; where the page is tall, at the portrait frame given after them. */
    private fun area(x: Float, y: Float, w: Float, h: Float, vararg portrait: Float) = SectionPageTemplate.Area().apply {
        this.x = x
        this.y = y
        width = w
        height = h
        if (portrait.isNotEmpty()) {
            this.portrait = SectionPageTemplate.Frame().apply {
                this.x = portrait[0]
                this.y = portrait[1]
                width = portrait[2]
                height = portrait[3]
            }
        }
    }
}
