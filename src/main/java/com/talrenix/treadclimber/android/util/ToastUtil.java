/*
 * Builds toasts whose view is a padded text view with a fixed text colour on a background chosen
 * by kind. The three public factories differ only in that background colour resource. The toasts
 * come back unshown, so callers must call show() themselves.
 */
package com.talrenix.treadclimber.android.util;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.view.graphics.GraphicUtils;

/**
 * Toasts coloured by what they tell: an issue, a success or a failed sync.
 */
public class ToastUtil {

    public static Toast createIssueToast(Context context, String message, int duration) {
        return createToast(context, message, duration, R.color.toast_issue_background);
    }

    public static Toast createSuccessToast(Context context, String message, int duration) {
        return createToast(context, message, duration, R.color.toast_success_background);
    }

    public static Toast createSyncIssueToast(Context context, String message, int duration) {
        return createToast(context, message, duration, R.color.toast_sync_issue_background);
    }

    private static Toast createToast(Context context, String message, int duration, int backgroundColor) {
        TextView textView = new TextView(context);
        // 12 dp converted to pixels, used as the same padding on all four sides.
        int padding = GraphicUtils.dip2px(context, 12);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(message);
        textView.setTextColor(context.getResources().getColor(R.color.toast_text));
        // The argument is a colour resource id, resolved here, not a colour value.
        textView.setBackgroundColor(context.getResources().getColor(backgroundColor));
        Toast toast = new Toast(context);
        toast.setView(textView);
        toast.setDuration(duration);
        return toast;
    }
}
