/*
 * Stand-in for MaterialStyledDialogs (com.github.javiersantos:MaterialStyledDialogs 2.x, the
 * support-library line): a dialog with a coloured header and an icon, built on material-dialogs.
 * It is served only from JitPack and JCenter, which these builds cannot reach. A small replacement
 * written from this app's callers: only the members they call. It hands on to material-dialogs 0.9.6.0.
 * A button that has a text but no callback closes the dialog.
 */
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Keeps every setting in the Builder until show(), which then builds a vertical layout: a coloured
 * header holding a 64 dp icon, then whichever of the title, description, padded custom view and
 * divider were set. show() passes that layout to a material-dialogs builder as its custom view and
 * returns a wrapper whose only action is dismiss(). A button is added only when its text resource
 * is non-zero.
 */
public class MaterialStyledDialog {

    private final MaterialDialog dialog;

    private MaterialStyledDialog(MaterialDialog dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private int headerColorRes;
        private Integer headerColorInt;
        private Integer icon;
        private CharSequence title;
        private int description;
        private View customView;
        private int[] padding = new int[4];
        private int positiveText, negativeText, neutralText;
        private MaterialDialog.SingleButtonCallback onPositive, onNegative, onNeutral;
        private boolean cancelable = true;
        private boolean autoDismiss = true;
        private boolean iconAnimation = true;
        private boolean divider;

        public Builder(Context context) {
            this.context = context;
        }

        /** A colour resource, or a theme attribute that holds a colour. */
        public Builder setHeaderColor(int colorRes) {
            headerColorRes = colorRes;
            return this;
        }

        public Builder setHeaderColorInt(int color) {
            headerColorInt = color;
            return this;
        }

        public Builder setIcon(Integer drawableRes) {
            icon = drawableRes;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(int stringRes) {
            description = stringRes;
            return this;
        }

        /** The padding is in dp. */
        public Builder setCustomView(View view, int left, int top, int right, int bottom) {
            customView = view;
            padding = new int[]{left, top, right, bottom};
            return this;
        }

        public Builder setPositiveText(int stringRes) {
            positiveText = stringRes;
            return this;
        }

        public Builder setNegativeText(int stringRes) {
            negativeText = stringRes;
            return this;
        }

        public Builder setNeutralText(int stringRes) {
            neutralText = stringRes;
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(MaterialDialog.SingleButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        public Builder onNeutral(MaterialDialog.SingleButtonCallback callback) {
            onNeutral = callback;
            return this;
        }

        public Builder setCancelable(Boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Whether a button with a callback also closes the dialog after the callback. */
        public Builder autoDismiss(Boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        /** The icon grows into place when the dialog shows (on unless turned off). */
        public Builder withIconAnimation(Boolean animate) {
            iconAnimation = animate;
            return this;
        }

        /** A thin line between the content and the buttons. */
        public Builder withDivider(Boolean divider) {
            this.divider = divider;
            return this;
        }

        public MaterialStyledDialog show() {
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);

            FrameLayout header = new FrameLayout(context);
            header.setBackgroundColor(headerColorInt != null ? headerColorInt : resolveColor(headerColorRes));
            header.setPadding(0, dp(16), 0, dp(16));
            final ImageView iconView = new ImageView(context);
            if (icon != null && icon != 0) {
                iconView.setImageResource(icon);
            }
            header.addView(iconView, new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER));
            content.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                titleView.setPadding(dp(20), dp(16), dp(20), 0);
                content.addView(titleView);
            }
            if (description != 0) {
                TextView descriptionView = new TextView(context);
                descriptionView.setText(description);
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                descriptionView.setPadding(dp(20), dp(16), dp(20), dp(8));
                content.addView(descriptionView);
            }
            if (customView != null) {
                FrameLayout frame = new FrameLayout(context);
                frame.setPadding(dp(padding[0]), dp(padding[1]), dp(padding[2]), dp(padding[3]));
                frame.addView(customView);
                content.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (divider) {
                View line = new View(context);
                line.setBackgroundColor(0x1F000000);
                content.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1) / 2)));
            }

            MaterialDialog.SingleButtonCallback close = new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            };
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                    .customView(content, false)
                    .cancelable(cancelable)
                    .autoDismiss(autoDismiss);
            if (positiveText != 0) {
                builder.positiveText(positiveText).onPositive(onPositive != null ? onPositive : close);
            }
            if (negativeText != 0) {
                builder.negativeText(negativeText).onNegative(onNegative != null ? onNegative : close);
            }
            if (neutralText != 0) {
                builder.neutralText(neutralText).onNeutral(onNeutral != null ? onNeutral : close);
            }
            if (iconAnimation) {
                iconView.setScaleX(0f);
                iconView.setScaleY(0f);
                builder.showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        iconView.animate().scaleX(1f).scaleY(1f).setDuration(300).start();
                    }
                });
            }
            return new MaterialStyledDialog(builder.show());
        }

        private int resolveColor(int res) {
            if (res == 0) {
                return 0;
            }
            if ("attr".equals(context.getResources().getResourceTypeName(res))) {
                TypedValue value = new TypedValue();
                context.getTheme().resolveAttribute(res, value, true);
                return value.data;
            }
            return ContextCompat.getColor(context, res);
        }

        private int dp(int value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }
    }
}
