package com.vallelix.feature.file.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.vallelix.api.GlideApp
import com.vallelix.module.data.model.domain.MessageModel
import nl.vallelix.vallelix.databinding.ActivityFullscreenImageBinding

/** One image, or a gallery to swipe through, full screen; the title names the image shown. */
class FullscreenImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityFullscreenImageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val urls = intent.getStringArrayListExtra(EXTRA_URLS).orEmpty()
        val names = intent.getStringArrayListExtra(EXTRA_NAMES).orEmpty()
        binding.imagesViewPager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }) {}

            override fun getItemCount() = urls.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                GlideApp.with(holder.itemView).load(urls[position]).into(holder.itemView as ImageView)
            }
        }
        binding.imagesViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                binding.imageNameTextView.text = names.getOrNull(position)
            }
        })
        binding.imagesViewPager.setCurrentItem(intent.getIntExtra(EXTRA_POSITION, 0), false)
        binding.imageNameTextView.text = names.getOrNull(binding.imagesViewPager.currentItem)
        binding.closeImageButton.setOnClickListener { finish() }
    }

    companion object {
        private const val EXTRA_URLS = "IMAGE_URLS"
        private const val EXTRA_NAMES = "IMAGE_NAMES"
        private const val EXTRA_POSITION = "POSITION"
        private const val EXTRA_TYPE = "MESSAGE_TYPE"

        fun getStartIntent(context: Context, position: Int, urls: List<String>, names: List<String?>, type: MessageModel.Type?): Intent =
            Intent(context, FullscreenImageActivity::class.java)
                .putStringArrayListExtra(EXTRA_URLS, ArrayList(urls))
                .putStringArrayListExtra(EXTRA_NAMES, ArrayList(names.map { it.orEmpty() }))
                .putExtra(EXTRA_POSITION, position)
                .putExtra(EXTRA_TYPE, type?.type)

        fun getStartIntent(context: Context, url: String, name: String, type: MessageModel.Type?): Intent =
            getStartIntent(context, 0, listOf(url), listOf(name), type)
    }
}
