/*
 * A TextView that records its starting text size in textSize when it is built. setText(String)
 * passes the text straight to TextView.
 */
package se.norroren.gymtracker.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoResizeText extends TextView {

	private float textSize;

	public AutoResizeText(Context context) {
		super(context);
		textSize = getTextSize();
	}
	
	public AutoResizeText(Context context, AttributeSet attrs) {
		super(context, attrs);
		textSize = getTextSize();
	}
	
	public AutoResizeText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		textSize = getTextSize();
	}

	public void setText(String str) {
		super.setText(str);
	}

}
