/*
 * Holds the views of one ad row so that a recycled row skips the id lookups. ButterKnife fills the
 * annotated fields from the given view, and the delegate stores the holder as the row's tag.
 */
package flipboard.boxer.gui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.image.NetworkImageView;

class FeedAdapter$AdPositionDelegate$AdViewHolder {
    @BindView(R.id.ad_button)
    Button clickButton;
    @BindView(R.id.ad_content)
    TextView contentTv;
    @BindView(R.id.ad_image)
    NetworkImageView imageView;
    @BindView(R.id.ad_promotion)
    TextView promotionTv;
    @BindView(R.id.ad_title)
    TextView titleTv;
    @BindView(R.id.ad_top_divider)
    View topDivider;
    @BindView(R.id.ad_bottom_divider)
    View bottomDivider;

    FeedAdapter$AdPositionDelegate$AdViewHolder(View view) {
        // Until this runs, every field is null.
        ButterKnife.bind(this, view);
    }
}
