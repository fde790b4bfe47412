package flipboard.gui.discovery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLSearchEditText;
import flipboard.gui.FLSearchView;
import flipboard.res.R;
import messages.AppLogger;

/**
 * Shows a search screen whose toolbar slides in and whose results appear only while there is query
 * text. onCreate wires the back button to finish, pushes the toolbar down by one action bar
 * height, hides the result list, pre-fills the query from a search_text extra, and installs a text
 * watcher. onStart slides the toolbar back up over 100 ms and then calls resetSearchBar, which
 * whitens the field, focuses it, shows the keyboard and sets a white back arrow. The text watcher
 * shows the list for any non-empty text and resets the bar when the text is cleared. Any ACTION_UP
 * that reaches the activity closes it with no transition.
 */
public class SearchActivity extends FlipboardActivity {
    ListView resultListView;
    private FLSearchView searchView;
    private FLSearchEditText searchEditText;
    private ImageButton backButton;
    /**
     * The same offset is applied in onCreate, compared in onStart and animated away there.
     */
    private int actionBarHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_screen_layout);
        searchView = (FLSearchView) findViewById(R.id.search_view);
        resultListView = (ListView) findViewById(R.id.search_result_list_view);
        searchEditText = (FLSearchEditText) findViewById(R.id.searchEditText);
        backButton = (ImageButton) findViewById(R.id.left_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        getToolbar().setTranslationY(actionBarHeight); // The actionBar height
        resultListView.setVisibility(View.GONE);

        View spinner = findViewById(R.id.spinner);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) spinner.getLayoutParams();
        // The spinner gets a right margin equal to the notification row icon size, and its other
        // margins are set to zero.
        int margin = getResources().getDimensionPixelSize(R.dimen.row_icon_size_notification);
        params.setMargins(0, 0, margin, 0);
        spinner.setLayoutParams(params);

        Context context = getApplicationContext();
        backButton.setColorFilter(ContextCompat.getColor(context, R.color.nav_gray));

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A single character is enough to show the list, and only an empty field hides it.
                if (editable.length() > 0) {
                    resultListView.setVisibility(View.VISIBLE);
                } else {
                    // Switch color back to white if you clear the edit text
                    resetSearchBar();
                    resultListView.setVisibility(View.GONE);
                }
            }
        });

        if (getIntent().hasExtra("search_text")) {
            searchView.setSearchQuery(getIntent().getStringExtra("search_text"));
        }
        discoveryMenuEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both views get elevation 0 on Lollipop and later only, because setElevation does not
            // exist below that API level.
            searchEditText.setElevation(0);
            backButton.setElevation(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Slide the toolbar up from its initial offset, then reset the search bar
        if (getToolbar().getY() == actionBarHeight) { // The actionBar height
            // getY includes the translation, so the slide runs only while the toolbar still sits
            // at the starting offset, and a later onStart normally skips it.
            getToolbar().animate().setDuration(100L)
                    .translationYBy(-actionBarHeight)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            resetSearchBar();
                        }
                    });
        }
    }

    public final void resetSearchBar() {
        // Also called from the text watcher, so clearing the field re-focuses it and shows the
        // keyboard again.
        int color = ContextCompat.getColor(this, R.color.white);
        searchEditText.setBackgroundColor(color);
        searchEditText.requestFocus();
        AppLogger.showKeyboard(searchEditText);
        backButton.setImageResource(R.drawable.material_arrow_back_white_24dp);
    }

    @Override
    public void finish() {
        super.finish();
        // Finish without a transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        switch (event.getActionMasked()) {
            // Only a finished touch closes the screen. DOWN, MOVE and the other actions go to the
            // default handling, and the activity sees only touches that no view consumed.
            case MotionEvent.ACTION_UP:
                result = true;
                finish(); // Consume the user touch and cancel the search immediately.
                break;
            default:
                result = super.onTouchEvent(event);
        }
        return result;
    }

    @Override
    public final String getScreenName() {
        return "search";
    }
}
