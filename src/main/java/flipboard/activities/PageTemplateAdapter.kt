package flipboard.activities

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import flipboard.gui.section.SectionTemplateManager
import flipboard.model.SectionPageTemplate

/**
 * The layout templates sections are laid out with, one row each (its areas drawn in portrait, and
 * its name); a tap forces that template on every section page.
 */
class PageTemplateAdapter(private val context: Context) : BaseAdapter(), AdapterView.OnItemClickListener {
    private val templates: List<SectionPageTemplate> = SectionTemplateManager.templates.toList()

    override fun getCount() = templates.size

    override fun getItem(position: Int) = templates[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val template = templates[position]
        val density = context.resources.displayMetrics.density
        return LinearLayout(context).apply {
            val thumbnail = SectionPageThumbnailView(context, template, true, true)
            addView(thumbnail, LinearLayout.LayoutParams((96 * density).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(TextView(context).apply { text = template.name })
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        SectionTemplateManager.forceTemplate(templates[position])
        Toast.makeText(context, "Forced template: ${templates[position].name}", Toast.LENGTH_SHORT).show()
    }
}
