package ads

import android.graphics.Bitmap
import android.graphics.PointF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FocusCropTransformationTest {
    private fun bitmap(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

    @Test
    fun cropsToViewAspectAndKeepsSameAspectSources() {
        // Larger than the view both ways: cropped to the view's pixel size, the source recycled.
        val wide = bitmap(400, 200)
        val cropped = FocusCropTransformation(100, 100, PointF(0.9f, 0.5f)).transform(wide)
        assertEquals(100 to 100, cropped.width to cropped.height)
        assertTrue(wide.isRecycled)

        // Smaller than the view: the view's aspect at the source's scale (300x300 view, 100x150 -> 100x100).
        val small = FocusCropTransformation(300, 300, PointF(0.5f, 0.5f)).transform(bitmap(100, 150))
        assertEquals(100 to 100, small.width to small.height)

        // Same aspect as the view: nothing to crop, the source comes back as it is.
        val square = bitmap(200, 200)
        assertSame(square, FocusCropTransformation(100, 100, PointF(0.5f, 0.5f)).transform(square))
    }

    @Test(expected = IllegalArgumentException::class)
    fun zeroSizeIsRejected() {
        FocusCropTransformation(0, 100, PointF(0.5f, 0.5f)).transform(bitmap(10, 10))
    }
}
