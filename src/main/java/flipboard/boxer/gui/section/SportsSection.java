/*
 * Franchise section that inserts a sports scoreboard as its second row, shifting briefing rows
 * after it down by one. The scoreboard lists, per league, its first game with two teams, scores
 * for both and a status other than unnecessary, under a league header, with alternate leagues
 * shaded.
 */
package flipboard.boxer.gui.section;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.FeedAdapter;
import flipboard.boxer.gui.FeedFragment;
import flipboard.boxer.gui.FeedFragment.OnFeedItemClickListener;
import flipboard.boxer.model.SportsResponse;
import flipboard.boxer.model.SportsResponse.Game;
import flipboard.boxer.model.SportsResponse.League;
import flipboard.boxer.model.SportsResponse.Team;

public class SportsSection extends FranchiseSection {
	final SportsResponse response;

	public SportsSection(Context context, SportsResponse response) {
		super(context);
		this.response = response;
	}

	/**
	 * One extra row holds the scoreboard.
	 */
	@Override
	public int getCount() {
		// Add one to accommodate for sports
		return super.getCount() + 1;
	}

	/**
	 * Position 1 is the scoreboard; 0 stays group 0 and higher positions step back one. Example:
	 * with 3 groups, rows 0, 2 and 3 show groups 0, 1 and 2.
	 */
	@Override
	public int getItemViewType(int position) {
		// Handle sports differently
		return position == 1 ? FeedAdapter.secondaryViewType : super.getItemViewType(position == 0 ? 0 : position - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, FeedFragment.OnFeedItemClickListener listener) {
		if (position == 1) {
			LinearLayout view;
			// A recycled scoreboard is returned unchanged; rows are only built into a newly
			// created layout.
			if (convertView != null) {
				view = (LinearLayout) convertView;
			} else {
				view = new LinearLayout(parent.getContext());
				view.setOrientation(LinearLayout.VERTICAL);

				LayoutInflater inflater = LayoutInflater.from(parent.getContext());

				boolean shouldColorAlternateRow = false;
				for (SportsResponse.League league : response.leagues) {
					// Each league gets one slot, so at most its first drawable game is shown.
					int remainingDrawableSlots = 1;
					boolean headerSet = false;
					for (SportsResponse.Game game : league.games) {
						// Games with fewer than two teams, an "unnecessary" status or a missing
						// score are skipped.
						if (remainingDrawableSlots <= 0 || game.teams.size() < 2 || "unnecessary".equalsIgnoreCase(game.status)) {
							continue;
						}

						SportsResponse.Team team1 = game.teams.get(0);
						SportsResponse.Team team2 = game.teams.get(1);

						if (team1.score == null || team2.score == null) {
							continue;
						}

						if (!headerSet) {
							// The shade flag flips once per league that shows a game, so with
							// three such leagues the first and third are shaded grey and the
							// second is not; leagues with no shown game leave it unchanged.
							shouldColorAlternateRow = !shouldColorAlternateRow;

							// Inflated against the container for its layout params, then added
							// explicitly.
							ViewGroup header = (ViewGroup) inflater.inflate(R.layout.sports_league_header, view, false);
							view.addView(header);

							TextView leagueTitle = header.findViewById(R.id.league_name);
							leagueTitle.setText(league.league);

							if (shouldColorAlternateRow) {
								header.setBackgroundResource(R.color.background_light_grey);
							}

							headerSet = true;
						}

						final ViewGroup gameViewGroup = (ViewGroup) inflater.inflate(R.layout.sports_game, view, false);
						view.addView(gameViewGroup);

						final TextView team1Name = gameViewGroup.findViewById(R.id.team1_name);
						final TextView team2Name = gameViewGroup.findViewById(R.id.team2_name);
						final TextView team1Score = gameViewGroup.findViewById(R.id.team1_score);
						final TextView team2Score = gameViewGroup.findViewById(R.id.team2_score);

						team1Name.setText(team1.name);
						team1Score.setText(team1.score);

						team2Name.setText(team2.name);
						team2Score.setText(team2.score);

						// A name longer than 16 characters on either team sets both names to 20dp,
						// keeping the pair matched.
						if (team1.name.length() > 16 || team2.name.length() > 16) {
							// Shrink long team names
							final int twentyDpSize = 20;
							team1Name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, twentyDpSize);
							team2Name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, twentyDpSize);
						}

						// Shrink scores with more than one digit
						if (team1.score.length() > 2 || team2.score.length() > 2) {
							// Example: scores 7 and 12 set both to 28dp; 105 sets both to 22dp;
							// two single digits keep the layout's size.
							team1Score.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
							team2Score.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
						} else if (team1.score.length() > 1 || team2.score.length() > 1) {
							team1Score.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
							team2Score.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
						}

						TextView gameStatus = gameViewGroup.findViewById(R.id.game_status);
						gameStatus.setText(game.status.toUpperCase());

						if (shouldColorAlternateRow) {
							gameViewGroup.setBackgroundResource(R.color.background_light_grey);
						}

						// Using the slot stops further games in this league.
						remainingDrawableSlots--;
					}
				}
			}
			return view;
		} else {
			// Every other row is delegated with its position mapped back to a group index.
			return super.getView(position == 0 ? 0 : position - 1, convertView, parent, listener);
		}
	}
}
