package com.vallelix.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import nl.vallelix.spar.R

/** Runtime permissions; the camera's request code is 201. */
object PermissionUtil {
    private const val CAMERA_REQUEST = 201
    private var lastContext: Context? = null

    fun hasCameraPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /** True when the camera may be used; else asks for it (the answer comes to onRequestPermissionsResult). */
    fun ensureCameraPermission(activity: Activity): Boolean {
        lastContext = activity.applicationContext
        if (hasCameraPermission(activity)) return true
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST)
        return false
    }

    /** As [ensureCameraPermission], the answer coming with [requestCode]. */
    fun ensureCameraPermission(activity: Activity, requestCode: Int): Boolean {
        lastContext = activity.applicationContext
        if (hasCameraPermission(activity)) return true
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), requestCode)
        return false
    }

    fun showMessagePermissionGrantedOrDenied(activity: Activity) {
        lastContext = activity.applicationContext
        if (hasCameraPermission(activity)) showMessagePermissionGranted() else showMessagePermissionDenied()
    }

    fun showMessagePermissionGranted() = toast(R.string.PERMISSION_GRANTED)

    fun showMessagePermissionDenied() = toast(R.string.PERMISSION_DENIED)

    private fun toast(text: Int) {
        lastContext?.let { Toast.makeText(it, text, Toast.LENGTH_SHORT).show() }
    }
}
