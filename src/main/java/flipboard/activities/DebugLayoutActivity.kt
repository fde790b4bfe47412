/*
 * Lists page layout templates in a settings-style screen, as a two-column grid on tablets and in
 * the layout's own list view otherwise. The same PageTemplateAdapter supplies the items and
 * handles taps.
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import flipboard.core.R
import flipboard.service.FlipboardManager

class DebugLayoutActivity : FlipboardActivity() {

    override fun getScreenName(): String =
        "debug_layout"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_screen)
        var v = View.inflate(this, R.layout.settings_screen, null) as ViewGroup
        val adapter = PageTemplateAdapter(this)
        // On tablets the list view is removed from the inflated tree, and a GridView is appended
        // to the same root in its place.
        if (FlipboardManager.instance.isTablet) {
            v.removeView(v.findViewById(R.id.settings_listview))
            val gridView =  GridView(this)
            gridView.adapter = adapter
            gridView.numColumns = 2
            gridView.onItemClickListener = adapter
            v.addView(gridView)
        } else {
            val listView = v.findViewById<ListView>(R.id.settings_listview)
            listView!!.adapter = adapter
            listView.onItemClickListener = adapter
        }

        setContentView(v)
        flipToolbar?.title = "Layout templates"
    }
}
