/*
 * Shows short toasts while keeping at most one on screen. Every entry point ends in one of two
 * paths: plain text through makeText, or an icon-and-message layout through makeView. Both paths
 * cancel the toast held in the shared static field before storing and showing the new one.
 * makeError and makeSuccess differ only in the drawable they pass.
 */
package com.zennolor.upstart.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolor.upstart.R;

public class ToastHelper {
    /**
     * Holds the last shown toast so the next call can cancel it; rapid calls replace each other
     * instead of queueing.
     */
    private static Toast toast;

    public static void makeText(final Context context, final String text) {
        if (context != null) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public static void makeText(final Context context, final int textRes) {
        makeText(context, context.getString(textRes));
    }

    public static void makeError(final Context context, final String text) {
        makeView(context, R.drawable.ic_pony_error, text);
    }

    public static void makeSuccess(final Context context, final String text) {
        makeView(context, R.drawable.ic_pony_success, text);
    }

    private static void makeView(final Context context, final int icon, final String text) {
        if (context == null) {
            return;
        }
        // Inflated without a parent because the toast, not a view hierarchy, hosts it.
        View toastView = LayoutInflater.from(context).inflate(R.layout.layout_toast, null);
        ((ImageView) toastView.findViewById(R.id.img_icon)).setImageResource(icon);
        ((TextView) toastView.findViewById(R.id.tv_message)).setText(text);

        if (context != null) {
            if (toast != null) {
                toast.cancel();
            }
            toast = new Toast(context);
            toast.setDuration(Toast.LENGTH_SHORT);
            // Centred on screen, unlike the plain-text toasts, which keep the system position.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(toastView);
            toast.show();
        }
    }
}
