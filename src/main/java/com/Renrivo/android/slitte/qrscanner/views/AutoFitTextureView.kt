package com.Renrivo.android.slitte.qrscanner.views

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/** The texture the camera preview is drawn on; CameraSourcePreview sizes it to the camera's aspect ratio. */
class AutoFitTextureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextureView(context, attrs)
