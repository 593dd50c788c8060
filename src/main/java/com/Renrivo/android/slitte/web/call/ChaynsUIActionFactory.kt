/*
 * Carries out UI actions requested from a web view by starting Android activities with intent
 * extras, posting events on the shared EventBus, or calling into the main SlitteActivity. Every
 * call reads the host activity through the IChaynsWebView held in webView, and many methods branch
 * on that activity's concrete type, so one request can finish the current screen, open a new one,
 * or do nothing. Results come back asynchronously through Callback objects: openInternalURL
 * registers a close callback on the web view before it starts the activity for a result, and
 * screenshot may report only after a storage permission request and a gallery write have finished.
 * Images move between Base64 strings and Bitmaps through the private helpers and the companion
 * object. Shared state lives outside the class, in singletons such as SubTappManager, TabManager,
 * MyChaynsPushManager and SlitteActivity.instance.
 */
package com.Renrivo.android.slitte.web.call

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.MailTo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Base64
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.Renrivo.android.chayns.api.models.LayoutOptions
import com.Renrivo.android.chayns.api.models.Tapp
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall
import com.Renrivo.android.chayns.calls.action.general.ScreencastCall
import com.Renrivo.android.chayns.calls.action.general.ScreenshotCall
import com.Renrivo.android.chayns.calls.action.general.ShowInternalURL
import com.Renrivo.android.chayns.calls.action.general.ShowPictureCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.UiActionFactory
import com.Renrivo.android.extensions.isBase64Url
import com.Renrivo.android.extensions.requestStoragePermission
import com.Renrivo.android.helpers.DeviceSetupUtil
import com.Renrivo.android.helpers.FileViewHelper
import com.Renrivo.android.helpers.ShortcutBuilder
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.ExclusiveActivity
import com.Renrivo.android.slitte.FullScreenVideoActivity
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.ImageSliderActivity
import com.Renrivo.android.slitte.IntercomThreadActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlittePreferenceActivity
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.data.model.MyChaynsPushData
import com.Renrivo.android.slitte.data.model.SaveStatusCallback
import com.Renrivo.android.slitte.data.model.SliderImage
import com.Renrivo.android.slitte.data.model.SubTapp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnSelectAlbumEvent
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.events.OnShowMyChaynsPushNotification
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.SubTappManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.qrscanner.LocationAutoLoginHelper
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.SimpleWebActivity
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.renrivo.javaLogger.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds no state of its own beyond webView, and every call reads webView.activity again, so the
 * outcome depends on which activity hosts the web view at the moment of the call.
 */
class ChaynsUIActionFactory(private val webView: IChaynsWebView) : UiActionFactory {
    /**
     * The id is posted as its decimal string, so subscribers get the same OnSelectAlbumEvent form
     * as selectAlbumByName; for example, 42 is posted as "42".
     */
    override fun selectAlbumById(id: Long) {
        EventBus.getInstance().post(OnSelectAlbumEvent(id.toString()))
    }

    /**
     * A null name posts nothing, while an empty string is still posted.
     */
    override fun selectAlbumByName(name: String?) {
        name?.apply {
            EventBus.getInstance().post(OnSelectAlbumEvent(name))
        }
    }

    /**
     * Works in stages. Outside the main activity, an independent sub tapp opens in its own
     * WebActivity and the method returns. Exclusive or intercom screens are finished first. The
     * setup tapp id is handed to DeviceSetupUtil. In every other case, and only in the main app
     * build, an OnSelectTapEvent is posted.
     */
    override fun selectTappById(id: Int, params: String?) {
        // This is null whenever the host is not a SlitteActivity. The null selects the independent
        // sub tapp branch below and skips the setup check further down.
        val activity = webView.activity as? SlitteActivity
        // tappId can be replaced in the intercom branch, while id keeps the requested value for
        // comparison.
        var tappId = id

        if (activity == null) {
            // Only a sub tapp flagged isIndependent returns here. An unknown or non-independent id
            // falls through to the later branches even though no SlitteActivity is present.
            val tapp = SubTappManager.getINSTANCE().getSubTapp(tappId)
            if (tapp != null && tapp.isIndependent) {
                val intent = Intent(webView.activity, WebActivity::class.java)
                intent.putExtra("INTENT_EXTRA_TAPP", tapp)
                webView.activity.startActivity(intent)
                return
            }
        }

        if (webView.activity is ExclusiveActivity) {
            // The exclusive screen is finished only when the current tab is in EXCLUSIVE view
            // mode, and the event below is still posted afterwards.
            val tab = TabManager.getINSTANCE().getTapp(TabManager.getINSTANCE().getCurrentTappId())
            if (tab != null && tab.layoutOptions.viewMode == LayoutOptions.ViewModes.EXCLUSIVE) {
                (webView.activity as ExclusiveActivity).finish()
            }
        } else if (webView.activity is IntercomThreadActivity) {
            // The intercom screen is closed before any event is posted.
            webView.activity.finish()
            // One fixed requested id is exchanged for another fixed id, which then drives the
            // setup check and the posted event.
            if (id == Integer.parseInt("58585")) {
                tappId = Integer.parseInt("251441")
            }
        }

        activity?.run {
            // This check runs only when the host is a SlitteActivity. It returns without posting
            // any event.
            if (tappId == DeviceSetupUtil.SETUP_NEW_DEVICE_TAPP_ID) {
                DeviceSetupUtil.executeSwitchToSetupNewDevicePage(this, params)
                return
            }
        }

        // When isChaynsApp is false, nothing is posted, so the call has no effect beyond the
        // screens finished above.
        if (SlitteApp.isChaynsApp) {
            // One fixed id is posted as -2. Every other id is posted unchanged with type TAPPID.
            EventBus.getInstance().post(
                OnSelectTapEvent(
                    if (tappId == 552789) -2 else tappId,
                    params,
                    OnSelectTapEvent.TapEventType.TAPPID,
                    false
                )
            )
        }
    }

    /**
     * Unlike selectTappById, these three posts do not depend on the host activity or on
     * isChaynsApp. The TapEventType tells subscribers whether the value is a name, a show name or
     * a position.
     */
    override fun selectTappByName(name: String, params: String?) {
        EventBus.getInstance().post(OnSelectTapEvent(name, params, OnSelectTapEvent.TapEventType.NAME))
    }

    override fun selectTappByShowName(showName: String, params: String?) {
        EventBus.getInstance().post(OnSelectTapEvent(showName, params, OnSelectTapEvent.TapEventType.TEXT))
    }

    override fun selectTappByPositition(position: Int, params: String?) {
        EventBus.getInstance().post(OnSelectTapEvent(position, params, OnSelectTapEvent.TapEventType.POSITION, false))
    }

    override fun selectBottomTapp(id: Int, position: Int, screenOnly: Boolean) {

    }

    /**
     * When the host is not a SlitteActivity, the as? cast yields null and the call does nothing.
     */
    override fun selectTapp(tapp: Tapp, params: String?) {
        (webView.activity as? SlitteActivity)?.selectTapp(Tab(tapp), params)
    }

    /**
     * Builds the SliderImage list from items when items is non-empty and from urls otherwise, so
     * items wins when both are given. Base64 data is first passed to
     * FileViewHelper.cacheBase64Image, and the value it returns goes into the SliderImage.
     * startIndex is passed through unchanged and is not adjusted for entries that were dropped.
     */
    override fun showImageViewer(
        startIndex: Int,
        urls: ArrayList<String>?,
        items: ArrayList<ShowPictureCall.PictureItem>?
    ) {
        val fileViewHelper = FileViewHelper(webView.activity)
        val images = ArrayList<SliderImage>()
        if (items != null && items.size > 0) {
            for (pic: ShowPictureCall.PictureItem in items) {
                // An item with a url uses that url. Otherwise its dataUrl is cached and placed in
                // the fourth SliderImage argument. An item with neither is dropped.
                if (!pic.url.isNullOrEmpty()) {
                    if (pic.url.isBase64Url()) {
                        // pic.url is overwritten in place, so the caller's item holds the cached
                        // value afterwards.
                        pic.url = fileViewHelper.cacheBase64Image(pic.url)
                    }
                    images.add(SliderImage(pic.url, pic.description, pic.title, null, pic.isPreventCache()))
                } else if (!pic.dataUrl.isNullOrEmpty()) {
                    val img = SliderImage(
                        null,
                        pic.description,
                        pic.title,
                        fileViewHelper.cacheBase64Image(pic.dataUrl),
                        pic.isPreventCache()
                    )
                    images.add(img)
                }
            }
        } else if (urls != null && urls.size > 0) {
            // Every plain url goes into the fourth SliderImage argument, the same slot used for
            // cached dataUrl items, with no description, title or prevent-cache flag. Only Base64
            // strings are cached first.
            for (tmpImg: String in urls) {
                if (tmpImg.isBase64Url()) {
                    images.add(
                        SliderImage(
                            null,
                            null,
                            null,
                            fileViewHelper.cacheBase64Image(tmpImg)
                        )
                    )
                } else {
                    images.add(SliderImage(null, null, null, tmpImg))
                }
            }
        }

        // When no usable image was collected, no activity starts and the call ends without any
        // feedback.
        if (images.count() > 0) {
            val i = Intent(webView.activity, ImageSliderActivity::class.java)
            i.putParcelableArrayListExtra("images", images)
            i.putExtra("startIndex", startIndex)
            webView.activity.startActivity(i)
        }
    }

    /**
     * A BaseFragmentActivity host stores the result data and finishes only if its intent carries
     * INTENT_EXTRA_URL_EXTERN, which openInternalURL sets. An intercom host removes its last view
     * instead. Any other host ignores the call.
     */
    override fun closeCurrentView(params: CloseInternalURLCall.CloseInternalURLCallData?, animate: Boolean) {
        if (webView.activity is BaseFragmentActivity) {
            val activity = webView.activity as BaseFragmentActivity
            // The result data is stored before the finish, so it is already set when the activity
            // ends.
            activity.setChaynsCallResultData(params)
            if (webView.activity.intent.hasExtra("INTENT_EXTRA_URL_EXTERN")) {
                webView.activity.finish()
            }
        } else if (webView.activity is IntercomThreadActivity) {
            (webView.activity as IntercomThreadActivity).removeLastView(params)
        }
    }

    override fun removeSubTapp(tappID: Int) {
        // The sub tapp is removed from the manager first. The host closes only when it is a
        // WebActivity showing that same tapp id.
        SubTappManager.getINSTANCE().removeSubTapp(tappID)
        if (webView.tab.tappID == tappID && webView.activity is WebActivity) {
            webView.activity.finish()
        }
    }

    override fun refreshView(type: Int, clearCache: Boolean) {
    }

    /**
     * Closes only WebActivity and SimpleWebActivity hosts, the two non-exclusive activities that
     * openInternalURL can start. ExclusiveActivity and the main activity stay open.
     */
    override fun closeCurrentView() {
        if (webView.activity is WebActivity || webView.activity is SimpleWebActivity) {
            webView.activity.finish()
        }
    }

    /**
     * Wraps the incoming tapp and links it to the current tab as its parent. It forces the URL
     * type and names it "SubTapp" plus its id, for example "SubTapp123" for id 123.
     */
    override fun createOrUpdateSubTapp(subTapp: com.Renrivo.android.chayns.calls.data.Tapp) {
        val tapp = SubTapp(subTapp)
        // A sub tapp created outside the main activity is flagged independent, which makes
        // selectTappById open it in its own WebActivity.
        tapp.isIndependent = webView.activity !is SlitteActivity
        tapp.parentTappID = webView.tab.tappID
        tapp.type = Tapp.TAPP_TYPE.URL.ordinal
        tapp.name = "SubTapp" + tapp.tappID
        SubTappManager.getINSTANCE().addSubTapp(tapp)
    }

    override fun createTappShortcut(name: String?, imageUrl: String?) {
        // Only the main activity creates a tapp shortcut. From any other host, nothing happens.
        if (webView.activity is SlitteActivity) {
            val tab = webView.tab
            // The name is trimmed of leading and trailing blanks. A name that is empty after
            // trimming leaves the tab text unchanged.
            name?.trim { it <= ' ' }?.apply {
                if (isNotEmpty()) {
                    // This changes the text of the tab object held by webView.tab itself, so the
                    // new text remains on that tab after the shortcut is built.
                    tab.text = this
                }
            }
            ShortcutBuilder.createShortcut(tab, imageUrl)
        }
    }

    /**
     * Resolves the site id, target uri and name first. It then picks the icon in this order: the
     * decoded Base64 image, the push-data icon loaded through Glide, and finally the bundled app
     * icon.
     */
    override fun createShortcut(_siteId: String?, tappId: Int?, targetUri: String?, _name: String?, base64Image: String?) {
        val siteId = _siteId ?: ""

        // The site id must be exactly five digits, a dash and five digits, because matches() tests
        // the whole string. "12345-67890" is kept, while "1234-56789", a longer string, or null
        // (turned into "") falls back to SlitteApp.siteID.
        val pattern = Pattern.compile("\\d{5}-\\d{5}")
        val shortcutSiteId: String = if (!pattern.matcher(siteId).matches()) {
            SlitteApp.siteID
        } else {
            siteId
        }
        // Outside the main app build, the passed site id is ignored and the app's own siteID is
        // always used.
        val shortcutSiteId2 = if (!SlitteApp.isChaynsApp) {
            SlitteApp.siteID
        } else {
            shortcutSiteId
        }

        // A null or empty target becomes a null Uri for ShortcutBuilder.
        val url = if (!targetUri.isNullOrEmpty()) Uri.parse(targetUri) else null

        val name = if (_name.isNullOrEmpty()) SlitteApp.appName else _name

        var imageBitmap: Bitmap? = null
        // Input whose length is not a multiple of four is never decoded, for example a
        // 10-character string. Bad padding throws IllegalArgumentException, which is logged. In
        // either case, and when BitmapFactory returns null for bytes that are not an image, the
        // other icon sources are used.
        if (base64Image != null && base64Image.length % 4 == 0) {
            try {
                val imageBytes = Base64.decode(base64Image, 0)
                imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, e, "createShortcut, base64 image could not be decoded")
            }
        }

        if (imageBitmap != null) {
            ShortcutBuilder.createShortcut(shortcutSiteId2, tappId, url, imageBitmap, name)
        } else {
            // The icon url comes from the push data stored under the resolved site id. With no
            // entry, or no icon url in it, the bundled app icon is used.
            val myChaynsDatas: MyChaynsPushData? = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(shortcutSiteId2)
            val imageUrl: String? = myChaynsDatas?.iconUrl

            val appIcon = ContextCompat.getDrawable(
                SlitteApp.appContext!!,
                R.drawable.app_icon
            )

            if (imageUrl == null) {
                imageBitmap = drawableToBitmap(appIcon)
                ShortcutBuilder.createShortcut(shortcutSiteId2, tappId, url, imageBitmap, name)
            } else {
                // Glide loads asynchronously, so the shortcut is created later and not before this
                // method returns. onResourceReady uses the downloaded bitmap, and onLoadCleared,
                // which Glide calls when the target's load is cleared, uses the app icon instead.
                Glide.with(webView.activity)
                    .asBitmap()
                    .load(imageUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onLoadCleared(placeholder: Drawable?) {
                            ShortcutBuilder.createShortcut(shortcutSiteId2, tappId, url, drawableToBitmap(appIcon), name)
                        }

                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            ShortcutBuilder.createShortcut(shortcutSiteId2, tappId, url, resource, name)
                        }
                    })
            }
        }
    }

    /**
     * A null url is ignored. A "tel:" url opens the dialer, a "mailto:" url is turned into an
     * ACTION_SEND intent, and any other url goes to a custom tab or an external viewer, optionally
     * after an isChaynsSite check. The prefix tests are case-sensitive, so "TEL:" takes the
     * browser path.
     */
    override fun openExternalUrl(url: String?, inAppBrowser: Boolean, checkForChaynsSite: Boolean) {
        if (url == null) {
            return
        }
        if (url.startsWith("tel:")) {
            val callUri = Uri.parse(url)
            val callIntent = Intent(Intent.ACTION_DIAL, callUri)
            webView.activity.startActivity(callIntent)
        } else if (url.startsWith("mailto:")) {
            val mailTo = MailTo.parse(url)
            val i = Intent(Intent.ACTION_SEND)
            i.type = "text/plain"
            // Recipients are split on commas, so "a@x,b@y" gives two entries. A missing part
            // becomes an empty array or string, so none of these extras is null.
            i.putExtra(Intent.EXTRA_EMAIL, if (mailTo.to == null) arrayOf<String>() else mailTo.to!!.split(",".toRegex()).toTypedArray())
            i.putExtra(Intent.EXTRA_CC, if (mailTo.cc == null) arrayOf<String>() else mailTo.cc!!.split(",".toRegex()).toTypedArray())
            i.putExtra(Intent.EXTRA_SUBJECT, if (mailTo.subject == null) "" else mailTo.subject)
            i.putExtra(Intent.EXTRA_TEXT, if (mailTo.body == null) "" else mailTo.body)
            webView.activity.startActivity(i)
        } else {
            if (checkForChaynsSite) {
                // isChaynsSite hands back a url through its callback. If that url starts, ignoring
                // case, with the app's own scheme and a main activity instance exists, it is
                // passed to handleOnResumeAction as an ACTION_VIEW intent.
                SlitteURLHelper.isChaynsSite(url) { tmpUrl ->
                    if (tmpUrl!!.lowercase(Locale.getDefault()).startsWith("chayns-6002108989://")
                        && SlitteActivity.instance != null
                    ) {
                        val tmpIntent = Intent()
                        tmpIntent.data = Uri.parse(tmpUrl)
                        tmpIntent.action = Intent.ACTION_VIEW
                        // runOnUiThread moves the handoff onto the UI thread, whichever thread
                        // delivers the isChaynsSite callback.
                        webView.activity.runOnUiThread {
                            SlitteActivity.instance!!.handleOnResumeAction(tmpIntent, "INTENT_ACTION_CHAYNS_PROTOCOL")
                        }
                    } else {
                        // Both fallbacks open the original url argument, not tmpUrl.
                        if (inAppBrowser) {
                            SlitteApp.openCustomTabIntent(webView.activity, true, url)
                        } else {
                            webView.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    }
                }
            } else {
                if (inAppBrowser) {
                    SlitteApp.openCustomTabIntent(webView.activity, true, url)
                } else {
                    webView.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
        }
    }

    /**
     * Builds the site url from base, siteID, tappIdUrl and the cleaned params, and collects
     * everything into a Bundle. On the main thread it then either creates the site view in the
     * main activity right away, or finishes the current activity and defers the creation until the
     * main activity resumes.
     */
    override fun openExternalUrl(
        siteID: String?,
        color: String?,
        colorMode: Int,
        tappIdUrl: String?,
        title: String?,
        noPushCheck: Boolean,
        login: Boolean?,
        param: String?,
        customDomain: String?
    ) {
        if (siteID == null) {
            return
        }
        var params: String? = param
        // Example: siteID "S", tappIdUrl "/t/1" and param "?a=1" give base + "S/t/1?a=1".
        val base = "https://chayns.net/"
        var url = base + siteID
        var forceSelectLocation = false
        // From a WebActivity host, that activity and any open preference activity are finished
        // before the url is built.
        if (webView.activity is WebActivity) {
            (webView.activity as WebActivity).finish()
            if (SlittePreferenceActivity.prefActivity != null) {
                SlittePreferenceActivity.prefActivity!!.finish()
            }
        }
        if (tappIdUrl != null) {
            url = url + tappIdUrl
            // Passing any tappIdUrl also sets BUNDLE_FORCE_SELECT_LOCATION in the bundle.
            forceSelectLocation = true
        }
        var siteName = title
        if (siteName == null) {
            siteName = SlitteApp.appContext!!.getString(R.string.location_name)
        }
        var siteColor = color
        // A color without '#' gets one in front, so "ff0000" becomes "#ff0000". A value that
        // already contains '#' anywhere is left as it is.
        if (siteColor != null && !siteColor.contains("#")) {
            siteColor = "#$siteColor"
        }
        // At most one leading "?" is stripped and then at most one leading "&", so "?&a=1" becomes
        // "a=1". The result is stored back into params and appended with "&" when the url already
        // has a query, or with "?" when it has none. An empty param still appends a bare "?".
        params?.let { p ->
            var params2 = p
            if (params2.isNotEmpty()) {
                if (params2.startsWith("?")) {
                    params2 = params2.substring(1)
                }
                if (params2.startsWith("&")) {
                    params2 = params2.substring(1)
                }
            }
            params = params2

            url = if (url.contains("?")) {
                "$url&$params2"
            } else {
                "$url?$params2"
            }
        }
        // Keeps the cleaned params as a val so the coroutine reads a fixed value.
        val additionalParam = params
        // The coroutine runs on Dispatchers.Main in a new scope that is not tied to any lifecycle,
        // so it runs after this method has returned.
        CoroutineScope(Dispatchers.Main).launch {
            val openExternalBundle = Bundle()
            openExternalBundle.putString("INTENT_EXTRA_URL_EXTERN", url)
            openExternalBundle.putString("INTENT_EXTRA_TITLE", siteName)
            openExternalBundle.putString("INTENT_MAIN_COLOR", siteColor)
            openExternalBundle.putString("INTENT_COLOR_MODE", colorMode.toString())
            openExternalBundle.putString("INTENT_SITEID", siteID)
            openExternalBundle.putBoolean("INTENT_NOPUSHNOTIFICATION", noPushCheck)

            // An explicit login flag always wins. A null flag leaves the decision to
            // LocationAutoLoginHelper for this site.
            if (login != null) {
                openExternalBundle.putBoolean("INTENT_LOGIN", login)
            } else {
                openExternalBundle.putBoolean("INTENT_LOGIN", LocationAutoLoginHelper
                    .shouldAutoLogin(webView.activity, siteID))
            }
            openExternalBundle.putString("TAPP_ID_URL", tappIdUrl)
            openExternalBundle.putString("TAPP_ADDITIONAL_PARAM", additionalParam)
            openExternalBundle.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", forceSelectLocation)
            openExternalBundle.putString("BUNDLE_CUSTOM_DOMAIN", customDomain)

            if (webView.activity is SlitteActivity) {
                // When the host is the main activity, the site view is created immediately on its
                // instance.
                SlitteActivity.instance?.createChaynsSiteView(openExternalBundle)
            } else {
                // Other hosts are finished first. If no main activity instance exists yet, the
                // coroutine waits 150 ms once, and if there is still none, no site view is
                // created.
                webView.activity.finish()
                if (SlitteActivity.instance == null) {
                    delay(150)
                }
                SlitteActivity.instance?.run {
                    // the site view is created once the main activity is resumed
                    this.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                        override fun onResume(owner: LifecycleOwner) {
                            // The observer removes itself before creating the view, so it runs on
                            // one resume only.
                            owner.lifecycle.removeObserver(this)
                            createChaynsSiteView(openExternalBundle)
                        }
                    })
                }
            }
        }
    }

    /**
     * A WEB type picks WebActivity, or ExclusiveActivity for an exclusive view. chayns set to true
     * overrides that with SimpleWebActivity or ExclusiveActivity. With neither, the method returns
     * before the close callback is registered.
     */
    override fun openInternalURL(
        url: String?,
        title: String?,
        exclusiveView: Boolean,
        type: ShowInternalURL.TYPE?,
        animation: ShowInternalURL.ANIMATION?,
        callback: Callback<String>?,
        openInApp: Boolean,
        chayns: Boolean,
        sendAuth: Boolean
    ) {
        var intent: Intent? = null
        if (type === ShowInternalURL.TYPE.WEB) {
            intent = Intent(
                webView.activity, if (exclusiveView) ExclusiveActivity::class.java else WebActivity::class.java
            )
        }
        if (chayns) {
            intent = Intent(
                webView.activity,
                if (exclusiveView) ExclusiveActivity::class.java else SimpleWebActivity::class.java
            )
        }

        if (intent == null) {
            return
        }
        intent.putExtra("INTENT_EXTRA_URL_EXTERN", url)
        intent.putExtra(
            "INTENT_EXTRA_TITLE",
            if (title == null) SlitteApp.appContext!!.getString(R.string.location_name) else title
        )
        // webView.tab is checked for null here, so the icon extra is added only when a tab exists.
        if (webView.tab != null) {
            intent.putExtra("INTENT_EXTRA_ICON", webView.tab.icon)
        }
        intent.putExtra("INTENT_EXTRA_BOTTOM_MARGIN", openInApp)
        intent.putExtra("INTENT_EXTRA_CHAYNS", chayns)
        intent.putExtra("INTENT_EXTRA_SEND_AUTH", sendAuth)
        if (animation === ShowInternalURL.ANIMATION.BOTTOM) {
            intent.putExtra("INTENT_EXTRA_ANIMATION_BOTTOM", true)
        }

        // The CLOSE_INTERNAL callback is registered before the launch, so a String result that
        // arrives when the opened view closes reaches callback. Values that are not Strings are
        // dropped.
        webView.setCallback(ChaynsWebViewCallback.CLOSE_INTERNAL) {
            if (it is String) {
                callback?.callback(it)
            }
        }
        // The activity is started for a result with INTERNAL_URL_CLOSE_RESULT as its request code.
        webView.activity.startActivityForResult(intent, INTERNAL_URL_CLOSE_RESULT)
        // Both transition animations are replaced with no_anim. A bottom animation is passed only
        // as the INTENT_EXTRA_ANIMATION_BOTTOM extra for the opened activity.
        webView.activity.overridePendingTransition(R.anim.no_anim, R.anim.no_anim)
    }

    override fun showVideo(url: String?) {
        if (url == null) {
            return
        }
        val fullScreenVideo = Intent(webView.activity, FullScreenVideoActivity::class.java)
        // The url is parsed as a Uri and put back as a string extra. A null url returns before any
        // activity starts.
        fullScreenVideo.putExtra("INTENT_EXTRA_URL", Uri.parse(url).toString())
        webView.activity.startActivity(fullScreenVideo)
    }

    /**
     * The pattern follows the Vibrator convention: a start delay, then alternating on and off
     * times in milliseconds. For example, [0, 200, 100, 200] gives two buzzes. Repeat index -1
     * plays it once. Any exception, including a null app context, is printed and swallowed.
     */
    override fun vibrate(pattern: LongArray) {
        try {
            val v = SlitteApp.appContext!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            v.vibrate(pattern, -1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The notification prompt is posted only when push data exists for the site and is disabled.
     * The event goes out 2000 ms later on the main looper.
     */
    override fun showMyChaynsNotificationsDialog(siteId: String?, locationId: String?) {
        if (siteId == null) {
            return
        }
        val myChaynsData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteId)
        if (myChaynsData != null) {
            if (!myChaynsData.enabled) {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(
                    Runnable {
                        EventBus.getInstance().post(
                            OnShowMyChaynsPushNotification(
                                siteId
                            )
                        )
                    }, 2000
                )
            }
        }
    }

    /**
     * Both branches switch the mode and then reload any admin-mode tapp. SlitteActivity.instance
     * must be non-null, or the !! throws.
     */
    override fun enableAdminSwitch(enable: Boolean) {
        if (enable) {
            SlitteActivity.instance!!.toggleMode(Globals.eUserModes.Admin)
            SlitteActivity.instance!!.checkReloadAdminModeTapp()
        } else {
            SlitteActivity.instance!!.toggleMode(Globals.eUserModes.User)
            SlitteActivity.instance!!.checkReloadAdminModeTapp()
        }
    }

    override fun changeBottomMenuItemIcon(tappId: Int, icon: String?) {
        if (webView.activity is SlitteActivity) {
            (webView.activity as SlitteActivity).changeBottomMenuItemIcon(tappId, icon)
        }
    }

    /**
     * Open web dialogs are reset before leaving the app. A failure there is only logged, and the
     * app details settings screen for this package still opens.
     */
    override fun openPhoneSettings() {
        if (webView.activity == null) return

        try {
            WebDialogWrapper.getInstance()?.resetWebDialogs()
        } catch (ex: Exception) {
            Log.w(TAG, ex, "openPhoneSettings, failed to dismissAll webDialogs")
        }

        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", webView.activity.packageName, null)
        webView.activity.startActivity(intent)
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size. A view with zero width or
     * height makes createBitmap throw, which screenshot catches as a Throwable.
     */
    private fun getBitmapFromView(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(
            view.width,
            view.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    /**
     * result starts as FAILED and saveResult as NOT_EXECUTED, and each changes only once its step
     * succeeds. A throw while encoding therefore reports FAILED with a null Base64 string.
     */
    override fun screenshot(saveInGallery: Boolean, callback: Callback<ScreenshotCall.Result>?) {
        if (webView.activity == null) return

        var result = ScreenshotCall.Result.STATUS_FAILED
        var saveResult = ScreenshotCall.Result.STATUS_NOT_EXECUTED
        var base64String: String? = null

        try {
            val view = webView.activity.window.decorView.rootView
            view?.run {
                val bitmap = getBitmapFromView(view)
                base64String = getBase64String(bitmap)
                result = ScreenshotCall.Result.STATUS_OK

                // The gallery save runs only in SlitteActivity. From other hosts the save status
                // stays NOT_EXECUTED.
                if (saveInGallery) {
                    val date = Date()
                    val dateString = DateFormat.format("yyyy-MM-dd_hh:mm:ss", date).toString()
                    val activity = webView.activity
                    if (activity is SlitteActivity) {
                        // The status from saveBitmapInGallery replaces saveResult in the reported
                        // result. This callback can fire after the permission dialog, so after
                        // screenshot has already returned.
                        activity.saveBitmapInGallery(bitmap, dateString, object : SaveStatusCallback {
                            override fun callback(status: Int) {
                                callback?.callback(ScreenshotCall.Result(result, status, base64String))
                            }
                        })
                    } else {
                        callback?.callback(ScreenshotCall.Result(result, saveResult, base64String))
                    }
                } else {
                    callback?.callback(ScreenshotCall.Result(result, saveResult, base64String))
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            Log.w(TAG, t, "saveBitmapInGallery failed")
            callback?.callback(ScreenshotCall.Result(result, saveResult, base64String))
        }
    }

    override fun screencast(
        callback: Callback<ScreencastCall.Result>?,
        recording: Boolean,
        saveInGallery: Boolean,
        microphoneEnabled: Boolean,
        uploadUrl: String?,
        formParameterName: String?
    ) {
        // Screen recording runs only from the main activity, and every argument is passed
        // unchanged to the ChaynsScreenRecordingFactory instance.
        if (webView.activity !is SlitteActivity) return

        ChaynsScreenRecordingFactory.getInstance().screencastCall(
            (webView.activity as SlitteActivity),
            callback,
            recording,
            saveInGallery,
            microphoneEnabled,
            uploadUrl,
            formParameterName
        )
    }

    override fun selectSmartClient(
        siteId: String,
        folderId: String?,
        mailId: String?,
        type: String?
    ) {
        // The check is on the host activity's type, while the call goes to
        // SlitteActivity.instance, which must be non-null.
        if (webView.activity is SlitteActivity) {
            SlitteActivity.instance!!.openEmail(
                siteId,
                folderId,
                mailId,
                type
            )
        }
    }

    override fun selectSmartClientEntry(entry: String?) {
        if (webView.activity is SlitteActivity) {
            SlitteActivity.instance!!.selectSmartClientEntry(entry)
        }
    }

    /**
     * Defined as a SlitteActivity extension so requestStoragePermission runs on that activity.
     * Each path reports exactly one status through saveStatusCallback: NO_PERMISSION, FAILED or
     * OK.
     */
    private fun SlitteActivity.saveBitmapInGallery(
        bitmap: Bitmap,
        name: String,
        saveStatusCallback: SaveStatusCallback
    ) {
        requestStoragePermission { granted ->
            if (!granted) {
                saveStatusCallback.callback(ScreenshotCall.Result.STATUS_NO_PERMISSION)
                return@requestStoragePermission
            }

            var stream: OutputStream? = null
            var success = false
            try {
                // On API 29 and above, a MediaStore row is inserted under Pictures/Screenshots and
                // written through its uri. Older versions write a .jpg file directly into that
                // folder on external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val resolver: ContentResolver? = SlitteApp.appContext!!.contentResolver
                    val contentValues = ContentValues()
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    contentValues.put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/" + Environment.DIRECTORY_SCREENSHOTS
                    )
                    val imageUri: Uri? = resolver?.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        contentValues
                    )

                    if (imageUri == null) {
                        Log.w(TAG, "saveBitmapInGallery failed, imageUri is null")
                        saveStatusCallback.callback(ScreenshotCall.Result.STATUS_FAILED)
                        return@requestStoragePermission
                    }

                    stream = resolver?.openOutputStream(imageUri)
                } else {
                    val imageDir = Environment.getExternalStorageDirectory().toString() + "/Pictures/Screenshots"
                    val file = File(imageDir)
                    if (!file.exists()) {
                        val wasSuccessful = file.mkdirs()
                        if (!wasSuccessful) {
                            saveStatusCallback.callback(ScreenshotCall.Result.STATUS_FAILED)
                            return@requestStoragePermission
                        }
                    }
                    val imageFile = File(imageDir, "$name.jpg")
                    stream = FileOutputStream(imageFile)
                }
                // The bitmap is written as JPEG at quality 100. compress returns false when it
                // cannot write.
                success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                if (!success) {
                    Log.w(TAG, "saveBitmapInGallery failed, bitmap.compress failed")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } catch (t: Throwable) {
                stream?.run {
                    try {
                        flush()
                        close()
                    } catch (t2: Exception) {
                        Log.w(TAG, "saveBitmapInGallery, flush stream failed")
                    }
                }
                saveStatusCallback.callback(ScreenshotCall.Result.STATUS_FAILED)
                throw t
            }

            // A flush or close that fails turns an otherwise successful compress into FAILED.
            stream?.run {
                try {
                    flush()
                    close()
                } catch (e: Exception) {
                    Log.w(TAG, "saveBitmapInGallery, flush stream failed")
                    success = false
                }
            }

            if (success) {
                saveStatusCallback.callback(ScreenshotCall.Result.STATUS_OK)
            } else {
                saveStatusCallback.callback(ScreenshotCall.Result.STATUS_FAILED)
            }
        }
    }

    /**
     * Encodes the bitmap as PNG, where the quality value is ignored because PNG is lossless.
     * Base64.DEFAULT inserts line breaks into the output string.
     */
    private fun getBase64String(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
    }

    companion object {
        val TAG: String = ChaynsUIActionFactory::class.java.simpleName

        @JvmField
        var INTERNAL_URL_CLOSE_RESULT = 6347
        /**
         * Same string as the base that openExternalUrl builds its site url from.
         */
        const val chaynsSiteUrlPrefix: String = "https://chayns.net/"
        const val chaynsTappIdUrlPath: String = "/tapp/index/"

        /**
         * A BitmapDrawable that holds a bitmap returns that bitmap directly. Any other drawable is
         * drawn into a new bitmap of its intrinsic size, or into a 1x1 bitmap when it reports no
         * intrinsic size (for example a width of -1). A null drawable throws at the !!.
         */
        private fun drawableToBitmap(drawable: Drawable?): Bitmap {
            var bitmap: Bitmap? = null
            if (drawable is BitmapDrawable) {
                val bitmapDrawable = drawable
                if (bitmapDrawable.bitmap != null) {
                    return bitmapDrawable.bitmap
                }
            }
            drawable!!
            bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) // Single color bitmap will be created of 1x1 pixel
            } else {
                Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
            }
            val canvas = Canvas(bitmap)
            // The bounds are set to the full canvas, so the drawable fills the bitmap it is drawn
            // into.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }
}
