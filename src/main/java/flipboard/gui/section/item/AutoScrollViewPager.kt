/*
 * Runs a card carousel that loops forever and advances by itself. setCardSections wraps the
 * sections with a copy of the last card in front and a copy of the first card at the end. When a
 * scroll settles on either copy, the page change listener jumps without animation to the real card
 * that copy mirrors. A self-reposting runnable moves one page every five seconds; it starts on
 * attach or after a touch ends, and stops on touch, detach or temporary detach. Scrolls are slowed
 * by swapping ViewPager's internal scroller for one that multiplies their duration.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.CardSectionPagerAdapter
import flipboard.model.ConfigSection
import flipboard.util.Logger

class AutoScrollViewPager(context: Context) : ViewPager(context) {

    private var pageCount: Int = 0
    /**
     * Index of the page being shown or scrolled to. It starts at 1, the first real card after the
     * leading copy.
     */
    private var currentPage: Int = 1

    private var autoScrollRunnable: Runnable = object : Runnable {
        override fun run() {
            // May step onto the trailing copy, which the idle handler then swaps for page 1.
            currentPage += 1
            setCurrentItem(currentPage, true)
            // Reposting keeps the loop going until removeCallbacks in stopAutoScroll breaks the
            // chain.
            postDelayed(this, 5000L)
        }
    }

    init {
        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Index of the real last card. Example: sections A, B, C become C, A, B, C, A,
                    // so pageCount is 5 and lastCard is 3. Settling on 0 jumps to 3, and settling
                    // on 4 jumps to 1.
                    val lastCard = pageCount - 2

                    if (currentItem == 0) {
                        setCurrentItem(lastCard, false)
                        currentPage = lastCard
                    } else if (currentItem > lastCard) {
                        setCurrentItem(1, false)
                        currentPage = 1
                    } else {
                        currentPage = currentItem
                    }
                }
            }

            override fun onPageSelected(position: Int) = Unit
        })

        // Replace the pager's scroller with one that stretches scroll durations
        try {
            val duration = ViewPager::class.java.getDeclaredField("mScroller")
            duration.isAccessible = true
            val interpolator = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolator.isAccessible = true

            val scroller = FixedSpeedScroller(context, interpolator.get(null) as Interpolator)
            // A factor of 3.0 turns a 200 ms scroll into 600 ms. If either field lookup fails, the
            // exception is logged and the stock scroller stays.
            scroller.setSpeedFactor(3.0)
            duration.set(this, scroller)
        } catch (e: NoSuchFieldException) {
            Logger.main.debug(e)
        } catch (e: IllegalAccessException) {
            Logger.main.debug(e)
        }
    }

    fun startAutoScroll(delayMillis: Long) {
        // Clearing first means repeated calls never leave two chains of the runnable posted.
        stopAutoScroll()
        // Nothing starts until setCardSections has set pageCount.
        if (pageCount > 0) {
            currentItem = currentPage
            postDelayed(autoScrollRunnable, delayMillis)
        }
    }

    fun stopAutoScroll() {
        removeCallbacks(autoScrollRunnable)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAutoScroll(2000L)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoScroll()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        stopAutoScroll()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> stopAutoScroll()
            MotionEvent.ACTION_MOVE -> stopAutoScroll()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> startAutoScroll(5000L)
        }
        return super.onTouchEvent(ev)
    }

    fun setCardSections(cardSections: List<ConfigSection>) {
        val mutableList = ArrayList<ConfigSection>()
        // Needs a non-empty list: with no sections, the index -1 lookup throws.
        mutableList.add(cardSections[cardSections.size - 1])
        mutableList.addAll(cardSections)
        mutableList.add(cardSections[0])

        val pageAdapter = CardSectionPagerAdapter(context, mutableList)
        adapter = pageAdapter

        pageCount = pageAdapter.count
    }

    companion object

    private class FixedSpeedScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

        private var speedFactor = 1.0

        fun setSpeedFactor(factor: Double) {
            speedFactor = factor
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, (duration * speedFactor).toInt())
        }
    }
}
