/*
 * Checks that the three shared interpolators have the expected types, and checks the interpolation
 * helpers on sample values.
 */
package animation

import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterpolatorUtilsTest {
    @Test
    fun interpolatorsAreAndroidxOnesAndTheLerpsComputeAsDocumented() {
        assertTrue(InterpolatorUtils.curveInterpolator is FastOutSlowInInterpolator)
        assertTrue(InterpolatorUtils.secondCurveInterpolator is FastOutLinearInInterpolator)
        assertTrue(InterpolatorUtils.thirdCurveInterpolator is LinearOutSlowInInterpolator)
        assertEquals(2.5f, InterpolatorUtils.lerp(0f, 10f, 0.25f), 0f)
        // For 3 in the range 2 to 6 the fraction is (3 − 2) / (6 − 2) = 0.25, giving 25; 1 and 9
        // lie outside the range and clamp to 0 and 100.
        assertEquals(25f, InterpolatorUtils.lerpClamped(0f, 100f, 2f, 6f, 3f), 0f)
        assertEquals(0f, InterpolatorUtils.lerpClamped(0f, 100f, 2f, 6f, 1f), 0f)
        assertEquals(100f, InterpolatorUtils.lerpClamped(0f, 100f, 2f, 6f, 9f), 0f)
        assertEquals(100f, InterpolatorUtils.lerpClamped(0f, 100f, 2f, 2f, 2.5f), 0f)
        // 10 + 0.26 × 10 = 12.6 gives 13, and 10 − 2.6 = 7.4 gives 7, so lerpInt rounds to the
        // nearest value rather than truncating.
        assertEquals(13, InterpolatorUtils.lerpInt(10, 20, 0.26f))
        assertEquals(7, InterpolatorUtils.lerpInt(10, 0, 0.26f))
    }
}
