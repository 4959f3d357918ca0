/*
 * Holds shared interpolator instances and simple linear-interpolation helpers for float and int
 * values, with no state beyond the four static fields.
 */
package animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * 这里提供几个常用插值器
 *
 */
public abstract class InterpolatorUtils {

  public static final LinearInterpolator linearInterpolator = new LinearInterpolator();
  public static final FastOutSlowInInterpolator curveInterpolator = new FastOutSlowInInterpolator();
  public static final FastOutLinearInInterpolator secondCurveInterpolator = new FastOutLinearInInterpolator();
  public static final LinearOutSlowInInterpolator thirdCurveInterpolator = new LinearOutSlowInInterpolator();

  static {
    new DecelerateInterpolator();
  }

  public static float lerp(float start, float stop, float amount) {
    // This is not clamped, so an amount outside 0..1 extrapolates: lerp(10, 20, 1.5f) gives 25.
    return start + (stop - start) * amount;
  }

  /**
   * Maps sT from tStart..tStop onto sStart..sStop and clamps at both ends; (0, 100, 2, 4, 3) gives
   * u = 0.5 and 50. When tStart >= tStop, the early returns catch every sT, so the division never
   * sees a zero length.
   */
  public static float lerpClamped(float sStart, float sStop, float tStart, float tStop, float sT) {
    if (sT <= tStart) {
      return sStart;
    }
    if (sT >= tStop) {
      return sStop;
    }

    final float length = tStop - tStart;
    sT -= tStart;

    final float u = sT / length;
    return lerp(sStart, sStop, u);
  }

  public static int lerpInt(int start, int stop, float amount) {
    // Math.round rounds halves upward: lerpInt(0, 10, 0.25f) gives 3, and lerpInt(0, -10, 0.25f)
    // gives -2.
    return start + Math.round(amount * (stop - start));
  }
}
