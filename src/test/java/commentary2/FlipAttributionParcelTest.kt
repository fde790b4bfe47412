/*
 * Checks that a FlipAttribution written to a Parcel and read back keeps its fields, its section
 * link and that link's image, except the image's drawable. The attribution is compared apart from
 * its links, and each link apart from its image. The image is then checked one field at a time.
 */
package commentary2

import android.app.Application
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.os.Parcel
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlipAttributionParcelTest {
    @Test
    fun parcelCarriesEveryPropertyButTheImageDrawable() {
        // The image has a drawable set so that the test can show it is not written: getDrawable()
        // reads back null at the end.
        val image = ValidImage(
            listOf(240 to "https://img/s.jpg", 1024 to "https://img/l.jpg"), 1024, 768, intArrayOf(7, 9),
            PointF(0.25f, 0.5f), animated = true, drawable = ColorDrawable(0),
        )
        val link = ValidSectionLink("flipboard/magazine%2F1", "magazine", title = "Mag", image = image, isPrivate = true)
        val attribution = FlipAttribution("caption", listOf(link), "Ann", "https://a/av.png", "Mag", 42L, false, true)

        val parcel = Parcel.obtain()
        parcel.writeParcelable(attribution, 0)
        // The read must start at offset 0. After writing, the data position is left at the end of
        // the parcel.
        parcel.setDataPosition(0)
        val read = parcel.readParcelable<FlipAttribution>(FlipAttribution::class.java.classLoader)!!
        parcel.recycle()

        val readImage = read.sectionLinks!!.single().image!!
        // The links are set to null on both sides. Each link holds an image whose drawable is lost
        // in the round trip, so the links are compared separately below.
        assertEquals(attribution.copy(sectionLinks = null), read.copy(sectionLinks = null))
        assertEquals(link.copy(image = null), read.sectionLinks!!.single().copy(image = null))
        assertEquals(image.urlsBySize, readImage.urlsBySize)
        // Width, height and the colour ints are flattened into one list. For this image that is
        // 1024, 768, then 7 and 9.
        assertEquals(listOf(1024, 768, 7, 9), listOf(readImage.width, readImage.height) + readImage.colors.toList())
        assertEquals(PointF(0.25f, 0.5f), readImage.focusPoint)
        // needsFitCenter was not passed to the source image's constructor, and it reads back
        // false.
        assertEquals(listOf(true, false), listOf(readImage.animated, readImage.needsFitCenter))
        assertNull(readImage.getDrawable())
    }
}
