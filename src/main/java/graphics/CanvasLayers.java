/*
 * Forwards layer saves to Canvas.saveLayerAlpha, returning its save count, and declares a
 * one-method drawing callback.
 */
package graphics;

import android.graphics.Canvas;

public class CanvasLayers {

	public static int saveLayer(Canvas canvas, float left, float top, float right, float bottom, int alpha) {
		return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
	}

	public interface CanvasDrawer {
		void draw(Canvas canvas);
	}

}
