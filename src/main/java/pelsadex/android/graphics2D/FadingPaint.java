/*
 * A Paint whose color moves channel by channel from its current color toward a target color over a
 * set duration. Time passes only when the caller hands elapsed time to update. fadeTo records the
 * start color and resets the clock. fadeBounce does the same from a given color and sets bounce,
 * so each finished leg starts the reverse leg.
 */
package pelsadex.android.graphics2D;

import android.graphics.Color;
import android.graphics.Paint;

public class FadingPaint extends Paint {
	public static final int STATE_FINISHED = 1;
	public static final int STATE_FADING = 2;
	
	private int state = STATE_FINISHED;
	private int startColor;
	private int fadeColor;
	private long duration = 0;
	private long totalElapsed = 0;
	private boolean bounce = false;
	
	public FadingPaint() {
		super();
	}
	
	public FadingPaint(int color, Paint.Style style) {
		this();
		this.setColor(color);
		this.setStyle(style);
	}
	
	public boolean isFading() {
		return state == STATE_FADING;
	}
	
	public void fadeTo(int toColor, long duration) {
		state = STATE_FADING;
		bounce = false;
		totalElapsed = 0;
		startColor = this.getColor();
		fadeColor = toColor;
		this.duration = duration;
	}
	
	public void fadeBounce(int fromColor, int toColor, long duration) {
		this.setColor(fromColor);
		fadeTo(toColor, duration);
		bounce = true;
	}
	
	public void update(long elapsedTime) {
		int newAlpha, newRed, newGreen, newBlue;
		double proportion;
		if (state == STATE_FADING) {
			totalElapsed += elapsedTime;
			// Clamping makes the last step land exactly on the target color and lets the equality
			// check below end the leg.
			totalElapsed = Math.min(duration, totalElapsed);
			// Example: with duration 400 and totalElapsed 100 the proportion is 0.25, so a red
			// channel going from 200 to 0 becomes 200 + 0.25 * (-200) = 150.
			proportion = ((double)totalElapsed)/duration;
			newAlpha = (int)(Color.alpha(startColor) + 
					proportion*(Color.alpha(fadeColor) - Color.alpha(startColor)));
			newRed = (int)(Color.red(startColor) + 
					proportion*(Color.red(fadeColor) - Color.red(startColor)));
			newGreen = (int)(Color.green(startColor) + 
					proportion*(Color.green(fadeColor) - Color.green(startColor)));
			newBlue = (int)(Color.blue(startColor) + 
					proportion*(Color.blue(fadeColor) - Color.blue(startColor)));
			this.setARGB(newAlpha, newRed, newGreen, newBlue);
			if (totalElapsed == duration) {
				if (bounce) {
					// Each leg starts from the color just reached and heads back to the previous
					// start, so the fade keeps alternating until a plain fadeTo clears bounce.
					fadeBounce(fadeColor, startColor, duration);
				} else {
					// Once finished, update leaves the color at the target until the next fadeTo
					// or fadeBounce.
					state = STATE_FINISHED;
				}
			}
		}
	}
}
