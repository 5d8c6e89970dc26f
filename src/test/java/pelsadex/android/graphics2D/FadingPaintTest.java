/*
 * Checks that a FadingPaint fade from transparent black to opaque black over 250 time units
 * advances with each elapsed-time update, then stops fading and lands on the target colour.
 */
package pelsadex.android.graphics2D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fades that Solve's "pay attention" and "now you try" rest on. */
@RunWith(RobolectricTestRunner.class)
public class FadingPaintTest {
	@Test
	public void aFadeStepsWithElapsedTimeAndEndsExactlyOnItsColour() {
		FadingPaint paint = new FadingPaint(0x00000000, Paint.Style.FILL);
		paint.fadeTo(0xff000000, 250);
		paint.update(125);
		assertTrue(paint.isFading());
		// Halfway through, at 125 of 250, the alpha is 255 × 125 / 250 = 127.5, which the test
		// expects as 127.
		assertEquals(127, paint.getAlpha());
		paint.update(200); // past the end
		assertFalse(paint.isFading());
		assertEquals(0xff000000, paint.getColor());
	}
}
