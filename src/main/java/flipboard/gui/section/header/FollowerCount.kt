package flipboard.gui.section.header

import android.view.View
import android.widget.TextView
import app.rx.ValueHolder
import flipboard.R
import flipboard.gui.section.AttributionTextFormatter
import flipboard.model.Metric
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function

/** Turns a section's follower metric into the count [TopicHeaderView] shows ("1.2K followers"); empty without one. */
class FollowerCountMapper(private val view: View) : Function<ValueHolder<Metric?>, String> {
    override fun apply(holder: ValueHolder<Metric?>): String =
        holder.value?.let { AttributionTextFormatter.formatFollowerCount(view.context, it) } ?: ""
}

/** Shows the follower count on [TopicHeaderView]'s second line, and hides the line while there is none. */
class FollowerCountSubscriber(private val view: View) : Consumer<String> {
    override fun accept(count: String) {
        view.findViewById<TextView>(R.id.topic_header_follower_count)?.apply {
            text = count
            visibility = if (count.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}
