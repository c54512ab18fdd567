/*
 * Shows a modal warning with a single message. It inflates the dlg_simple_text layout, puts the
 * message in its text view, and places that view in a MaterialStyledDialog with a yellow header, a
 * warning icon and an OK button.
 */
package net.zalvodex.easyftp.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.zalvodex.easyftp.R;

public class SimpleDialog {
    public static void showMessage(Context context, String message){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dlg_simple_text,null);

        TextView textView = (TextView)dialogView.findViewById(R.id.text);
        textView.setText(message);

        // With cancelling off and auto-dismiss off, back presses and outside taps do not close the
        // dialog. Only the OK callback closes it.
        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(context)
                .setHeaderColor(R.color.yellow_warning)
                .setIcon(R.drawable.warning_white_100)
                .setCustomView(dialogView,20,20,20,20)
                .setPositiveText(R.string.ok)
                .setCancelable(false)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // This explicit dismiss is needed because autoDismiss(false) stops the
                        // button from closing the dialog by itself.
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
