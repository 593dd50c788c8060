package com.Renrivo.android.slitte.qrscanner

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.Camera
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.databinding.QrscannerActivityMainBinding
import com.Renrivo.android.slitte.manager.FontManager
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

/**
 * QRScannerDialog class
 * Show QR scanner and call callback with result, when QR code was detected
 */
class QRScannerDialog @SuppressLint("InflateParams") constructor(
		val context: Activity,
		title: String?,
		subtitle: String?,
		buttonColor: Int,
		withBottomMargin: Boolean,
		cameraType: QRScanCall.CameraType,
		timeout: Int,
		private val finishCallback: Callback<String>?
) {
	companion object {
		@JvmField
		var REQUEST_IMAGE_CAPTURE: Int = 0xAF0C
		/**
		 * This is shared by all instances through the companion object.
		 */
		var bitmap: Bitmap? = null
	}

	private val TAG = QRScannerDialog::class.java.name

	private var binding: QrscannerActivityMainBinding

	private val mainView: LinearLayout
		get() = binding.mainLayoutQR
	private val llHeaders: LinearLayout
		get() = binding.llHeaders
	private val fillerLayout: View
		get() = binding.backgroundOverlay
	private val tvTitle: TextView
		get() = binding.tvTitle
	private val tvSubtitle: TextView
		get() = binding.tvSubtitle
	private val cameraPreview: LinearLayout
		get() = binding.cPreview

	private val btnClose: Button
		get() = binding.btnClose

	// Animation
	private var mainViewInAnimation: Animation? = null
	private var fillerLayoutInAnimation: Animation? = null
	private var mainViewOutAnimation: Animation? = null
	private var fillerLayoutOutAnimation: Animation? = null

	private var isFrontCamera: Boolean = false
	// The page gets one answer: the first code read, or "" at the timeout or when the camera fails to start.
	private var answered = false

	// Root view the dialog layout is added to
	private val container: ViewGroup

	private var mCamera: Camera? = null
	private val mPreview: CameraPreview
	private val barcodeDetector: BarcodeDetector
	private val builder: CameraSource.Builder
	private var cameraSource: CameraSource? = null

	/**
	 * Constructor
	 * Creates the QRScanner dialog
	 *
	 * @param context          current activity
	 * @param title            dialog title
	 * @param subtitle         dialog subtitle
	 * @param buttonColor      button color
	 * @param cameraType       kind of camera ( frontFacing or backFacing )
	 * @param withBottomMargin determines whether the bottom navigation height is used as bottom margin
	 * @param timeout          determines after how many seconds the dialog should close with an empty string (1 or less = disabled), unless a code was read
	 * @param finishCallback   handle QRCode string value
	 */
	init {
		// Only values above 1 arm the timer, so 0 and 1 both disable it. For example, 5 closes the
		// dialog after 5000 ms and reports "" to the callback.
		if (timeout > 1) {
			Handler(Looper.getMainLooper()).postDelayed({
				if (answered) return@postDelayed
				answered = true
				finishCallback?.callback("")
				hide()
			}, (timeout * 1000).toLong())
		}

		// camera type with ordinal 2 selects the front camera
		if (cameraType.ordinal == 2) {
			isFrontCamera = true
		}

		// inflate main layout
		binding = QrscannerActivityMainBinding.inflate(LayoutInflater.from(context))

		val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT)

		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

		// This lifts the sheet above the bottom navigation so it is not covered.
		if (withBottomMargin) {
			@Suppress("DEPRECATION")
			layoutParams.bottomMargin = context.resources.getDimension(R.dimen.bottom_navigation_height).toInt()
		}

		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
		// The layout is attached to the activity's root view. It is detached again when the
		// fade-out animation ends.
		container = (context.window.decorView.rootView as ViewGroup).apply {
			addView(binding.root, layoutParams)
		}

		releaseCameraAndPreview()

		// Front mode uses the id from findFrontFacingCamera; otherwise, or when there is no front
		// camera, the default back camera is opened. The preview is rotated by 90 degrees.
		val frontCameraId = if (isFrontCamera) findFrontFacingCamera() else -1
		mCamera = (if (frontCameraId >= 0) Camera.open(frontCameraId) else Camera.open())?.apply {
			setDisplayOrientation(90)
		}
		mPreview = CameraPreview(context, mCamera)
		cameraPreview.visibility = View.VISIBLE
		cameraPreview.addView(mPreview)

		barcodeDetector = BarcodeDetector.Builder(context)
				.setBarcodeFormats(Barcode.ALL_FORMATS)
				.build()

		builder = CameraSource.Builder(context, barcodeDetector)
				.setRequestedPreviewSize(640, 480)
				.setFacing(CameraSource.CAMERA_FACING_FRONT)
				.setRequestedFps(30.0f)

		// This facing, taken from isFrontCamera, replaces the one set on the builder above.
		if (isFrontCamera) builder.setFacing(CameraSource.CAMERA_FACING_FRONT)
		else builder.setFacing(CameraSource.CAMERA_FACING_BACK)

		cameraSource = builder.build()

		// Set Callbacks
		mPreview.holder.addCallback(object : SurfaceHolder.Callback {
			// Scanning starts only once the preview surface exists. On Android M and above without
			// CAMERA permission it returns silently, and no codes are detected.
			override fun surfaceCreated(holder: SurfaceHolder) {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							return
						}
					}
					releaseCamera()
					cameraSource?.start(mPreview.holder)
				} catch (e: Exception) {
					Log.e(TAG, "surfaceCreated", LogData().add("ex_message", e.message))
					if (answered) return
					answered = true
					finishCallback?.callback("")
					hide()
				}
			}

			override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

			// The source is set to null after release so later callbacks never touch a released
			// instance.
			override fun surfaceDestroyed(holder: SurfaceHolder) {
				cameraSource?.stop()
				cameraSource?.release()
				cameraSource = null
			}

		})

		barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {
			override fun release() {}

			// Detections arrive off the main thread, so the result is posted to the main looper.
			// Only the first barcode is used; each batch with an item posts it, and the first one
			// posted answers.
			override fun receiveDetections(detections: Detector.Detections<Barcode>) {
				val barcodes = detections.detectedItems
				if (barcodes.size() != 0) {
					Handler(Looper.getMainLooper()).post { handleResultPlay(barcodes.valueAt(0).displayValue) }
				}
			}
		})

		// Button Close
		btnClose.setOnClickListener { hide() }
		// The background is replaced with a shape drawable so the cast below can recolor it. The
		// cast fails if that resource is not a gradient shape.
		btnClose.setBackgroundResource(R.drawable.rounded_corner)
		(btnClose.background as GradientDrawable).setColor(buttonColor)

		val tf = Typeface.createFromAsset(context.assets, FontManager.getFontName())
		tvTitle.typeface = tf
		tvSubtitle.typeface = tf

		if (!SlitteApp.isChaynsApp)
			tvTitle.setTextColor(ColorManager.getINSTANCE().title)

		fillerLayout.setOnClickListener { hide() }

		val layoutParamsMainView = mainView.layoutParams as RelativeLayout.LayoutParams
		// With no title, the headers are hidden and the content gets a fixed height instead.
		if (TextUtils.isEmpty(title)) {
			llHeaders.visibility = View.GONE
			layoutParamsMainView.height = context.resources.getDimension(R.dimen.bottom_dialog_content_height).toInt()
		} else {
			tvTitle.text = title
			if (TextUtils.isEmpty(subtitle))
				tvSubtitle.visibility = View.GONE
			else
				tvSubtitle.text = subtitle
		}

		// This must run before show(), which starts these animations.
		setAnimations()

		show()

	}

	/**
	 * Shows the QR actionsheet
	 */
	fun show() {
		mainView.visibility = View.VISIBLE
		mainView.startAnimation(mainViewInAnimation)
		fillerLayout.startAnimation(fillerLayoutInAnimation)
	}

	/**
	 * Hide QR actionsheet
	 */
	fun hide() {
		// Camera release and view removal happen only when mainViewOutAnimation ends, not here.
		mainView.startAnimation(mainViewOutAnimation)
		fillerLayout.startAnimation(fillerLayoutOutAnimation)
	}

	/**
	 * Handle QR result and vibrate
	 *
	 * @param rawResult result string
	 */
	fun handleResultPlay(rawResult: String) {
		if (answered) return
		answered = true
		(context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(200)
		// The callback gets the result before the sheet starts hiding.
		finishCallback?.callback(rawResult)
		hide()
	}

	/**
	 * Find the ID of the front facing camera, if one is available
	 *
	 * @return camera ID
	 */
	private fun findFrontFacingCamera(): Int {
		// The method returns -1 when no camera faces front.
		var cameraId = -1
		val numberOfCameras = Camera.getNumberOfCameras()

		if (numberOfCameras > 0) {
			var i = 0
			// A do-while is safe here because numberOfCameras is at least 1.
			do {
				val info = Camera.CameraInfo()
				Camera.getCameraInfo(i, info)

				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					cameraId = i
					break
				}
			} while (++i < numberOfCameras)
		}
		return cameraId
	}

	/**
	 * Releases the camera instance
	 */
	private fun releaseCameraAndPreview() {

		mCamera?.release()

		mCamera = null
	}

	/**
	 * Stops the preview and releases the camera instance
	 */
	private fun releaseCamera() {
		// The preview is stopped and its callback cleared before the camera is released.
		mCamera?.stopPreview()
		mCamera?.setPreviewCallback(null)
		mCamera?.release()
		mCamera = null
	}

	/**
	 * Sets/creates main animations
	 */
	private fun setAnimations() {
		val internAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_bottom)
		mainViewInAnimation = internAnimation?.apply {
			startOffset = 0
			duration = 200
			interpolator = DecelerateInterpolator()
			setAnimationListener(object : Animation.AnimationListener {

				override fun onAnimationStart(animation: Animation) {}

				override fun onAnimationEnd(animation: Animation) {}

				override fun onAnimationRepeat(animation: Animation) {}
			})
		}

		fillerLayoutInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in)?.apply {
			startOffset = 0
			duration = 200
			interpolator = AccelerateInterpolator()
		}

		mainViewOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out)?.apply {
			startOffset = 0
			duration = 200
			interpolator = DecelerateInterpolator()
			setAnimationListener(object : Animation.AnimationListener {

				override fun onAnimationStart(animation: Animation) {}

				override fun onAnimationEnd(animation: Animation) {
					// This runs after the out animation, so the camera stays open while the sheet
					// fades.
					releaseCamera()
					mainView.visibility = View.GONE
					container.removeView(binding.root)
				}

				override fun onAnimationRepeat(animation: Animation) {}
			})
		}

		fillerLayoutOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out)?.apply {
			startOffset = 0
			duration = 200
			interpolator = AccelerateInterpolator()
		}

	}
}
