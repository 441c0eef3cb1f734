/*
 * Shows one booking in a dialog and, for a driver whose booking is in an editable state, lets them
 * change the container number, return date and chassis and manage the booking's photos.
 * onCreateDialog picks each field's mode from the booking status, the isDriver flag and
 * booking.editable, then loads the photo list into a paging RecyclerView through coroutines on
 * MainScope. Save hands the edited values to the hosting context's BookingDialogListener, which
 * onAttach requires, with null for fields that were read-only. Photo taps either open
 * ImagesActivity or store deletedImage and show a ConfirmDialog, after which deleteImage removes
 * the photo; a camera result with PickedCount above zero reloads the list.
 */
package com.sollerel.cargoloopandroid

import adapters.BookingImagesAdapter
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import classlib.IBooking
import classlib.IBookingImage
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class BookingDialog(private val booking : IBooking = IBooking(), private val isDriver : Boolean = false) : DialogFragment() {

    /**
     * Receives the Save result; each argument is null when that field was not editable for the
     * booking's status, and otherwise holds the trimmed text or the chosen spinner entry.
     */
    interface BookingDialogListener {
        fun onBookingDialogAction(dialog: DialogFragment, containerNumber: String?, date: String?, chassis: String?)
    }

    private lateinit var listener: BookingDialogListener
    private lateinit var app: CargoLoop
    private lateinit var imageView: RecyclerView
    /**
     * Main-thread scope, so the coroutines below can touch images and the RecyclerView directly;
     * it is cancelled in onDestroy.
     */
    private val scope = MainScope()

    /**
     * Backing list shared with BookingImagesAdapter; it is mutated in place and the adapter
     * notified, never replaced, so the adapter keeps seeing the same list.
     */
    private val images = ArrayList<IBookingImage>()
    private var imageIndex = 0
    private var deletedImage: IBookingImage? = null
    /**
     * Set in onCreateDialog from the status before getImages or the upload button use it; it is
     * sent to getList and to CameraActivity as ImageType2.
     */
    private lateinit var imageType: String

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host activity must implement the listener; otherwise the cast failure is
            // rethrown with a message naming the context.
            listener = context as BookingDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement BookingDialogListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        closeIfRestored(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending getList or delete so it doesn't update views after the fragment is gone.
        scope.cancel()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw IllegalStateException("Activity cannot be null")

        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_booking, null)

        val containerValue = view.findViewById<TextView>(R.id.containerValue)
        val containerText = view.findViewById<EditText>(R.id.containerText)
        val bookingValue = view.findViewById<TextView>(R.id.bookingValue)
        val dateLabel = view.findViewById<TextView>(R.id.dateLabel)
        val dateValue = view.findViewById<TextView>(R.id.dateValue)
        val dateSpinner = view.findViewById<Spinner>(R.id.dateSpinner)
        val locationLabel = view.findViewById<TextView>(R.id.locationLabel)
        val locationValue = view.findViewById<TextView>(R.id.locationValue)
        val driverValue = view.findViewById<TextView>(R.id.driverValue)
        val chassisValue = view.findViewById<TextView>(R.id.chassisValue)
        val chassisText = view.findViewById<EditText>(R.id.chassisText)
        val equipmentSizeValue = view.findViewById<TextView>(R.id.equipmentSizeValue)
        val uploadButton = view.findViewById<TextView>(R.id.uploadButton)

        imageView = view.findViewById(R.id.imageView)

        app = requireActivity().applicationContext as CargoLoop

        val today = Date()
        val pickUpDate = SimpleDateFormat("MM/dd/yyyy", Locale.US).format(today)
        val returnDate = if (!booking.date.isNullOrBlank()) booking.date!! else pickUpDate
        // Spinner entries: index 0 is an empty string and index 1 is the booking date, or today's
        // date in MM/dd/yyyy when the booking has none. Save reads the chosen entry back by
        // position.
        val runningDates = arrayListOf<String>("", returnDate)

        // Any status except the three pickup statuses counts as the return side, e.g.
        // ReservedReturn gives the Return labels and image type L.
        if ((booking.status != "ReadyPickUp") &&
                (booking.status != "ReservedPickUp") &&
                (booking.status != "PickedUp")) {
            dateLabel.text = "Return Date:"
            locationLabel.text = "Return Location:"
            imageType = "L"
        } else {
            dateLabel.text = "Pickup Date:"
            locationLabel.text = "Pickup Location:"
            imageType = "E"
        }
        bookingValue.text = booking.bookingNumber
        // Appends to any filters set in the layout instead of replacing them.
        containerText.filters += InputFilter.AllCaps()
        locationValue.text = booking.location
        driverValue.text = booking.driverName
        equipmentSizeValue.text = booking.equipmentSize

        // The container number is editable only for a driver on ReservedPickUp, or on PickedUp
        // while booking.editable holds.
        if (isDriver && ((booking.status == "ReservedPickUp") ||
                        ((booking.status == "PickedUp") && booking.editable))) {
            containerValue.visibility = View.GONE
            containerText.setText(booking.containerNumber)
            containerText.visibility = View.VISIBLE
        } else {
            containerValue.text = booking.containerNumber
            containerValue.visibility = View.VISIBLE
            containerText.visibility = View.GONE
        }

        if (isDriver && ((booking.status == "ReservedReturn") ||
                        ((booking.status == "Returned") && booking.editable))) {
            dateValue.visibility = View.GONE
            val adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, runningDates)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            dateSpinner.adapter = adapter
            // ReservedReturn starts on the empty entry, Returned on the existing date.
            if (booking.status == "ReservedReturn") dateSpinner.setSelection(0) else dateSpinner.setSelection(1)
            dateSpinner.visibility = View.VISIBLE
        } else {
            dateValue.text = booking.date
            dateValue.visibility = View.VISIBLE
            dateSpinner.visibility = View.GONE
        }

        if (isDriver && ((booking.status == "ReservedPickUp") ||
                        (booking.status == "ReservedReturn") ||
                        (((booking.status == "PickedUp") || (booking.status == "Returned")) && booking.editable))) {
            chassisValue.visibility = View.GONE
            chassisText.setText(booking.chassis)
            chassisText.visibility = View.VISIBLE
        } else {
            chassisValue.text = booking.chassis
            chassisValue.visibility = View.VISIBLE
            chassisText.visibility = View.GONE
        }

        // Union of the container and date conditions, the same as the chassis one; it decides the
        // image delete buttons, the upload button and whether Save or OK is shown.
        val editable = isDriver && ((booking.status == "ReservedPickUp") ||
                (booking.status == "ReservedReturn") ||
                (((booking.status == "PickedUp") || (booking.status == "Returned")) && booking.editable))

        val snapHelper = PagerSnapHelper()
        // Snaps scrolling so one image sits in view at a time.
        snapHelper.attachToRecyclerView(imageView)
        // imageViewOnItemClickListener is a property initialized at construction, so it is already
        // set here even though it is declared below.
        val viewAdapter = BookingImagesAdapter(images, editable, imageViewOnItemClickListener)
        imageView.adapter = viewAdapter
        getImages()

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setView(view)

        if (editable) {
            uploadButton.visibility = View.VISIBLE
            uploadButton.setOnClickListener {
                val intent = Intent(context, CameraActivity::class.java)
                intent.putExtra("UnitID", booking.id)
                intent.putExtra("UnitType", "Booking")
                intent.putExtra("PickedType", "Image")
                intent.putExtra("ImageType2", imageType)
                cameraResult.launch(intent)
            }
            // isDriver is not rechecked inside Save because this branch runs only when editable is
            // true, which requires it. Example: status Returned with booking.editable true gives
            // container null, the spinner's date and the trimmed chassis.
            builder.setNegativeButton("Cancel", null)
                    .setPositiveButton("Save") { dialog, _ ->
                        val newContainer = if ((booking.status == "ReservedPickUp") || ((booking.status == "PickedUp") && booking.editable)) {
                            containerText.text.toString().trim().uppercase()
                        } else {
                            null
                        }
                        val newDate = if ((booking.status == "ReservedReturn") || ((booking.status == "Returned") && booking.editable)) {
                            // Position 0 yields an empty string, not null.
                            runningDates[dateSpinner.selectedItemPosition]
                        } else {
                            null
                        }
                        val newChassis = if ((booking.status == "ReservedPickUp") ||
                                (booking.status == "ReservedReturn") ||
                                (((booking.status == "PickedUp") || (booking.status == "Returned")) && booking.editable)) {
                            chassisText.text.toString().trim()
                        } else {
                            null
                        }
                        // As an AlertDialog button, the dialog dismisses itself after this handler
                        // returns.
                        listener.onBookingDialogAction(this, newContainer, newDate, newChassis)
                    }
        } else {
            uploadButton.visibility = View.GONE
            builder.setPositiveButton("OK", null)
        }
        return builder.create()
    }
    private val imageViewOnItemClickListener = View.OnClickListener { v: View ->
        val holder = v.tag as BookingImagesAdapter.BookingImagesItemHolder
        // The cast relies on each clicked view's tag holding its row's holder, so one listener
        // serves both the delete button and the image in every row.
        imageIndex = holder.adapterPosition
        if (v == holder.deleteButton) {
            // Stored so deleteImage, which runs after the confirmation dialog, removes the image that
            // was tapped, even when an earlier delete has moved it in the list meanwhile.
            deletedImage = images[imageIndex]
            val confirmDialog = ConfirmDialog("Do you want to delete the picture?")
            confirmDialog.show(parentFragmentManager, TAG_DELETE_IMAGE)
        } else {
            // The viewer gets only the URLs, in list order, plus the tapped index to open at.
            val imageList : ArrayList<String?> = arrayListOf()
            for (image in images) {
                imageList.add(image.url)
            }
            val intent = Intent(context, ImagesActivity::class.java)
            intent.putExtra("ImageIndex", imageIndex)
            intent.putExtra("Images", imageList)
            startActivity(intent)
        }
    }

    private fun getImages() {
        images.clear()
        // Clearing and hiding first means that a reload after a camera upload shows nothing until
        // the new list arrives.
        imageView.adapter!!.notifyDataSetChanged()
        imageView.visibility = View.GONE
        scope.launch {
            IBookingImage.getList(booking.id!!, imageType, app.cookie)?.run {
                // Inside run, images is the returned object's own list, while the dialog's list is
                // reached through this@BookingDialog. A null or empty result leaves the view
                // hidden.
                if (images.size > 0) {
                    this@BookingDialog.images.addAll(this.images)
                    imageView.adapter!!.notifyDataSetChanged()
                    imageView.visibility = View.VISIBLE
                }
            }
        }
    }

    fun deleteImage() {
        // Read before the call suspends, since a tap meanwhile stores another image.
        val image = deletedImage!!
        scope.launch {
            IBookingImage.delete(image.id!!, app.cookie)?.let {
                // The image is dropped locally only when the response reports logged as true; a
                // null response or false leaves the list unchanged.
                if ((it.logged != null) && it.logged) {
                    images.remove(image)
                    imageView.adapter!!.notifyDataSetChanged()
                    // Hides the pager once the last image is gone, matching getImages.
                    if (images.size == 0) {
                        imageView.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Registered as a property initializer, so registration happens at construction, before the
     * fragment is created, as the Activity Result API requires.
     */
    private val cameraResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data!!
            // Reloads the whole list only when the camera reports at least one picked image.
            if (data.getIntExtra("PickedCount", 0) > 0) {
                getImages()
            }
        }
    }

    companion object {
        /**
         * Fragment tag under which the delete ConfirmDialog is shown.
         */
        const val TAG_DELETE_IMAGE = "DELETE_IMAGE"
    }

}
