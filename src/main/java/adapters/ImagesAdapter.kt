/*
 * Binds a list of image URLs into items whose image can be pinch-zoomed between 1x and 3x, toggled
 * between those scales by a double tap, and panned within its zoomed bounds. One touch listener,
 * shared by every item frame, records the touched frame and its first child in scaleFrame and
 * scaleView and then feeds each event to a scale detector and a gesture detector, whose callbacks
 * act on those two fields. Along the way it tells the parent whether it may take over the touch,
 * so unzoomed drags and drags at a zoomed edge reach the parent, while other drags pan the image.
 * A confirmed single tap is forwarded to the hosting context through ImagesAdapterListener.
 */
package adapters

import android.content.Context
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.sollerel.cargoloopandroid.R

import java.util.ArrayList

class ImagesAdapter(context: Context, private val urls: ArrayList<String>) :
    RecyclerView.Adapter<ImagesAdapter.ImagesItemHolder>() {

    inner class ImagesItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val imageFrame: FrameLayout = itemView.findViewById(R.id.imageFrame)
        val imageView: SimpleDraweeView = itemView.findViewById(R.id.imageView)

        init {
            // Every holder registers the same adapter-wide listener, so both gesture detectors are
            // shared by all items.
            imageFrame.setOnTouchListener(touchListener)
        }
    }
    /**
     * Both are reassigned on every touch before the detectors run, so the detector callbacks
     * always act on the item last touched.
     */
    private lateinit var scaleFrame: FrameLayout
    private lateinit var scaleView: SimpleDraweeView

    interface ImagesAdapterListener {
        fun onImagesAdapterAction()
    }
    private val listener: ImagesAdapterListener

    private val scaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // scaleX and scaleY are always set together, so X alone gives the current scale. It is
            // multiplied by this step's change and clamped to 1..3; for example, 2.5 with a
            // detector factor of 1.5 gives 3.75, which is stored as 3.
            var scaleFactor = scaleView.scaleX
            scaleFactor *= detector.scaleFactor

            // zoom at x3.0 maximum
            scaleFactor = if (scaleFactor < 1f) 1f else scaleFactor
            scaleFactor = if (scaleFactor > 3f) 3f else scaleFactor

            // Scale view
            scaleView.scaleX = scaleFactor
            scaleView.scaleY = scaleFactor
            return true
        }
    }

    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // This fires only for a tap that did not become a double tap.
            listener.onImagesAdapterAction()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Any scale below 3 jumps to 3, and 3 goes back to 1; for example, 1.8 becomes 3.
            // Translation is reset so the image is centered after either change.
            var scaleFactor = scaleView.scaleX
            scaleFactor = if (scaleFactor < 3f) 3f else 1f

            scaleView.scaleX = scaleFactor
            scaleView.scaleY = scaleFactor
            scaleView.translationX = 0f
            scaleView.translationY = 0f
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val view = scaleView
            // These give how far the view may shift each way before a scaled edge moves inside its
            // unscaled bounds. A width of 1000 at scale 3 gives (1000 × 2) / 2 = 1000; at scale 1
            // the limit is 0, so the image cannot move.
            val maxTranslateX = (view.width * (view.scaleX - 1f)) / 2
            val maxTranslateY = (view.height * (view.scaleY - 1f)) / 2

            // A drag that pushes further past a limit the view already sits at is released to the
            // parent, and any other drag is claimed for panning. At scale 1 every horizontal drag
            // falls in the first case, because translation is pinned at 0.
            if ((distanceX > 0f && view.translationX <= -maxTranslateX)
                || (distanceX < 0f && view.translationX >= maxTranslateX)) {
                // Allow parent view to intercept to change page, only when the view is not zoomed or is at the horizontal edge
                scaleFrame.parent.requestDisallowInterceptTouchEvent(false)
            } else {
                // Disable parent view to intercept touch event with children views
                scaleFrame.parent.requestDisallowInterceptTouchEvent(true)
            }

            // Scroll distances are the previous position minus the current one, so they are
            // subtracted. For example, translationX 900 with distanceX -200 gives 1100, which is
            // clamped to 1000.
            var translateX = view.translationX - distanceX
            translateX = if (translateX < -maxTranslateX) -maxTranslateX else translateX
            translateX = if (translateX > maxTranslateX) maxTranslateX else translateX

            var translateY = view.translationY - distanceY
            translateY = if (translateY < -maxTranslateY) -maxTranslateY else translateY
            translateY = if (translateY > maxTranslateY) maxTranslateY else translateY

            view.translationX = translateX
            view.translationY = translateY
            return true
        }
    }

    private val scaleDetector = ScaleGestureDetector(context, scaleListener)
    private val gestureDetector = GestureDetector(context, gestureListener)

    /**
     * This runs for every event on any item frame. The frame's first child must be the
     * SimpleDraweeView, or the cast throws.
     */
    private val touchListener = View.OnTouchListener { view, event ->
        scaleFrame = view as FrameLayout
        scaleView = scaleFrame.getChildAt(0) as SimpleDraweeView

        // Multi-touch or an already-zoomed image keeps the gesture; otherwise the parent may
        // intercept. Both branches feed both detectors, so a pinch or double tap can still start
        // from 1x.
        if (event.pointerCount > 1 || scaleView.scaleX > 1f) {
            // Disable parent view to intercept touch event with children views
            scaleFrame.parent.requestDisallowInterceptTouchEvent(true)

            scaleDetector.onTouchEvent(event)
            gestureDetector.onTouchEvent(event)
        } else {
            // Allow parent view to intercept to change page, only when the view is not zoomed
            scaleFrame.parent.requestDisallowInterceptTouchEvent(false)

            scaleDetector.onTouchEvent(event)
            gestureDetector.onTouchEvent(event)
        }
        // Consuming every event lets the detectors see the whole sequence from the first down
        // event.
        true
    }

    init {
        // A context that does not implement ImagesAdapterListener makes construction fail with a
        // ClassCastException.
        listener = context as ImagesAdapterListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImagesItemHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.activity_images_item, parent, false)
        return ImagesItemHolder(view)
    }

    override fun onBindViewHolder(holder: ImagesItemHolder, position: Int) {
        val url = this.urls[position]

        // Keeping holders out of the recycle pool stops scale and translation left on one image
        // from being carried over to another URL.
        holder.setIsRecyclable(false)
        holder.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        holder.imageView.setImageURI(url)
    }

    override fun getItemCount(): Int {
        return this.urls.size
    }
}
