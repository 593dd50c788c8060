/*
 * Shows a data-privacy screen whose title and body come from HTML string resources, with a link in
 * the body that opens WebActivity and a button that records consent and moves on to
 * StartLoginActivity. onCreate applies window flags before super.onCreate, inflates the layout and
 * binds the views. It then runs text setup, button setup and a delayed layout animation in that
 * order, since each of them uses the bound views. When the activity was started by an ACTION_VIEW
 * intent, the button handler stores the link in a preference chosen by its host, saves
 * password-reset query parameters and forwards the URI to the login activity.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.Renrivo.android.helpers.setTextWithLinkSupport
import com.Renrivo.android.slitte.utils.Preferences
import java.util.Locale

class DataPrivacyActivity : AppCompatActivity() {
    companion object {
        /**
         * Preference key under which the button stores true once the user accepts.
         */
        const val PREF_DATA_PRIVACY_GRANTED = "PREF_DATA_PRIVACY_GRANTED"
        /**
         * Boolean extra, always put as true into the intent for StartLoginActivity.
         */
        const val OPEN_LOGIN_DIALOG = "OPEN_LOGIN_DIALOG"
    }

    private lateinit var btnNext: Button
    private lateinit var clRoot: ConstraintLayout
    private lateinit var ivLogo: ImageView
    private lateinit var tvDataPrivacy: TextView
    private lateinit var tvTitle: TextView

    private var wasScrolledToEnd: Boolean = false

    private var scrollOnClickSize: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features such as FEATURE_NO_TITLE must be requested before any content is set, so
        // this runs first in onCreate.
        setFullscreenFlags()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_data_privacy)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED

        SlitteApp.setStatusBarTextColor(this, SlitteApp.isDarkModeOn(this))

        // Converts 400 dp to pixels, so at a density of 2.0 this gives 800.
        scrollOnClickSize = (400 * resources.displayMetrics.density).toInt()

        btnNext = findViewById(R.id.btnNext)
        tvDataPrivacy = findViewById(R.id.tvMainText)
        tvTitle = findViewById(R.id.tvTitle)
        ivLogo = findViewById(R.id.ivLogo)
        clRoot = findViewById(R.id.clRoot)

        setupText()
        setupButton()
        startMoveAnimation()
    }

    private fun setFullscreenFlags() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        supportActionBar?.hide()
    }

    private fun setupText() {
        val text = this.resources.getString(R.string.data_privacy_text)
        val title = this.resources.getString(R.string.data_privacy_title)

        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT needs API 24 (N), so older
        // versions fall back to the deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvDataPrivacy.text =
                Html.fromHtml(
                    text,
                    Html.FROM_HTML_MODE_COMPACT,
                )
            tvTitle.text =
                Html.fromHtml(
                    title,
                    Html.FROM_HTML_MODE_COMPACT,
                )
        } else {
            @Suppress("DEPRECATION")
            run {
                tvDataPrivacy.text = Html.fromHtml(text)
                tvTitle.text = Html.fromHtml(title)
            }
        }

        // The helper receives the raw HTML string, and its click callback opens the privacy page
        // in WebActivity with an empty title.
        tvDataPrivacy.setTextWithLinkSupport(text) {
            val uri = "https://labs.vendor.example/DatenschutzApp"
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("INTENT_EXTRA_URL_EXTERN", uri)
            intent.putExtra("INTENT_EXTRA_TITLE", "")
            startActivity(intent)
        }
        // Link spans in a TextView only react to taps when a LinkMovementMethod is set.
        tvDataPrivacy.movementMethod = LinkMovementMethod.getInstance()
        tvDataPrivacy.setLinkTextColor(Color.WHITE)
    }

    private fun setupButton() {
        // mutate() gives this drawable its own state, so the white filter does not tint other
        // views that load the same resource.
        var drawable: Drawable? = ContextCompat.getDrawable(this, R.drawable.rounded_corner)
        if (drawable != null) {
            drawable.mutate()
            drawable.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
        btnNext.background = drawable

        btnNext.setOnClickListener {
            Preferences.setPreference(this, PREF_DATA_PRIVACY_GRANTED, true)

            val startLoginActivity = Intent(this, StartLoginActivity::class.java)

            // This is the intent that launched this activity, not startLoginActivity.
            val action = intent.action

            if (action == Intent.ACTION_VIEW) {
                intent.data?.let { uri ->
                    setAuthorityPreference(uri)
                    startLoginActivity.action = "INTENT_ACTION_CHAYNS_PROTOCOL"
                    startLoginActivity.data = uri
                    checkQueryParams(uri)
                }
            }

            val bundle = Bundle()
            bundle.putBoolean(OPEN_LOGIN_DIALOG, true)
            // replaceExtras drops every extra set so far and leaves only OPEN_LOGIN_DIALOG set to
            // true.
            startLoginActivity.replaceExtras(bundle)
            // REORDER_TO_FRONT brings an existing StartLoginActivity in the task to the front
            // instead of stacking a new instance.
            startLoginActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(startLoginActivity)

            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    private fun startMoveAnimation() {
        val constraintSet1 = ConstraintSet()
        constraintSet1.clone(this, R.layout.activity_data_privacy_frame_one)

        val constraintSet2 = ConstraintSet()
        constraintSet2.clone(this, R.layout.activity_data_privacy_frame_two)

        val autoTransition = AutoTransition()
        autoTransition.duration = 1000

        // After 500 ms the root animates for 1000 ms into the constraints of the second frame
        // layout, so the motion ends about 1.5 s after onCreate.
        Handler(Looper.getMainLooper()).postDelayed({
            TransitionManager.beginDelayedTransition(clRoot, autoTransition)
            constraintSet2.applyTo(clRoot)
        }, 500)
    }

    private fun scrolledToEnd() {
        wasScrolledToEnd = true
        runOnUiThread {
            btnNext.text = resources.getString(R.string.data_privacy_login)
        }
    }

    private fun setAuthorityPreference(uri: Uri) {
        // Matching uses the lower-cased authority, with exact hosts checked first and then
        // substring matches. A null authority fails every branch and stores nothing.
        when (uri.authority?.lowercase(Locale.ROOT)) {
            "chayns.cc" -> Preferences.setPreference(
                SlitteApp.appContext,
                "PREF_CC_LINK_PARAM",
                uri.toString(),
            )

            "stadtquiz.de" -> Preferences.setPreference(
                SlitteApp.appContext,
                "PREF_STADTQUIZ_LINK_PARAM",
                uri.toString(),
            )

            else -> when {
                // For example, the authority quiz.stadtquiz.de fails the exact match above and
                // lands here.
                uri.authority?.lowercase(Locale.ROOT)?.contains(".stadtquiz.de") == true -> {
                    Preferences.setPreference(
                        SlitteApp.appContext,
                        "PREF_STADTQUIZ_LINK_PARAM",
                        uri.toString(),
                    )
                }

                uri.authority?.lowercase(Locale.ROOT)?.contains("wmw-quiz.de") == true -> {
                    Preferences.setPreference(
                        SlitteApp.appContext,
                        "PREF_STADTQUIZ_LINK_PARAM",
                        uri.toString(),
                    )
                }

                else -> {
                }
            }
        }
    }

    private fun checkQueryParams(uri: Uri) {
        // When SlitteApp.isChaynsApp is true, no reset parameters are stored.
        if (SlitteApp.isChaynsApp) {
            return
        }

        // All three parameters must be present, and if any one is missing the method returns
        // without saving anything.
        val code = uri.getQueryParameter("code") ?: return
        val restore = uri.getQueryParameter("restore") ?: return
        val email = uri.getQueryParameter("email") ?: return

        // Decoded values are percent-encoded again before insertion, keeping "@" as is. For
        // example, code=ab, restore=1, email=e gives "&code=ab&restore=1&email=e".
        val parameter = String.format(
            "&code=%s&restore=%s&email=%s",
            Uri.encode(code, "@"),
            Uri.encode(restore, "@"),
            Uri.encode(email, "@"),
        )
        Preferences.setPreference(SlitteApp.appContext, "PREF_RESET_PASSWORD_PARAM", parameter)
    }

    private fun checkScrollEnd() {
    }
}
