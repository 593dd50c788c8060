package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.widgets.dialogs.ChaynsAlertDialog;
import com.renrivo.javaLogger.Log;

/**
 * The DialogManager class defines a dialog manager.
 */
public enum  DialogManager
{
    /**
     * All state is held in static fields, so the enum constant carries none of it.
     */
    INSTANCE;

    /* Constants */
    private static final String TAG = DialogManager.class.getName();

    /* Members */
    private static Dialog m_NoConnectionDialog = null;
    /**
     * Last dialog built by create. While it is showing, create will not show another one.
     */
    private static Dialog m_ShowOnceDialog = null;

    /**
     * Behaves exactly like the one-button show: a single button, no second listener.
     */
    public static Dialog showPushDialog(Activity activity, String title, String text, String buttonText, View.OnClickListener _positive, boolean _bCancelable)
    {
        Log.v(TAG, "showPushDialog");
        return create(activity, title, text, buttonText, _positive, null, null, _bCancelable);
    }

    /**
     * Shows a dialog with one button.
     *
     * @param activity current activity
     * @param title The title of the dialog. If this is null, no title is shown
     * @param text The text of the dialog.
     * @param buttonText The text of the button.
     * @param _positive A click listener for the button.
     * @return The created dialog.
     */
    public static Dialog show(Activity activity, String title, String text, String buttonText, View.OnClickListener _positive, boolean _bCancelable)
    {
        Log.v(TAG, "show - 1");
        return create(activity, title, text, buttonText, _positive, null, null, _bCancelable);
    }

    /**
     * Shows a dialog with two button.
     *
     * @param activity current activity
     * @param title The title of the dialog. If this is null, no title is shown
     * @param text The text of the dialog.
     * @param negativeText The text of the negative button.
     * @param _positive A click listener for the negative button.
     * @param positiveText The text of the positive button.
     * @param _negative A click listener for the positive button.
     * @return The created dialog.
     */
    public static Dialog show(Activity activity, String title, String text, String negativeText, View.OnClickListener _positive, String positiveText, View.OnClickListener _negative, boolean _bCancelable)
    {
        Log.v(TAG, "show - 2");
        return create(activity, title, text, negativeText, _positive, positiveText, _negative, _bCancelable);
    }

    /**
     * Shows a dialog with two button.
     *
     * @param activity current activity
     * @param title The title of the dialog. If this is null, no title is shown
     * @param text The text of the dialog.
     * @param negativeText The text of the negative button.
     * @param _positive A click listener for the negative button.
     * @param positiveText The text of the positive button.
     * @param _negative A click listener for the positive button.
     * @return The created dialog.
     */
    private static Dialog create(Activity activity, String title, String text, String negativeText, View.OnClickListener _positive, String positiveText, View.OnClickListener _negative, boolean _bCancelable)
    {
        // Builds and posts the alert. The listener named _positive is bound to the negative
        // button, and _negative to the positive one. A null or empty button text leaves that
        // button out.
        Log.v(TAG, "create");
        final ChaynsAlertDialog dialogBuild = new ChaynsAlertDialog(activity);
        // If cloning the colours or choosing the mode throws, the trace is printed. The dialog is
        // then built without setColorManager.
        try {
            ColorManager appearance = (ColorManager)ColorManager.getINSTANCE().clone();
            if(SlitteApp.Companion.isChaynsApp()) {
                // Dark wins if either the current activity's location colour mode is DARK or the
                // system dark mode is on. Otherwise light is forced.
                if ((SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK) || SlitteApp.Companion.isDarkModeOn(activity)) {
                    appearance.setMode(ColorManager.MODE.DARK);
                } else {
                    appearance.setMode(ColorManager.MODE.LIGHT);
                }
            }
            dialogBuild.setColorManager(appearance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialogBuild.setCancelable(_bCancelable);

        if (title != null)
            dialogBuild.setTitle(title);

        dialogBuild.setMessage(text);

        if (!TextUtils.isEmpty(negativeText))
            dialogBuild.setNegativeButton(negativeText, _positive);

        if (!TextUtils.isEmpty(positiveText))
            dialogBuild.setPositiveButton(positiveText, _negative);


        // Showing is posted to the UI thread, and only while the activity is alive. If an earlier
        // dialog from create is still visible, the new one is built but never shown.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // do your UI work here
                    if (m_ShowOnceDialog == null || !m_ShowOnceDialog.isShowing()) {
                        m_ShowOnceDialog = dialogBuild;
                        m_ShowOnceDialog.show();
                    }
                }
            });
        }

        // This repeats the assignment for callers off the UI thread, where the posted runnable may
        // not have run yet. The return value then points at the new dialog whenever no earlier one
        // is showing.
        if (m_ShowOnceDialog == null || !m_ShowOnceDialog.isShowing()) {
            m_ShowOnceDialog = dialogBuild;
        }


        // This may be the earlier, still visible dialog rather than the one just built. It may
        // also not be showing yet when the call came from a background thread.
        return m_ShowOnceDialog;
    }

    /**
     * Sets the text of a dialog. If the text is empty,
     * the TextView of the dialog is hidden.
     * A TextView with the id <b>tvText</b> needs to be in the dialog.
     *
     * @param dialog The dialog to set the text.
     * @param text The text to set.
     */
    public static void setText(Dialog dialog, String text)
    {
        // A null dialog, or one without a tvText view, makes this a no-op. Empty or null text
        // hides the view instead of clearing it.
        Log.v(TAG, "setText");
        if (dialog != null)
        {
            TextView tv = (TextView) dialog.findViewById(R.id.tvText);
            if (tv != null)
            {
                if (!TextUtils.isEmpty(text))
                {
                    tv.setText(text);
                    tv.setVisibility(View.VISIBLE);
                }
                else
                    tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a dialog with an OK button.
     *
     * @param activity current activity
     * @param text The text of the dialog.
     * @return The created dialog.
     */
    public static Dialog showOkDialog(Activity activity, String text, View.OnClickListener _click, boolean _bCancelable)
    {
        Log.v(TAG, "showDialog");
        // Unlike create, this dereferences activity, so a null activity throws here.
        return show(activity, null, text, activity.getString(R.string.ok), _click, _bCancelable);
    }

    /**
     * Hides a no network connection dialog, if one is showing.
     */
    public static void hideNoConnectionDialog()
    {
        Log.v(TAG, "hideNoConnectionDialog");
        if (m_NoConnectionDialog != null)
        {
            if (m_NoConnectionDialog.isShowing())
                m_NoConnectionDialog.dismiss();
            m_NoConnectionDialog = null;
        }
    }

    /**
     * Shows the first order notification.
     *
     * @param activity current activity
     * @param _yesClick A click listener for the OK button.
     * @param _noClick A click listener for the cancel button.
     */
    public static void showFirstOrderDialog(Activity activity, View.OnClickListener _yesClick, View.OnClickListener _noClick)
    {
        Log.v(TAG, "showFirstOrderDialog");
        // Never cancelable: the user must pick one of the two buttons.
        show(activity, SlitteApp.Companion.getAppContext().getString(R.string.first_order_notification_title),
                SlitteApp.Companion.getAppContext().getString(R.string.first_order_notification_text),
                SlitteApp.Companion.getAppContext().getString(R.string.ok), _yesClick,
                SlitteApp.Companion.getAppContext().getString(R.string.cancel), _noClick, false);
    }

    /**
     * Shows a dialog with two buttons.
     *
     * @param titleId the string id of the title of the dialog.
     * @param text The text of the dialog.
     * @param _yesClick A click listener for the yes button.
     * @param _noClick A click listener for the no button.
     * @return The created dialog.
     */
    public static Dialog showYesNoDialog(Activity activity, int titleId, String text, View.OnClickListener _yesClick, View.OnClickListener _noClick, boolean _bCancelable)
    {
        Log.v(TAG, "showYesNoDialog");
        String title = null;
        // -1 means no title.
        if (titleId != -1)
            title = SlitteApp.Companion.getAppContext().getString(titleId);
        return show(activity, title, text, SlitteApp.Companion.getAppContext().getString(R.string.yes), _yesClick, SlitteApp.Companion.getAppContext().getString(R.string.no), _noClick, _bCancelable);
    }

    /**
     * Shown directly rather than posted, so call it on the UI thread. It cannot be cancelled by
     * the user; the caller must dismiss the returned dialog.
     */
    public static ProgressDialog showProgressDialog(Activity activity, String title, String text)
    {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setCancelable(false);
        progress.setProgress(0);
        progress.setTitle(title);
        progress.setMessage(text);
        progress.show();
        return progress;
    }

    /**
     * Uses the shared colour settings without any dark or light override. The text named positive
     * labels the negative slot, and the negative text labels the positive slot. A null text omits
     * that button; a null callback makes the click do nothing.
     */
    public static Dialog showCustomViewDialog(Activity _activity, View _view, String _positiveButtonText, final ICallback _positive, String _negativeButtonText, final ICallback _negative)
    {
        final ChaynsAlertDialog alert = new ChaynsAlertDialog(_activity);

        alert.setColorManager(ColorManager.getINSTANCE());

        alert.setView(_view);
        if (_positiveButtonText != null)
            alert.setNegativeButton(_positiveButtonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_positive != null)
                        _positive.callback();
                }
            });
        if (_negativeButtonText != null)
            alert.setPositiveButton(_negativeButtonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_negative != null)
                        _negative.callback();
                }
            });
        alert.show();
        return alert;
    }

    /**
     * Text input with no message, no maximum and no auto-dismiss; -1 marks each of these as
     * unused.
     */
    public static void showInputDialog(Context _context, final IValueCallback<String> _callback, String _defaultValue) {
        showInputDialog(_context, _callback, _defaultValue, false);
    }

    public static void showInputDialog(Context _context, final IValueCallback<String> _callback, String _defaultValue, boolean _bInputIsNumeric) {
        showInputDialog(_context, -1, _callback, _defaultValue,  _bInputIsNumeric, -1, -1);
    }

    public static void showInputDialog(Context _context, final IValueCallback<String> _callback, String _defaultValue, boolean _bInputIsNumeric, final int _maxNumber) {
        showInputDialog(_context, -1, _callback, _defaultValue,  _bInputIsNumeric, _maxNumber, -1);
    }

    /**
     * No default value, not numeric, and no maximum. The dialog is dismissed after _delayInSeconds
     * if that is above 0.
     */
    public static void showInputDialog(Context _context, int _messageStringID, final IValueCallback<String> _callback, final int _delayInSeconds)
    {
        showInputDialog(_context, _messageStringID, _callback, null, false, -1, _delayInSeconds);
    }

    /**
     * The callback receives the entered string on OK, and null on cancel or timeout. OK never
     * delivers null, so null alone signals "no value". A _maxNumber below 0 means no upper limit.
     */
    public static void showInputDialog(final Context _context, int _messageStringID, final IValueCallback<String> _callback, String _defaultValue, final boolean _bInputIsNumeric, final int _maxNumber, final int _delayInSeconds)
    {
        final ChaynsAlertDialog alert = new ChaynsAlertDialog(_context);
        ColorManager appearance = ColorManager.getINSTANCE();
        try {
            appearance = (ColorManager)ColorManager.getINSTANCE().clone();
            if(SlitteApp.Companion.isChaynsApp()) {
                if ((SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK) || SlitteApp.Companion.isDarkModeOn(_context)) {
                    appearance.setMode(ColorManager.MODE.DARK);
                } else {
                    appearance.setMode(ColorManager.MODE.LIGHT);
                }
            } else {
                // Outside the app check, the shared instance is used unchanged.
                appearance = ColorManager.getINSTANCE();
            }
            alert.setColorManager(appearance);
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to the shared instance so getBodyText below still has a colour source.
            appearance = ColorManager.getINSTANCE();
        }
        // Only positive ids are used, so -1 shows no message.
        if (_messageStringID > 0)
            alert.setMessage(_messageStringID);
        alert.setCancelable(false);

        // Set an EditText view as the dialog's content
        final EditText input = new EditText(_context);
        input.setTextColor(appearance.getBodyText());
        input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (_defaultValue != null)
            input.setText(_defaultValue);
        // Non-numeric input uses the password variation, so the typed text is masked.
        if (_bInputIsNumeric)
            input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        else
            input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setView(input);

        // Set the positive button
        alert.setPositiveButton(_context.getString(R.string.ok), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String value = "" + input.getText();
                if (_callback != null)
                    _callback.callback(value);
            }
        });
        // Set the negative button
        alert.setNegativeButton(_context.getString(R.string.cancel), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_callback != null)
                    _callback.callback(null);
            }
        });
        alert.show();

        // Fetched after show(); both the watcher and the disable call below dereference it.
        final View buttonPositive = alert.getPositiveButton();

        // Listen/Check the input text change
        input.addTextChangedListener(new TextWatcher() {

            // You need to implement these two method but just leaving it empty because you are going to use only onTextChanged method
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }


            // onTextChanged is used to disable positive button when EditText is empty
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In numeric mode the text must parse as a non-negative int. Input such as "1.5",
                // or digits beyond the int range, fails parsing and leaves -1, which disables OK.
                String value = "" + input.getText();
                if (_bInputIsNumeric && value.trim().length() > 0)
                {
                    // check if number is not negative
                    int number = -1;
                    try
                    {
                        number = Integer.parseInt(value);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                    if (number >= 0)
                    {

                        if (_maxNumber >= 0 && number > _maxNumber)
                        {
                            // Clamps the value. For example, with max 10, typing "25" becomes
                            // "10". This setText fires onTextChanged again, and that pass stops
                            // because 10 is not above the max.
                            input.setText("" + _maxNumber);
                        }
                        buttonPositive.setEnabled(true);
                    }
                    else
                        buttonPositive.setEnabled(false);
                }
                else
                    buttonPositive.setEnabled(value.trim().length() > 0);
            }
        });
        // OK starts disabled even when a default value was set. The default was applied before the
        // watcher was attached, so only a later edit enables it.
        buttonPositive.setEnabled(false);

        // Example: 5 seconds becomes a 5000 ms delay. If the dialog is still showing then, it is
        // dismissed and the callback receives null, as on cancel.
        if (_delayInSeconds > 0)
        {
            final Handler handler = new Handler(_context.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // dismiss the dialog after the delay
                    if (alert != null && alert.isShowing())
                    {
                        try {
                            alert.dismiss();
                            if (_callback != null)
                                _callback.callback(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, _delayInSeconds * 1000);
        }
    }


    /**
     * Shows a radiobutton dialog.
     * @param activity The current activity.
     */
    public static void showRadioButtonDialog(Activity activity, CharSequence[] items, int checkedItem, final DialogInterface.OnClickListener _onclickListener) {
        // A choice forwards the index and then dismisses the dialog. _onclickListener must not be
        // null.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                _onclickListener.onClick(dialogInterface, item);
                dialogInterface.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Set on the first call that has a callback and never reset, so the reason dialog appears at
     * most once per process.
     */
    private static boolean m_permissionDialogShown = false;

    /**
     * The callback receives 1 for OK, 0 for cancel, and -1 for no. Later calls get 0 immediately.
     * A null callback does nothing and leaves the flag untouched. Dismissing with back or an
     * outside touch calls back with nothing.
     */
    public static void showPermissionReasonDialog(Context context, int reasonStringResId, final IValueCallback<Integer> callback) {
        if(!m_permissionDialogShown && callback != null) {
            m_permissionDialogShown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
            builder.setMessage(reasonStringResId);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.STR_PERMISSION_DIALOG_OK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.callback(1);
                        }
                    });
            builder.setNeutralButton(R.string.STR_PERMISSION_DIALOG_CANCEL,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            callback.callback(0);
                        }
                    });

            builder.setNegativeButton(R.string.STR_PERMISSION_DIALOG_NO,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.callback(-1);
                        }
                    });
            builder.show();
        } else if(callback != null) {
            callback.callback(0);
        }
    }
}
