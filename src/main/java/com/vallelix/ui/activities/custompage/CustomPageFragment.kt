/*
 * Shows one custom page, either a standalone placed page or a step of a journey, by loading it
 * through CustomPageViewModel and redrawing the screen for each PageState it emits. onCreateView
 * builds the view model, registers this fragment as the state observer, and starts the load only
 * when a network eid is stored; otherwise it pops the back stack. onChanged renders the title and
 * body, copies attachment data onto video spans, and acts on the permission, navigation and error
 * fields of the state. Tap listeners on the HTML view send links, images and translation toggles
 * to the view model and open videos directly, using the networkEid and pageRequest set during view
 * creation.
 */
package com.vallelix.ui.activities.custompage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.vallelix.controller.adapter.delegates.renderers.BodyTitleTranslationRenderer
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.getFileName
import com.vallelix.extensions.getFileUrl
import com.vallelix.extensions.getHlsUrl
import com.vallelix.extensions.getSrcUrl
import com.vallelix.extensions.getVideoEid
import com.vallelix.extensions.sendEventWithContentType
import com.vallelix.extensions.startActivityOrInform
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.module.data.model.domain.AttachmentModel
import com.vallelix.module.data.model.domain.LegacyVideoModel
import com.vallelix.ui.activities.VideoActivity
import com.vallelix.ui.models.CustomPageUiModel
import com.vallelix.ui.navigation.NavigateTo
import com.vallelix.ui.navigation.NavigateToImagesScreen
import com.vallelix.ui.navigation.toIntent
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.PermissionUtil
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.ViewBindingDelegate
import com.vallelix.viewmodel.ViewLifecycleAwareDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.vallelix.databinding.FragmentCustomPageBinding
import nl.vallelix.vallelix.databinding.MessageBodyTitleTranslationViewBinding
import org.wordpress.aztec.AztecAttributes
import org.wordpress.aztec.AztecText
import org.wordpress.aztec.spans.AztecVideoSpan

class CustomPageFragment : Fragment(), Observer<PageState> {

    companion object {
        /**
         * Puts stepEid into the pageEid argument next to a non-null journeyEid, so
         * createPageRequest later yields PageRequest.Journey for this instance.
         */
        fun getJourneyInstance(journeyEid: String, stepEid: String) = CustomPageFragment().apply {
            arguments = CustomPageFragmentArgs(pageEid = stepEid, journeyEid = journeyEid).toBundle()
        }
    }

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var analyticsWrapper: AnalyticsWrapper

    /**
     * The binding is tied to the fragment's view, so contentBinding and everything built from it
     * can only be used between view creation and destruction.
     */
    private val binding by ViewBindingDelegate(FragmentCustomPageBinding::bind)
    private val contentBinding: MessageBodyTitleTranslationViewBinding
        get() = binding.contentInclude

    /**
     * Built from the included content views through a view-lifecycle delegate, so each new view
     * gets a renderer wired to its own widgets; onChanged uses it only on the translation path.
     */
    private val translationRenderer: BodyTitleTranslationRenderer<CustomPageUiModel> by ViewLifecycleAwareDelegate {
        BodyTitleTranslationRenderer(
            context = requireContext(),
            bodyHtmlTextView = contentBinding.bodyHtmlTextView,
            titleTextView = contentBinding.titleTextView,
            seeTranslationImageView = contentBinding.seeTranslationLayout.seeTranslationImageView,
            seeTranslationTextView = contentBinding.seeTranslationLayout.seeTranslationTextView,
            translationLineView = contentBinding.translationLineView,
        )
    }

    private val args: CustomPageFragmentArgs by navArgs()
    /**
     * Assigned only in onCreateView when storage returns an eid; the other branch pops the back
     * stack without setting it.
     */
    private lateinit var networkEid: String
    private lateinit var viewModel: CustomPageViewModel

    /**
     * Records whether the rendered page currently carries a translation; the translation toggle in
     * setClickListeners reads it to choose between translating and removing.
     */
    private var isTranslated = false
    /**
     * Lazy, so the navigation args are read on first use and the same request object is reused for
     * loading, taps and translation calls.
     */
    private val pageRequest: PageRequest by lazy { createPageRequest() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection runs here so the factory, storage and analytics fields are set before
        // onCreateView reads them.
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view model is scoped to the fragment, but observation uses viewLifecycleOwner, so
        // states stop reaching onChanged once the view is destroyed.
        viewModel = ViewModelProvider(this, viewModelsFactory).get(CustomPageViewModel::class.java).apply {
            observeUiState(viewLifecycleOwner, this@CustomPageFragment)
        }

        val loadedNetworkEid = sharedStorageUtils.getNetworkEid()

        if (loadedNetworkEid != null) {
            networkEid = loadedNetworkEid
            // init receives the request before loadDynamicPage starts the load for the stored
            // network.
            viewModel.init(pageRequest)
            viewModel.loadDynamicPage(networkEid, pageRequest)
        } else {
            // Without a stored network eid nothing is loaded and the fragment leaves the back
            // stack.
            findNavController().popBackStack()
        }

        NetworkColorUtils.setDefaultProgressBarColor(binding.progressBar)
        setClickListeners()

        return binding.root
    }

    /**
     * Each emitted state redraws the whole page rather than applying a diff.
     */
    override fun onChanged(pageState: PageState) {
        val activity = requireActivity()

        // The attachment name to MIME type mapping is set on every state, before the body HTML is
        // set below.
        contentBinding.bodyHtmlTextView.setFileMapping(pageState.attachmentNameToMimeTypeMap)

        // Translation UI is shown only for placed pages; a journey step, for example one with
        // journeyEid "j1", always takes the else branch and shows its title in the action bar
        // instead.
        if (pageState.isPageTranslationsEnabled && (pageRequest is PageRequest.Default)) {
            (activity as? AppCompatActivity)?.supportActionBar?.title = ""
            contentBinding.titleTextView.visibility = View.VISIBLE
            contentBinding.seeTranslationLayout.root.visibility = View.VISIBLE

            translationRenderer.render(pageState.page)
            // The toggle treats the page as translated exactly when the state's page has a
            // non-null translation.
            isTranslated = pageState.page.translation != null
        } else {
            (activity as? AppCompatActivity)?.supportActionBar?.title = pageState.page.title
            contentBinding.titleTextView.visibility = View.GONE
            contentBinding.seeTranslationLayout.root.visibility = View.GONE

            contentBinding.bodyHtmlTextView.setHtml(pageState.page.body)
            isTranslated = false
        }

        // Runs after the body is set because it searches the video spans of the text just
        // rendered.
        overwriteVideoSpans(pageState.attachments)

        // Each event field is read through get(pageState), and the action runs only when that
        // returns non-null.
        pageState.askForStoragePermission.get(pageState)?.let {
            PermissionUtil.ensureStoragePermission(activity)
        }

        pageState.navigateTo.get(pageState)?.let { navigateTo(it, activity) }

        if (pageState.isLoading) {
            binding.progressBar.show()
        } else {
            binding.progressBar.hide()
        }

        // A parent fragment implementing CustomPageErrorListener takes load errors together with
        // the page eid from args; otherwise the generic handler shows them.
        pageState.error.get(pageState)?.let { error ->
            val listener = parentFragment as? CustomPageErrorListener
            when {
                listener != null -> {
                    listener.onError(error, args.pageEid)
                }
                else -> {
                    ErrorHandler.handleError(activity, error)
                }
            }
        }

        // Translation errors always go to ErrorHandler, never to the parent listener.
        pageState.translationError.get(pageState)?.let { error ->
            ErrorHandler.handleError(activity, error)
        }
    }

    private fun overwriteVideoSpans(attachments: List<AttachmentModel>) {
        // Copy the HLS url, file url and name of each video attachment onto its matching video span.
        attachments.filterIsInstance<LegacyVideoModel>().forEach { legacyVideoModel ->
            val videoSpan = contentBinding.bodyHtmlTextView.videoSpans.find {
                // Matches a span by its video eid attribute; find takes the first match, and
                // attachments with no matching span are skipped.
                it.attributes.getVideoEid() == legacyVideoModel.eid
            }
            // A missing HLS url is stored as an empty string, while url and name are copied as
            // they are.
            videoSpan?.attributes?.let { attributes ->
                attributes.setValue("hls_url", legacyVideoModel.hls ?: "")
                attributes.setValue("file_url", legacyVideoModel.url)
                attributes.setValue("file_name", legacyVideoModel.name)
            }
        }
    }

    /**
     * Image screens open the fullscreen slider from here; any other target becomes an Intent
     * through toIntent with the current networkEid, and a null Intent starts nothing.
     */
    private fun navigateTo(navigateTo: NavigateTo, activity: FragmentActivity) {
        // Process NavigateToImageScreen screens separately
        if (navigateTo is NavigateToImagesScreen) {
            val currentImagePosition = navigateTo.position
            val imageNames = navigateTo.imageNames
            val imageUrls = navigateTo.imageUrls

            navigateToSliderScreen(currentImagePosition, imageUrls, imageNames)
        } else {
            toIntent(navigateTo, activity, networkEid)?.let { activity.startActivityOrInform(it) }
        }
    }

    private fun navigateToSliderScreen(
        currentImagePosition: Int,
        fileUrls: List<String>,
        imageNames: List<String>
    ) {
        // The slider opens at currentImagePosition and receives the urls and names from the
        // navigation event; the last argument is passed as null.
        startActivity(
            FullscreenImageActivity.getStartIntent(
                requireContext(),
                currentImagePosition,
                fileUrls,
                imageNames,
                null
            )
        )
    }

    /**
     * Called once per view creation, so the listeners are attached to the current view's widgets.
     */
    private fun setClickListeners() {
        with(contentBinding) {
            bodyHtmlTextView.isLinkTapEnabled = true
            bodyHtmlTextView.setLinkTappedListener(this@CustomPageFragment) { url -> viewModel.onLinkClicked(networkEid, url) }
            bodyHtmlTextView.setOnImageTappedListener(object : AztecText.OnImageTappedListener {
                override fun onImageTapped(attrs: AztecAttributes, naturalWidth: Int, naturalHeight: Int) {
                    // Taps on images without a source url are ignored.
                    val imageUrl = attrs.getSrcUrl() ?: return
                    viewModel.onImageClicked(networkEid, pageRequest.pageEid, imageUrl)
                }
            })
            bodyHtmlTextView.setOnVideoTappedListener(object : AztecText.OnVideoTappedListener {
                override fun onVideoTapped(attrs: AztecAttributes) {
                    // A video tap opens the player only when both the HLS url and the file url
                    // attributes are present.
                    val hlsUrl = attrs.getHlsUrl() ?: return
                    val fileUrl = attrs.getFileUrl() ?: return
                    val context = requireContext()

                    context.startActivityOrInform(
                        VideoActivity.getStartIntentForHls(context, hlsUrl, fileUrl, attrs.getFileName())
                    )
                }
            })

            // Sends an analytics event, then removes or requests a translation; isTranslated is
            // updated by the next state, not here.
            seeTranslationLayout.root.setOnClickListener {
                if (isTranslated) {
                    analyticsWrapper.sendEventWithContentType("Show original content", "Pages")
                    viewModel.removeTranslation(pageEid = pageRequest.pageEid)
                } else {
                    analyticsWrapper.sendEventWithContentType("Translate content", "Pages")
                    viewModel.translatePage(networkEid = networkEid, pageEid = pageRequest.pageEid)
                }
            }
        }
    }

    /**
     * A null journeyEid gives a placed page request, for example pageEid "p1" becomes
     * Default("p1"); any journeyEid gives Journey with the pageEid as the step.
     */
    private fun createPageRequest(): PageRequest = when (args.journeyEid) {
        null -> PageRequest.Default(placedPageEid = args.pageEid)
        else -> PageRequest.Journey(journeyEid = args.journeyEid.orEmpty(), stepPageEid = args.pageEid)
    }

    /**
     * Implemented by a parent fragment that wants to handle page load errors itself.
     */
    interface CustomPageErrorListener {
        fun onError(error: Throwable, pageEid: String)
    }
}
