package com.vallelix.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import nl.vallelix.spar.R

/** Runtime permissions; the camera's request code is 201. */
object PermissionUtil {
    private const val CAMERA_REQUEST = 201
    private const val STORAGE_REQUEST = 202
    /**
     * Application context of the last activity passed in. It lets the toasts show without holding
     * an activity. While it is null the toasts are skipped.
     */
    private var lastContext: Context? = null

    fun hasCameraPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /** True when the camera may be used; else asks for it (the answer comes to onRequestPermissionsResult). */
    fun ensureCameraPermission(activity: Activity): Boolean {
        lastContext = activity.applicationContext
        // Already granted: no dialog, and the caller goes on at once.
        if (hasCameraPermission(activity)) return true
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST)
        return false
    }

    /** As [ensureCameraPermission], the answer coming with [requestCode]. */
    fun ensureCameraPermission(activity: Activity, requestCode: Int): Boolean {
        lastContext = activity.applicationContext
        if (hasCameraPermission(activity)) return true
        // The answer is sent to onRequestPermissionsResult with the caller's own code instead of
        // 201.
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), requestCode)
        return false
    }

    fun showMessagePermissionGrantedOrDenied(activity: Activity) {
        lastContext = activity.applicationContext
        if (hasCameraPermission(activity)) showMessagePermissionGranted() else showMessagePermissionDenied()
    }

    /** True when files may be saved to shared storage (always from Android 10 on); else asks for it. */
    fun ensureStoragePermission(activity: Activity?): Boolean {
        // From Android 10 nothing is asked, and the result only says whether there is an activity.
        // A null activity gives false on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || activity == null) return activity != null
        lastContext = activity.applicationContext
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true
        ActivityCompat.requestPermissions(activity, arrayOf(permission), STORAGE_REQUEST)
        return false
    }

    fun showMessagePermissionGranted() = toast(R.string.PERMISSION_GRANTED)

    fun showMessagePermissionDenied() = toast(R.string.PERMISSION_DENIED)

    private fun toast(text: Int) {
        lastContext?.let { Toast.makeText(it, text, Toast.LENGTH_SHORT).show() }
    }
}

/** [PermissionUtil.ensureStoragePermission], for callers that import it as a function. */
fun ensureStoragePermission(activity: Activity?): Boolean = PermissionUtil.ensureStoragePermission(activity)
