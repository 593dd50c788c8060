/*
 * Builds launcher shortcuts for the app, for single tapps and for arbitrary deep links, and keeps
 * the app's dynamic shortcut list in sync with the favorite tapps. A tapp shortcut starts in
 * createShortcut, which moves to an IO coroutine, renders a tinted tapp bitmap, optionally swaps
 * it for a Glide-loaded image, and hands the result to createShortcutIntent. createShortcutIntent
 * pins through ShortcutManager on O and later and sends the legacy INSTALL_SHORTCUT broadcast
 * below O. Deep-link shortcuts go through createIntent and getIntentUriString into
 * executeCreateShortcut. All paths read the shared SlitteApp.appContext, SlitteApp.siteID and
 * SlitteApp.isChaynsApp rather than taking them as parameters.
 */
package com.Renrivo.android.helpers

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.widget.Toast

import androidx.annotation.RequiresApi

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.icons.iconify.FAIcon
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlitteSplashScreenActivity
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.manager.TabManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Singleton with no mutable state; its only fields are constants, and every method reads context
 * and site data from SlitteApp.
 */
object ShortcutBuilder {
    private val TAG = ShortcutBuilder::class.java.simpleName
    /**
     * Fixed id of the QR dynamic shortcut. It is not all digits, so the carry-over loop in
     * createAppFlag never re-adds it; it is put back separately at the front of the list.
     */
    private const val QR_SCANNER_ID = "sc_scan_qr"

    /**
     * Passes a null tab with onlyApp true, so no tapp bitmap is rendered and no image is loaded;
     * createShortcutIntent then uses the bundled app icon.
     */
    fun createAppShortcut() {
        createShortcut(null, null, true)
    }

    /**
     * Public entry for a tapp shortcut. It always passes onlyApp false, so a null tab does nothing
     * because of the guard in the private overload.
     */
    @Suppress("unused")
    @JvmOverloads
    fun createShortcut(tab: Tab?, imageURL: String? = null) {
        createShortcut(tab = tab, imageURL = imageURL, onlyApp = false)
    }

    /**
     * Shared path for tapp and app shortcuts. It returns at once unless a tab is given or onlyApp
     * is set.
     */
    private fun createShortcut(tab: Tab?, imageURL: String?, onlyApp: Boolean) {
        if (tab != null || onlyApp) {
            // A new scope is made on every call and is never cancelled. The bitmap rendering runs
            // on the IO dispatcher, away from the caller's thread.
            val content = CoroutineScope(Dispatchers.IO)
            content.launch {
                var icon: Bitmap? = null
                if (!onlyApp && tab != null) {
                    // The rendered bitmap is the default icon. If the image load below fails, this
                    // bitmap is used instead (see onLoadFailed).
                    icon = createTappBitmapReverse(tab.icon, null)
                }
                // With an image URL, the loaded image replaces the rendered icon. The shortcut is
                // then made from the Glide callback, not from this coroutine.
                if (imageURL != null) {
                    try {
                        val context = SlitteApp.appContext!!
                        Glide.with(context)
                            .asBitmap()
                            .load(imageURL)
                            .into(object : CustomTarget<Bitmap>() {

                                override fun onResourceReady(
                                    bitmap: Bitmap,
                                    transition: Transition<in Bitmap>?
                                ) {
                                    Log.d("MA-TEST", "thread onResourceReady Glide main? " + (Looper.myLooper() == Looper.getMainLooper()))
                                    val context = SlitteApp.appContext!!
                                    val height =
                                        context.resources.getDimensionPixelSize(R.dimen.shortcut_height)
                                    val width =
                                        context.resources.getDimensionPixelSize(R.dimen.shortcut_width)
                                    // The image is stretched to the shortcut dimension resources
                                    // without filtering, so its aspect ratio is not kept.
                                    icon = Bitmap.createScaledBitmap(bitmap, width, height, false)
                                    createShortcutIntent(icon, tab, onlyApp)
                                }

                                public override fun onLoadFailed(errorDrawable: Drawable?) {
                                    Log.e(
                                        TAG,
                                        "Failed to download icon for Tapp-Shortcut, URL: $imageURL"
                                    )
                                    // Falls back to the rendered tapp bitmap. If that is also null
                                    // and this is not an app shortcut, createShortcutIntent
                                    // returns without doing anything.
                                    createShortcutIntent(icon, tab, onlyApp)
                                    super.onLoadFailed(errorDrawable)
                                }

                                // Left empty: the target holds no reference that would need
                                // clearing.
                                override fun onLoadCleared(placeholder: Drawable?) {}
                            })
                    } catch (e: Exception) {
                        // Covers errors while starting the load, such as a null appContext. These
                        // are only printed, and no shortcut is made.
                        e.printStackTrace()
                    }
                } else {
                    // Without a URL the rendered bitmap is used directly.
                    createShortcutIntent(icon, tab, onlyApp)
                }
            }
        }
    }

    /**
     * Pins a shortcut to any site, tapp or target URI. It throws IllegalArgumentException for a
     * null icon or a null or empty name before any intent is built.
     */
    fun createShortcut(
        siteId: String?,
        tappId: Int?,
        targetUri: Uri?,
        icon: Bitmap?,
        name: String?
    ) {
        if (icon == null) throw IllegalArgumentException("Icon is required")
        if (name == null || name.isEmpty()) throw IllegalArgumentException("Name is required")

        val intent = createIntent(siteId, tappId, targetUri)
        // The Boolean returned by executeCreateShortcut is dropped, so a missing ShortcutManager
        // or a denied permission fails silently here.
        executeCreateShortcut(SlitteApp.appContext, intent, icon, name)
    }

    /**
     * Builds an ACTION_VIEW intent for the splash screen. Each non-null argument is carried twice:
     * as a query parameter in the data URI and as an extra. The target URI is percent-encoded in
     * both places.
     */
    fun createIntent(
        siteId: String?,
        tappId: Int?,
        targetUri: Uri?
    ): Intent {
        val appContext = SlitteApp.appContext

        val uri = Uri.parse(getIntentUriString(siteId, tappId, targetUri))

        val intent = Intent(appContext, SlitteSplashScreenActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        intent.data = uri
        if (siteId != null) intent.putExtra("CHAYNS_INTENT_EXTRA_SITEID", siteId)
        if (tappId != null) intent.putExtra("CHAYNS_INTENT_EXTRA_TAPPID", tappId)
        if (targetUri != null) intent.putExtra(
            "CHAYNS_INTENT_EXTRA_TARGETURI",
            Uri.encode(targetUri.toString())
        )
        return intent
    }

    private fun getIntentUriString(
        siteId: String?,
        tappId: Int?,
        targetUri: Uri?
    ): String {
        val currentSiteId = SlitteApp.siteID

        // The scheme always uses the app's current site, not the siteId argument.
        var scheme = "chayns-$currentSiteId"
        var host = "selectTapp"
        // In the chayns app, any siteId other than the current one switches the host to
        // selectLocation. This includes a null siteId when the current site is non-null.
        if (SlitteApp.isChaynsApp && siteId != currentSiteId) {
            host = "selectLocation"
        }

        val args = ArrayList<String>()
        if (siteId != null) args.add("siteId=$siteId")
        if (tappId != null) args.add("tappId=$tappId")
        if (targetUri != null) args.add("targetUri=" + Uri.encode(targetUri.toString()))

        val builder = StringBuilder()
        // Each argument is prefixed with &. The first & is then replaced by ?, giving "?a&b". With
        // no arguments the string stays empty and the URI has no query.
        for (arg in args) {
            builder.append("&")
            builder.append(arg)
        }
        if (builder.isNotEmpty()) {
            builder.deleteCharAt(0)
            builder.insert(0, '?')
        }

        return "$scheme://$host$builder"
    }

    /**
     * Adds the shortcut to the launcher, either through ShortcutManager or through the legacy
     * broadcast. It returns false only when no ShortcutManager exists or when the M+ permission
     * check fails. true means the request was sent, not that the user accepted it.
     */
    private fun executeCreateShortcut(
        context: Context?,
        shortcutIntent: Intent,
        icon: Bitmap,
        name: String
    ): Boolean {
        // The flags are added to the caller's intent object itself.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A random id is used, so each call makes a distinct pinned shortcut, even for the
            // same target.
            val id = UUID.randomUUID().toString()
            val shortcutManager = context!!.getSystemService(ShortcutManager::class.java)
            if (shortcutManager == null) {
                return false
            }

            val shortcutInfo = ShortcutInfo.Builder(context, id)
                .setShortLabel(name)
                .setIcon(Icon.createWithBitmap(icon))
                .setIntent(shortcutIntent)
                .build()

            shortcutManager.requestPinShortcut(shortcutInfo, null)
            return true
        } else {
            // Between M and O the launcher install permission is checked first. Below M no check
            // is done before broadcasting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val result = context!!.checkSelfPermission("com.android.launcher.permission.INSTALL_SHORTCUT")
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            val addShortcut = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
            addShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
            addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
            addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon)
            context!!.sendBroadcast(addShortcut)
            return true
        }
    }

    /**
     * Makes the final tapp or app shortcut. A tapp shortcut without an icon returns at once, while
     * an app shortcut always has a bundled icon. Errors are logged and swallowed.
     */
    fun createShortcutIntent(icon: Bitmap?, tab: Tab?, onlyApp: Boolean) {
        if (icon == null && !onlyApp) return
        try {
            val context = SlitteApp.appContext!!
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The label defaults to the location name and is replaced by the tab text with one
                // trailing asterisk removed, e.g. "News*" becomes "News".
                var label: String? = context.resources.getString(R.string.location_name)
                if (tab != null) {
                    label = tab.text
                    if (label != null && label.endsWith("*")) {
                        label = label.substring(0, label.length - 1)
                    }
                }

                val shortcutManager = context.getSystemService(ShortcutManager::class.java)
                // If pinning is not supported, a toast is shown and no shortcut or fallback
                // broadcast is attempted.
                if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.ToastCreateShortcutNotSupported),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }

                // On O and later a tab shortcut is pinned, or with tab null and onlyApp true the app
                // shortcut, after the support check.
                if (tab != null && label != null) {
                    // The shortcut id is the tapp ID string, and the deep link has the same form
                    // as in generateShortcutInfoFromTab. Pinned and dynamic shortcuts for one tapp
                    // therefore share an id and a target.
                    val actionString = "chayns-" + SlitteApp.siteID + "://selectTapp?TappID=" + tab.tappID
                    val shortcutInfo = ShortcutInfo.Builder(
                        context,
                        tab.tappID.toString()
                    )
                        .setShortLabel(label)
                        .setLongLabel(context.resources.getString(R.string.location_name))
                        .setIcon(Icon.createWithBitmap(icon!!))
                        .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(actionString)))
                        .build()
                    shortcutManager.requestPinShortcut(shortcutInfo, null)
                } else if (onlyApp && label != null) {
                    val appIcon = BitmapFactory.decodeResource(context.resources, R.drawable.icon_96x96)
                    executeCreateShortcut(context, Intent(context, SlitteSplashScreenActivity::class.java).setAction(Intent.ACTION_MAIN), appIcon, label)
                }
                // Returning here keeps the pre-O broadcast code below from running on O and later.
                return
            }

            // Below O the tapp is passed to the splash screen as the PREF_LAST_SELECTED_TAPP extra
            // rather than as a deep-link URI.
            val shortcutIntent = Intent(context, SlitteSplashScreenActivity::class.java)
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            if (!onlyApp) {
                shortcutIntent.putExtra(
                    "PREF_LAST_SELECTED_TAPP",
                    tab!!.tappID
                )
            }

            val addIntent = Intent()
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)

            // The app shortcut refers to the icon as a resource, while a tapp shortcut embeds the
            // bitmap.
            if (onlyApp) {
                addIntent.putExtra(
                    Intent.EXTRA_SHORTCUT_NAME,
                    context.resources.getString(R.string.location_name)
                )
                val iconResource = Intent.ShortcutIconResource.fromContext(context, R.drawable.icon_96x96)
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource)
            } else {
                var label = tab!!.text
                if (label != null && label.endsWith("*")) label = label.substring(0, label.length - 1)
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label)
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon)
            }

            // This path broadcasts without the permission check done in executeCreateShortcut.
            addIntent.action = "com.android.launcher.action.INSTALL_SHORTCUT"
            context.sendBroadcast(addIntent)

            // The confirmation toast is skipped for app shortcuts and on devices whose
            // manufacturer name contains samsung or sony. It shows the tab text with the asterisk
            // still in place.
            if (!onlyApp) {
                val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
                if (!(manufacturer.contains("samsung") || manufacturer.contains("sony"))) {
                    val toastText = java.lang.String.format(
                        context.getString(R.string.ToastCreateShortcut),
                        tab!!.text
                    )
                    Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val data = LogData()
            // The log data gets the tapp ID, or a "_tab" marker when no tab was given.
            if (tab != null) data.add("tappId", tab.tappID) else data.add("_tab", "null")
            Log.e(TAG, e, "Shortcut exception", data)
        }
    }

    /**
     * Composes the tapp shortcut bitmap at the shortcut size. The layers are drawn in order: a
     * ColorManager-colored rectangle, the Font Awesome icon at the dummy margin, a filled oval,
     * and finally the white-tinted background image. Later layers cover earlier ones. On an
     * exception the partly drawn bitmap is still returned; the result is null only if the first
     * createBitmap fails.
     */
    fun createTappBitmapReverse(tabIconName: String?, style: Iconify.FAIconStyle?): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val context = SlitteApp.appContext!!
            val resources = context.resources
            bitmap = Bitmap.createBitmap(
                resources.getDimensionPixelSize(R.dimen.shortcut_width),
                resources.getDimensionPixelSize(R.dimen.shortcut_height),
                Bitmap.Config.ARGB_8888
            )
            var backgroundBitmap = BitmapFactory.decodeResource(
                resources,
                if (context.resources.getInteger(R.integer.icontransparence) == 1) {
                    R.drawable.push
                } else {
                    R.drawable.push_chayns
                }
            )
            backgroundBitmap = Bitmap.createScaledBitmap(
                backgroundBitmap,
                resources.getDimensionPixelSize(R.dimen.app_icon_width_reverse),
                resources.getDimensionPixelSize(R.dimen.app_icon_height_reverse),
                false
            )

            val faIcon =
                FAIconManager.getInstance(context).getFAIcon(tabIconName)
            val icon = FAIconManager.getInstance(context).getIconDrawable(
                context,
                faIcon,
                style,
                resources.getDimensionPixelSize(R.dimen.tapp_font_awesome_size_reverse),
                resources.getDimensionPixelSize(R.dimen.tapp_font_awesome_size_reverse),
                ColorManager.getINSTANCE().getColor(1f),
                false,
                0
            )

            // SRC_ATOP with white keeps the background's alpha but paints all of its visible
            // pixels white.
            val cf: ColorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            // Uses the drawable for its current state and draws it into a separate bitmap so it
            // can be placed at an offset.
            val drawable = icon.current
            val iconBitmap = Bitmap.createBitmap(
                resources.getDimensionPixelSize(R.dimen.tapp_icon_width_reverse),
                resources.getDimensionPixelSize(R.dimen.tapp_icon_height_reverse),
                Bitmap.Config.ARGB_8888
            )
            drawable.draw(Canvas(iconBitmap))
            val canvas = Canvas(bitmap)
            val paint = Paint()
            paint.color = ColorManager.getINSTANCE().getColor(0.28f)
            canvas.drawRect(
                Rect(
                    0, 0,
                    resources.getDimensionPixelSize(R.dimen.tapp_icon_width_reverse2),
                    resources.getDimensionPixelSize(R.dimen.tapp_icon_height_reverse2)
                ), paint
            )
            canvas.drawBitmap(
                iconBitmap,
                resources.getDimensionPixelSize(R.dimen.dummy_margin).toFloat(),
                resources.getDimensionPixelSize(R.dimen.dummy_margin).toFloat(),
                null
            )
            val rec = Rect(
                resources.getDimensionPixelSize(R.dimen.container_left),
                resources.getDimensionPixelSize(R.dimen.container_top),
                resources.getDimensionPixelSize(R.dimen.container_right),
                resources.getDimensionPixelSize(R.dimen.container_bottom)
            )
            val rectF = RectF(rec)
            val paint3 = Paint()
            paint3.color = ColorManager.getINSTANCE().getColor(1f)
            paint3.isAntiAlias = true
            canvas.drawOval(rectF, paint3)
            val paint2 = Paint()
            paint2.colorFilter = cf
            canvas.drawBitmap(
                backgroundBitmap,
                resources.getDimensionPixelSize(R.dimen.tapp_icon_position_left).toFloat(),
                resources.getDimensionPixelSize(R.dimen.tapp_icon_position_top).toFloat(),
                paint2
            )
            // Only the composed bitmap is returned, so both intermediate bitmaps are recycled.
            backgroundBitmap.recycle()
            iconBitmap.recycle()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * Rebuilds the dynamic shortcut list on N_MR1 and later, where dynamic shortcuts exist. It has
     * three sources: favorite tapps first, then earlier tapp shortcuts to fill free slots, then
     * the QR entry at the front.
     */
    fun createAppFlag() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return

        val context = SlitteApp.appContext ?: return

        val tabs = TabManager.getINSTANCE().getFavoriteTapps()
        // It stops when there are no favorites, or when the only favorite is the first tapp, which
        // never gets a shortcut (see the loop below).
        if (tabs == null || tabs.size == 0 || (tabs.size == 1 && tabs[0].tappID == SlitteActivity.firstTappId)) {
            return
        }
        val siteId = SlitteApp.siteID
        // generateQrShortcutInfo returns null outside the chayns app or when building it fails. In
        // either case no QR entry is added.
        val qrShortcut = generateQrShortcutInfo(context, siteId)

        val shortcutManager = context.getSystemService(ShortcutManager::class.java)
        if (shortcutManager == null) {
            return
        }

        // Stays null outside the chayns app, which means favorites are not filtered by navigation.
        var shortcutTappIds: ArrayList<Tab>? = null
        if (SlitteApp.isChaynsApp) {
            shortcutTappIds = ArrayList()
            val bottomNavigationTabs = SlitteApp.getMyChaynsBottomNavigationTapps(null)
            if (bottomNavigationTabs != null) {
                shortcutTappIds.addAll(bottomNavigationTabs)
            }
            shortcutTappIds.addAll(SlitteApp.myChaynsMoreViewTapps())
        }

        // One slot is kept for the QR shortcut, so at most maxShortcuts - 1 tapp shortcuts are
        // kept. For example, a system limit of 5 gives 3 here, which leaves 2 tapps plus the QR
        // entry.
        val maxShortcuts = Math.min(shortcutManager.maxShortcutCountPerActivity, 3)
        // The current list is read before it is replaced, so earlier tapp shortcuts can be carried
        // over.
        val oldShortcuts = shortcutManager.dynamicShortcuts
        val newShortcuts = ArrayList<ShortcutInfo>()

        for (currentTab in tabs) {
            // Favorites are taken in order until the tapp slots (maxShortcuts - 1) are full.
            // Favorites with no icon yield no shortcut and take no slot.
            if (newShortcuts.size >= maxShortcuts - 1) break
            if (currentTab == null) continue
            if (currentTab.tappID == SlitteActivity.firstTappId) continue

            // in the chayns app only tapps of the navigation get a shortcut
            if (shortcutTappIds != null) {
                val match = shortcutTappIds.any { tab -> currentTab != null && tab != null && currentTab.tappID == tab.tappID }
                if (!match) continue
            }

            val shortcutInfo = generateShortcutInfoFromTab(context, siteId, currentTab)
            if (shortcutInfo != null) {
                newShortcuts.add(shortcutInfo)
            }
        }

        // Fills any remaining slots from the old list, walking it from last to first. Only
        // all-digit ids that are not already present are taken. Each is refreshed from TabManager,
        // and the old info is kept if no current shortcut can be built. Because each one is
        // inserted at index 0, the backward walk keeps the old order. Example: with 2 slots, new
        // [4] and old [7, 9], id 9 is added to give [9, 4], and the loop stops.
        if (newShortcuts.size < maxShortcuts - 1) {
            val regex = "^[1-9][0-9]*$".toRegex()

            for (i in oldShortcuts.size - 1 downTo 0) {
                if (newShortcuts.size >= maxShortcuts - 1) break

                val oldShortcut = oldShortcuts[i]

                if (regex.matches(oldShortcut.id)) {
                    val foundInNewShortcuts = newShortcuts.any { shortcutInfo -> shortcutInfo.id == oldShortcut.id }

                    if (!foundInNewShortcuts) {
                        var oldShortcutInfo: ShortcutInfo = oldShortcut

                        val changedTab = TabManager.getINSTANCE().getTapp(oldShortcut.id.toInt())
                        val adjustedOldShortcut = generateShortcutInfoFromTab(context, siteId, changedTab)
                        if (adjustedOldShortcut != null) {
                            oldShortcutInfo = adjustedOldShortcut
                        }

                        newShortcuts.add(0, oldShortcutInfo)
                    }
                }
            }
        }

        // The QR entry always goes first, so the final list holds up to maxShortcuts entries.
        if (qrShortcut != null) newShortcuts.add(0, qrShortcut)

        // Assigning the list replaces every existing dynamic shortcut; any old entry not in
        // newShortcuts is removed.
        shortcutManager.dynamicShortcuts = newShortcuts
    }

    /**
     * Returns null for a null tab or when no icon can be made for it. The id is the tapp ID
     * string, which is what lets createAppFlag recognize it later with the digits regex.
     */
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private fun generateShortcutInfoFromTab(context: Context, siteId: String?, tab: Tab?): ShortcutInfo? {
        if (tab == null) return null
        val style = if (tab.iconStyle != null) Iconify.FAIconStyle.fromInt(tab.iconStyle) else null
        val icon = FAIconManager.getInstance(context)
            .getFAIcon(tab.icon)
        val appIcon = getIcon(context, icon, style) ?: return null
        val tappName = tab.text
        val tappIdString = tab.tappID.toString()
        val uri = "chayns-$siteId://selectTapp?TappID=$tappIdString"
        return ShortcutInfo.Builder(context, tappIdString)
            .setShortLabel(tappName)
            .setLongLabel(tappName)
            .setIcon(Icon.createWithBitmap(appIcon))
            .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            .build()
    }

    /**
     * Only in the chayns app does this build the QR entry. A mutable copy of the logo is drawn
     * onto itself with a SRC_IN color filter, which recolors its visible pixels with the
     * ColorManager color and keeps their alpha.
     */
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private fun generateQrShortcutInfo(context: Context, siteId: String?): ShortcutInfo? {
        var qrShortcut: ShortcutInfo? = null
        if (SlitteApp.isChaynsApp) {
            try {
                val originalDrawable = BitmapFactory.decodeResource(context.resources, R.drawable.qr_scanner_logo)
                val originalIcon = originalDrawable.copy(Bitmap.Config.ARGB_8888, true)

                val paint = Paint()
                paint.colorFilter = PorterDuffColorFilter(ColorManager.getINSTANCE().getColor(1f), PorterDuff.Mode.SRC_IN)
                val canvas = Canvas(originalIcon)
                canvas.drawBitmap(originalIcon, 0f, 0f, paint)

                qrShortcut = ShortcutInfo.Builder(context, QR_SCANNER_ID)
                    .setShortLabel(context.getString(R.string.shortcut_lable_short_qr_scanner))
                    .setLongLabel(context.getString(R.string.shortcut_lable_long_qr_scanner))
                    .setIcon(Icon.createWithBitmap(originalIcon))
                    .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("chayns-$siteId://selectTapp?tappAction=scan_qr")))
                    .build()
            } catch (e: Exception) {
                e.printStackTrace()
                qrShortcut = null
            }
        }
        return qrShortcut
    }

    /**
     * Renders a square Font Awesome bitmap, using the width resource for both sides, and returns
     * null for a null icon.
     */
    fun getIcon(context: Context, icon: FAIcon?, style: Iconify.FAIconStyle?): Bitmap? {
        if (icon == null) return null
        val final: Bitmap
        val bitmap: Bitmap = FAIconManager.getInstance(context).getBitmap(
            context,
            icon,
            style,
            context.resources.getDimension(R.dimen.shortcut_icon_width).toInt(),
            context.resources.getDimension(R.dimen.shortcut_icon_width).toInt(),
            ColorManager.getINSTANCE().getColor(1f),
            false,
            0
        )
        // draws the icon at half its size, centered on a bitmap of the original size
        val bitmapHeight = bitmap.height.toFloat()
        val bitmapWidth = bitmap.width.toFloat()
        val final_height = (bitmapHeight * 0.5f)
        val final_width = (bitmapWidth * 0.5f)
        val offset_top = (bitmapHeight - final_height) / 2.0f
        val offset_left = (bitmapWidth - final_width) / 2.0f
        // For example, a 96x96 render gives a 96x96 result with the icon drawn into the rectangle
        // from 24,24 to 72,72.
        final = Bitmap.createBitmap(bitmapWidth.toInt(), bitmapHeight.toInt(), bitmap.config)

        Canvas(final).drawBitmap(
            bitmap,
            Rect(0, 0, bitmapWidth.toInt(), bitmapHeight.toInt()),
            Rect(
                offset_left.toInt(),
                offset_top.toInt(),
                (offset_left + final_width).toInt(),
                (offset_top + final_height).toInt()
            ), null
        )

        return final
    }
}
