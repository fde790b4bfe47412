package flipboard.boxer.gui;

import android.os.Bundle;
import android.widget.FrameLayout;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.model.Item;
import flipboard.model.AdMetricValues;

/**
 * An item of the older screens (an ad's landing page) on a screen of its own: the "item" extra (JSON) in the item
 * detail, whose ad metrics (the "ad_metrics" extra) are reported as the reader flips and shares it.
 */
public class DetailViewActivity extends BoxerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(flipboard.boxer.app.R.id.main_view_container);
        setContentView(container);
        if (savedInstanceState == null) {
            Item item = BoxerApplication.gson.fromJson(getIntent().getStringExtra("item"), Item.class);
            DetailViewFragment fragment = DetailViewFragment.newInstance(item, true);
            String metrics = getIntent().getStringExtra("ad_metrics");
            if (metrics != null) {
                fragment.setAdMetrics(BoxerApplication.gson.fromJson(metrics, AdMetricValues.class));
            }
            getSupportFragmentManager().beginTransaction().add(container.getId(), fragment, "detail").commit();
        }
    }
}
