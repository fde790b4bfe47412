package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.load
import coil.transform.CircleCropTransformation
import flipboard.core.R
import flipboard.model.Image
import flipboard.service.Section

/**
 * The header of the content guide: the section's title (which opens the section), an options
 * button, a byline with the author's avatar (small beside the text, or large above the title) and
 * a description.
 */
class SectionContentGuideHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /** Where the byline's avatar goes: beside the byline text, above the title, or nowhere. */
    enum class Style { SMALL_INLINE, LARGE_TOP, HIDDEN }

    private val titleView: TextView
    private val optionsButton: ImageButton
    private val largeAvatarView: ImageView
    private val bylineContainer: View
    private val smallAvatarView: ImageView
    private val bylineTextView: TextView
    private val descriptionView: TextView

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.section_content_guide_header_content, this, true)
        titleView = findViewById(R.id.content_guide_title)!!
        optionsButton = findViewById(R.id.content_guide_options_button)!!
        largeAvatarView = findViewById(R.id.content_guide_large_avatar)!!
        bylineContainer = findViewById(R.id.content_guide_byline)!!
        smallAvatarView = findViewById(R.id.content_guide_byline_avatar)!!
        bylineTextView = findViewById(R.id.content_guide_byline_text)!!
        descriptionView = findViewById(R.id.content_guide_description)!!
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    /**
     * Tapping the title opens [section]; [onOpened] runs after (e.g. to close the sheet the header is in).
     */
    fun bindSection(section: Section, onOpened: () -> Unit) {
        titleView.setOnClickListener {
            SectionLinkHandler.fromSection(section).openLink(context, "fast_section_switcher")
            onOpened()
        }
    }

    fun setOptionsButtonVisibility(visible: Boolean) {
        optionsButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** [onClick] gets the options button, for a menu to anchor on. */
    fun setOnOptionsClick(onClick: (View) -> Unit) {
        optionsButton.setOnClickListener { onClick(it) }
    }

    /** The byline with the avatar at [imageUrl], placed as [style] says; HIDDEN hides the byline. */
    fun setByline(style: Style, imageUrl: String?, text: CharSequence?) {
        largeAvatarView.visibility = if (style == Style.LARGE_TOP) View.VISIBLE else View.GONE
        smallAvatarView.visibility = if (style == Style.SMALL_INLINE) View.VISIBLE else View.GONE
        bylineContainer.visibility = if (style == Style.HIDDEN || text.isNullOrEmpty() && style != Style.SMALL_INLINE) View.GONE else View.VISIBLE
        when (style) {
            Style.SMALL_INLINE -> smallAvatarView.load(imageUrl) {
                placeholder(R.drawable.avatar_default)
                error(R.drawable.avatar_default)
                transformations(CircleCropTransformation())
            }
            Style.LARGE_TOP -> largeAvatarView.load(imageUrl) {
                placeholder(R.drawable.avatar_default)
                error(R.drawable.avatar_default)
                transformations(CircleCropTransformation())
            }
            Style.HIDDEN -> Unit
        }
        bylineTextView.text = text
        bylineTextView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** The byline of a profile, with its [image] as the avatar. */
    fun setProfileByline(style: Style, image: Image? = null, text: CharSequence? = null) {
        setByline(style, image?.smallURL ?: image?.mediumURL ?: image?.largeURL, text)
    }

    /** The description; hidden when null or empty. */
    fun setDescription(description: CharSequence?) {
        descriptionView.text = description
        descriptionView.visibility = if (description.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
