package alverel.agyei.liz.meyadeliveryapp.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.util.AttributeSet
import android.view.View
import com.mapbox.android.gestures.Utils
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import alverel.agyei.liz.meyadeliveryapp.R

/**
 * Custom view to display rounded images
 */
class RoundedImageView : View, Target {


    private var drawable : Drawable? = null

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    constructor(context: Context) : this(context, null)

    private fun setDrawable(value: Drawable?) {
        this.drawable = value
        // postInvalidate may be called from any thread and schedules onDraw to show the new
        // drawable.
        this.postInvalidate()
    }

    /**
     * @param url is used to request the actual image
     *
     * This method determines the image to display based on the availability of an image URL
     */
    fun loadImage(url: String?) {
        // A null URL skips Picasso and shows the avatar at once.
        if(url == null) {
            this.setDrawable(ContextCompat.getDrawable(this.context, R.mipmap.avatar))
        }
        else {
            Picasso.get().load(url)
                .placeholder(R.mipmap.avatar)
                .error(R.mipmap.avatar)
                .into(this)
        }
    }


    /**
     * @param resourceId of a drawable resource
     *
     * This method loads the image from a resource, or shows the avatar when none is given.
     */
    fun loadImage(resourceId: Int?) {
        if(resourceId == null) {
            this.setDrawable(ContextCompat.getDrawable(this.context, R.mipmap.avatar))
        }
        else {
            Picasso.get().load(resourceId)
                .placeholder(R.mipmap.avatar)
                .error(R.mipmap.avatar)
                .into(this)
        }
    }

    /**
     * @param resourceUri of the image
     *
     * This method loads the image from a URI, or shows the avatar when none is given.
     */
    fun loadImage(resourceUri : Uri?) {
        if(resourceUri == null) {
            this.setDrawable(ContextCompat.getDrawable(this.context, R.mipmap.avatar))
        }
        else {
            Picasso.get().load(resourceUri)
                .placeholder(R.mipmap.avatar)
                .error(R.mipmap.avatar)
                .into(this)
        }
    }

    /**
     * @param canvas of type Canvas
     *
     * This method sets the bounds of the drawable and draws it
     */
    override fun onDraw(canvas: Canvas) {
        // Bounds are reset on every draw so the drawable always fills the view's current size; a
        // null drawable leaves the view blank.
        this.drawable?.setBounds(0, 0, this.width, this.height)
        this.drawable?.draw(canvas)
    }


    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        this.setDrawable(placeHolderDrawable)
    }

    /**
     * With the error set above, a failed load shows the avatar.
     */
    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        this.setDrawable(errorDrawable)
    }

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        val drawable = RoundedBitmapDrawableFactory.create(this.resources, bitmap)
        // The radius is half the bitmap width passed through dpToPx; a 200-wide bitmap passes 100.
        drawable.cornerRadius = Utils.dpToPx((drawable.bitmap?.width!! / 2).toFloat())
        this.setDrawable(drawable)
    }
}
