/*
 * Feed section holding at most one end card: it shows the card as its single row and reports
 * clicks on it to the feed listener.
 */
package flipboard.boxer.gui.section;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.EndCardView;
import flipboard.boxer.gui.FeedFragment;
import flipboard.boxer.gui.FeedFragment.OnFeedItemClickListener;
import flipboard.boxer.model.EndCard;

public class EndCardSection extends BaseSection {
	private EndCard endCard;

	public EndCardSection(Context context) {
		super(context);
	}

	public void setEndCard(EndCard endCard) {
		this.endCard = endCard;
	}

	@Override
	public int getCount() {
		// One row exists only while a card is set.
		return endCard != null ? 1 : 0;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id, FeedFragment.OnFeedItemClickListener listener) {
		// Clicks are forwarded only with a listener present and when the clicked view is an end
		// card view.
		if (listener != null && view instanceof EndCardView) {
			listener.onEndCardClicked(endCard, (EndCardView) view);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, FeedFragment.OnFeedItemClickListener listener) {
		EndCardView view;
		// Reuses a recycled end card view; otherwise inflates one against the parent without
		// attaching it, leaving attachment to the list.
		if (convertView != null && convertView instanceof EndCardView) {
			view = (EndCardView) convertView;
		} else {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = (EndCardView) inflater.inflate(R.layout.end_card, parent, false);
		}

		view.setEndCard(endCard);
		return view;
	}
}
