package com.Renrivo.android.slitte.qrscanner

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.Renrivo.android.slitte.databinding.QrscannerErrorNoPermissionBinding

/**
 * Shown in place of the camera preview when the camera permission is denied: a notice and a button that
 * opens the app's system settings, where the permission can be granted.
 */
class QrScannerErrorNoPermission(private val activity: Activity, attrs: AttributeSet?) : FrameLayout(activity, attrs) {

    private val binding = QrscannerErrorNoPermissionBinding.inflate(LayoutInflater.from(activity), this, true)

    init {
        binding.btGoSettings.setOnClickListener {
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
            )
        }
    }

    fun setLLBackgroundColor(color: Int) {
        binding.llNoPermission.setBackgroundColor(color)
    }

    fun setTextViewColor(color: Int) {
        binding.tvNoPermissions.setTextColor(color)
    }
}
