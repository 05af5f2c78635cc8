/*
 * Shows one text label over a view, sizing, coloring and placing it from JSON values given as
 * percentages of the measured size. Text and style updates are posted to the main-thread handler.
 * Each apply step fetches the lazily built TextView and, while that view is still being created,
 * reposts itself so that it runs after the creation. onMeasure records the width and height that
 * the size and position math scales against.
 */
package jp.co.ixnerex.cencplayerlib.player.webapi.toybox.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class OverlayView extends RelativeLayout {
	/**
	 * Width and height keep this value until the first measure pass, so styles applied before it
	 * compute a text size and a position of zero.
	 */
	public static final int NO_VALUE = 0;

	public final Context context;
	public final float density;

	public TextView textView = null;

	public final Handler handler = new Handler(Looper.getMainLooper());

	public int viewWidth = NO_VALUE;
	public int viewHeight = NO_VALUE;

	public OverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		this.density = this.context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Returns the label, or null before it exists, in which case a creation task is posted;
	 * repeated calls before that task runs post more tasks, and the guard inside turns those into
	 * no-ops.
	 */
	private synchronized TextView getTextView() {
		if (this.textView == null) {
			// the text view is created on the main thread; until then null is returned
			this.handler.post(() -> {
				// an earlier posted creation may have run since
				if (this.textView != null) return;
				this.textView = new TextView(context);
				this.textView.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
				addView(this.textView);
			});
		}
		return this.textView;
	}

	private void setStyles(JSONObject style) throws JSONException {
		// getJSONObject throws JSONException when "position" or "color" is missing, so a bad style
		// fails here on the caller's thread and nothing is posted.
		JSONObject jsonPosition = style.getJSONObject("position");
		JSONObject jsonColor = style.getJSONObject("color");
		// The whole style object is passed as the size argument, and applyStyles reads "size" from
		// it.
		this.handler.post(() -> applyStyles(this, style, jsonColor, jsonPosition));
	}

	public static void applyStyles(OverlayView self, JSONObject jsonSize, JSONObject jsonColor, JSONObject jsonPosition) {
		try {
			TextView textView = self.getTextView();
			if (textView == null) {
				// The creation was posted just before, so the styles are applied again after it.
				self.handler.post(() -> applyStyles(self, jsonSize, jsonColor, jsonPosition));
				return;
			}

			{
				// size is a percentage of the view width in dp: with viewWidth 1080 px, density 3
				// and size 5, 1080 / 3 * 0.05 gives 18, which setTextSize takes as scaled pixels.
				double size = jsonSize.getDouble("size") / 100;	//%周り
				float textSize = (float) (self.viewWidth / self.density * size);
				textView.setTextSize(textSize);
			}

			{
				// White stays when any of a, r, g or b is missing or not a number; alpha is a 0 to
				// 1 fraction, so 0.5 becomes (int) 127.5 = 127.
				int code = Color.WHITE;
				try {
					code = Color.argb((int) (jsonColor.getDouble("a") * 255.0), jsonColor.getInt("r"),
							jsonColor.getInt("g"), jsonColor.getInt("b"));
				} catch (JSONException e) {
				}
				textView.setTextColor(code);
			}

			{
				// x and y are percentages of the measured size: x 25 on a 1080-px-wide view puts
				// the label's left edge at 270 px.
				double x = jsonPosition.getDouble("x") / 100;
				textView.setX((float)(x * self.viewWidth));

				double y = jsonPosition.getDouble("y") / 100;
				textView.setY((float)(y * self.viewHeight));
			}
		} catch (Exception e) {
			// Any failure hides the text, for instance a missing key.
			self.handler.post(() -> hideText(self));
		}
	}

	/**
	 * Posted so the text is set on the main thread, whichever thread calls.
	 */
	private void setText(String text) {
		this.handler.post(() -> applyText(this, text));
	}

	public static void applyText(OverlayView self, String text) {
		TextView textView = self.getTextView();
		if (textView != null) {
			textView.setText(text);
		} else {
			// set again after the creation posted just before
			self.handler.post(() -> applyText(self, text));
		}
	}

	public static void hideText(OverlayView self) {
		// When the label does not exist yet there is nothing to hide, but this call still posts
		// its creation.
		TextView textView = self.getTextView();
		if (textView != null) {
			textView.setVisibility(INVISIBLE);
		}
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// These are the sizes offered by the parent's specs, not the measured dimensions.
		this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);
	}

	/**
	 * onLayout, onViewAdded, onFocusChanged and onConfigurationChanged only defer to
	 * RelativeLayout; being final, they cannot be overridden by subclasses.
	 */
	@Override
	public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public final void onViewAdded(View child) {
		super.onViewAdded(child);
	}

	@Override
	public final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
