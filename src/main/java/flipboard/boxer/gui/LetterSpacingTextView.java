package flipboard.boxer.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import flipboard.boxer.R;
import flipboard.toolbox.StringUtils;

import java.util.List;

public class LetterSpacingTextView extends TextView {
	/**
	 * Matched against the text locale's language code, for example "ar"; text in these languages
	 * is shown without added spacing.
	 */
	private static final List<String> noSpacingLanguages = StringUtils.asList(new String[]{"hi", "ar", "vi"});
	private int letterSpacingLevel = 2;
	private CharSequence text = "";

	public LetterSpacingTextView(Context context) {
		super(context);
	}

	public LetterSpacingTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.getTheme().obtainStyledAttributes(
				  attrs, R.styleable.LetterSpacingTextView, 0, 0);
		try {
			// The default level is 2. Only levels 0 to 4 insert a separator; any other value inserts
			// nothing.
			letterSpacingLevel = a.getInt(R.styleable.LetterSpacingTextView_letterSpacingLevel, 2);
		} finally {
			a.recycle();
		}
		// Field initializers run only after the super constructor returns, so text applied during
		// super construction is reset to "" above; read it back here.
		text = super.getText();
		applySpacing();
	}

	// Inserts a space whose width depends on the spacing level between characters,
	// except for languages listed in noSpacingLanguages.
	private void applySpacing() {
		if (noSpacingLanguages.contains(getTextLocale().getLanguage())) {
			super.setText(text, BufferType.NORMAL);
		} else {
			StringBuilder sb = new StringBuilder();
			// One separator goes between each pair of characters, never after the last, so "abc"
			// becomes "a_b_c".
			for (int i = 0; i < text.length();) {
				sb.append(text.charAt(i));
				i++;
				if (i < text.length()) {
					switch (letterSpacingLevel) {
						case 0:
							break;
						case 1:
							sb.append("\u200A");
							break;
						case 2:
							sb.append("\u2009");
							break;
						case 3:
							sb.append(" ");
							break;
						case 4:
							sb.append("\u2002");
							break;
					}
				}
			}
			SpannableString spannableText = new SpannableString(sb.toString());
			if (sb.toString().length() > 1) {
				// With a separator inserted, odd indices hold the separators. They are scaled by
				// (level + 1) / 10, so level 2 gives 0.3 of their normal width.
				for (int i = 1; i < sb.toString().length(); i += 2) {
					spannableText.setSpan(new ScaleXSpan((letterSpacingLevel + 1) / 10.0f), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			super.setText(spannableText, BufferType.SPANNABLE);
		}
	}

	public int getLetterSpacingLevel() {
		return letterSpacingLevel;
	}

	/**
	 * Returns the unspaced text, so callers never see the inserted separators.
	 */
	@Override
	public CharSequence getText() {
		return text;
	}

	public void setLetterSpacingLevel(int letterSpacingLevel) {
		this.letterSpacingLevel = letterSpacingLevel;
		// Re-spaces the stored unspaced text, so separators never accumulate.
		applySpacing();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		this.text = text;
		applySpacing();
	}
}
