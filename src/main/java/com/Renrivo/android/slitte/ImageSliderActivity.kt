package com.Renrivo.android.slitte

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.Renrivo.android.slitte.data.model.SliderImage
import com.Renrivo.android.slitte.databinding.ErrorLayoutImageSliderBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * The image viewer (showImageViewer): swipes through the pictures ("images"), starting at
 * "startIndex"; the title shows the picture's title. A picture that fails to load shows the error
 * view, whose button closes the viewer.
 */
class ImageSliderActivity : BaseFragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val images: ArrayList<SliderImage> = intent.getParcelableArrayListExtra("images") ?: ArrayList()
        val pager = ViewPager(this)
        pager.id = View.generateViewId()
        setContentView(pager)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = images.size
            override fun isViewFromObject(view: View, item: Any) = view === item
            override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val page = FrameLayout(this@ImageSliderActivity)
                val image = ImageView(this@ImageSliderActivity)
                page.addView(image, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                load(images[position], image, page)
                container.addView(page)
                return page
            }
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                title = images[position].title ?: ""
            }
        })
        val start = intent.getIntExtra("startIndex", 0).coerceIn(0, maxOf(images.size - 1, 0))
        pager.currentItem = start
        if (images.isNotEmpty()) title = images[start].title ?: ""
    }

    private fun load(picture: SliderImage, image: ImageView, page: FrameLayout) {
        var request = Glide.with(this).load(picture.source)
        if (picture.isPreventCache) request = request.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
        request.listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                val error = ErrorLayoutImageSliderBinding.inflate(layoutInflater, page, true)
                error.errorText.text = picture.description ?: picture.source
                error.errorButton.setOnClickListener { finish() }
                return false
            }

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean) = false
        }).into(image)
        image.contentDescription = picture.description
    }
}
