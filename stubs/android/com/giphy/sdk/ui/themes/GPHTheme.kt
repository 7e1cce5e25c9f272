// Stand-in for the Giphy SDK (not served by the registries here): only the members the app calls.
package com.giphy.sdk.ui.themes

enum class GPHTheme { Light, Dark }
