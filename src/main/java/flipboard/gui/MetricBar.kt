/*
 * Shows a horizontal row of metric cells, one per metric type, each with a label and a value. The
 * type-keyed map lets later updates, removals and selection find a cell. Tapping a cell selects it
 * only when the selectableMetric predicate accepts its type, and always notifies
 * onMetricClickListener. Selection recolors a cell's text through its setSelected override. The
 * predicate defaults to rejecting everything, so it must be replaced (for example through
 * setMetrics) before selectedMetric or clicks can select anything.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import flipboard.core.R
import flipboard.model.Metric
import metrics.toCountLabel
import app.util2.resolveAttrData

class MetricBar : LinearLayout {
    /**
     * Holds at most one cell per type; addMetricView refuses a type already present, and
     * removeMetric drops the entry together with the view.
     */
    private val metricViews: MutableMap<String, MetricItemView> = mutableMapOf()
    var onMetricClickListener : ((type: String) -> (Unit))? = null
    /**
     * Checked both by the selectedMetric setter and by cell clicks; a null type reaches it only
     * through the setter.
     */
    var selectableMetric: ((type: String?) -> Boolean) = { false }
    var selectedMetric : String? = null
        set(type) {
            if (selectableMetric.invoke(type)) {
                field = type
                for ((key, value) in metricViews) {
                    value.isSelected = type == key
                }
            }
        }
    /**
     * Both colors are resolved from theme attributes in the constructor and read by each cell when
     * its selected state changes.
     */
    var unselectedTextColor = 0
    var selectedTextColor = 0

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        unselectedTextColor = resolveAttrData(context, R.attr.textTertiary)
        selectedTextColor = resolveAttrData(context, R.attr.textPrimary)
        orientation = HORIZONTAL
    }

    fun addMetric(metric: Metric): View? {
        return addMetricView(metric)
    }

    /**
     * Returns null and adds nothing for a duplicate type. bindType reads selectedMetric, so a cell
     * added after a selection was made starts out selected if its type matches.
     */
    fun addMetricView(metric: Metric, addAtStart: Boolean = false): View? {
        if (metricViews.containsKey(metric.type)) {
            return null
        }
        val metricView = MetricItemView(context)
        metricView.bindType(metric.type)
        metricView.bindValues(metric.toLabel(), metric.value)
        if (addAtStart) {
            addView(metricView, 0)
        } else {
            addView(metricView)
        }
        metricViews[metric.type] = metricView
        return metricView
    }

    /**
     * Unknown types are ignored.
     */
    fun removeMetric(metricType: String) {
        if (metricViews.containsKey(metricType)) {
            removeView(metricViews[metricType])
            metricViews.remove(metricType)
        }
    }

    /**
     * Installs the predicate before adding, and only appends cells for types not yet shown; cells
     * for types missing from the list are kept.
     */
    fun setMetrics(metrics: List<Metric>, isSelectableMetric: ((type: String?) -> Boolean)) {
        selectableMetric = isSelectableMetric
        for (metric in metrics) {
            addMetricView(metric)
        }
    }

    fun updateMetric(metric: Metric, showIfEmpty: Boolean = false) {
        metricViews[metric.type]?.let {
            it.bindValues(metric.toLabel(), metric.value)
            // Hidden only when both conditions hold: raw 0 with showIfEmpty true gives GONE, and
            // raw 0 with showIfEmpty false stays VISIBLE.
            it.visibility = if (metric.raw <= 0 && showIfEmpty) View.GONE else View.VISIBLE
        }

    }

    fun updateMetricCount(metricType: String, count: Int, showIfEmpty: Boolean = false) {
        metricViews[metricType]?.let {
            // The value text is the count's decimal string, for example 12 becomes "12", and the
            // same hide rule applies to the count.
            it.bindValues(metricType.toCountLabel(context, count), count.toString())
            it.visibility = if (count <= 0 && showIfEmpty) View.GONE else View.VISIBLE
        }
    }

    /**
     * Inner class, so it reads the bar's predicate, selection, colors and click listener.
     */
    private inner class MetricItemView(context: Context) : LinearLayout(context) {
        private val nameTextView: TextView by findView(R.id.metric_name)
        private val valueTextView: TextView by findView(R.id.metric_value)

        init {
            LayoutInflater.from(context).inflate(R.layout.profile_metric_bar_item, this)
            orientation = VERTICAL
            setBackgroundResource(R.drawable.rich_item_grey_selector)
        }

        fun bindValues(name: String, value: String?) {
            nameTextView.text = name
            valueTextView.text = value
        }

        fun bindType(type: String) {
            setOnClickListener {
                // Assigning selectedMetric updates every cell through the bar's setter; the
                // listener below runs even when the type is not selectable.
                if (selectableMetric.invoke(type)) {
                    selectedMetric = type
                    isSelected = true
                }
                onMetricClickListener?.invoke(type)
            }
            isSelected = type == selectedMetric
        }

        /**
         * Both text views take the same color int, which is chosen from the bar's two resolved
         * colors.
         */
        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            @ColorInt val selectableColor = (if (selected) selectedTextColor else unselectedTextColor)
            nameTextView.setTextColor(selectableColor)
            valueTextView.setTextColor(selectableColor)
        }
    }

}
