package com.vallelix.feature.file.list

import com.vallelix.ui.models.FileUiModel
import com.vallelix.viewmodel.rx.OneShot

/**
 * A folder's list: its rows, the folder one level up once inside a subfolder ([parentFolderName]), and
 * what to do once: slide in or out, show an error, open the images, a folder's screen or a file's preview
 * (with the network's eid).
 */
data class FilesListState(
    val items: List<FileUiModel> = emptyList(),
    val isLoading: Boolean = false,
    val isLastPage: Boolean = false,
    val parentFolderName: String? = null,
    val navigation: OneShot<NavigationAction> = OneShot.empty(),
    val error: OneShot<Throwable> = OneShot.empty(),
    val openImagesScreen: OneShot<Images> = OneShot.empty(),
    val openFolderScreen: OneShot<Folder> = OneShot.empty(),
    val openFilePreview: OneShot<Pair<FileUiModel, String>> = OneShot.empty(),
    val requestStoragePermission: OneShot<Unit> = OneShot.empty(),
) {
    enum class NavigationAction { IN, OUT }

    data class Images(val selectedPosition: Int, val imageUrls: List<String>, val imageNames: List<String>)

    data class Folder(val folderEid: String, val folderName: String)
}
