package com.vallelix.feature.filepreview

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vallelix.extensions.startActivityOrInform
import com.vallelix.util.FileUtils
import nl.vallelix.vallelix.databinding.FragmentAttachmentFileOptionsBinding

/** The options of a message's file: download it, or open it in another app. */
class AttachmentFileOptionsFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentAttachmentFileOptionsBinding.inflate(inflater, container, false)
        // The arguments come from newInstance. The url is required (this throws without it), an
        // absent name shows as empty, and the MIME type may be null.
        val args = requireArguments()
        val name = args.getString(FILE_NAME).orEmpty()
        val url = args.getString(FILE_URL)!!
        val mimeType = args.getString(MIME_TYPE)
        binding.fileNameTextView.text = name
        binding.downloadFileOption.setOnClickListener {
            FileUtils.downloadFile(requireContext(), url, name, mimeType)
            // The sheet closes once the download is handed off.
            dismiss()
        }
        binding.openFileOption.setOnClickListener {
            requireContext().startActivityOrInform(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mimeType ?: "*/*"))
            dismiss()
        }
        return binding.root
    }

    companion object {
        /**
         * The tag to show the sheet under.
         */
        val TAG: String = AttachmentFileOptionsFragment::class.java.simpleName
        private const val FILE_NAME = "FILE_NAME"
        private const val FILE_URL = "FILE_URL"
        private const val MIME_TYPE = "MIME_TYPE"

        @JvmStatic
        fun newInstance(fileName: String, fileUrl: String, mimeType: String?) = AttachmentFileOptionsFragment().apply {
            arguments = Bundle().apply {
                putString(FILE_NAME, fileName)
                putString(FILE_URL, fileUrl)
                putString(MIME_TYPE, mimeType)
            }
        }
    }
}
