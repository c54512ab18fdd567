/*
 * Keeps a clear icon on an EditText drawn at 13sp. The icon shows only while the field holds text,
 * and a tap on it empties the field. init sets the size, adds a touch listener for the tap and
 * adds a text watcher that calls updateClearIcon on every change. The icon goes in the left slot
 * when AppUtils.isArabicLocale() is true and in the right slot otherwise.
 */
package net.zalvodex.easyftp.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import net.zalvodex.easyftp.R;

public class MyEditText extends EditText {
    /**
     * Loaded when the field is initialized, so it is ready before the constructor calls init.
     */
    private Drawable clearIcon = getResources().getDrawable( R.drawable.cancel );

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP,13f);

        // setCompoundDrawables draws with the drawable's own bounds, so they are set here to the
        // intrinsic size once.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        updateClearIcon();
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final MyEditText mc = MyEditText.this;

                // Touches are ignored when the slot for the current locale holds no icon, meaning
                // the field is empty.
                if (AppUtils.isArabicLocale() && mc.getCompoundDrawables()[0] == null)
                    return false;
                if (!AppUtils.isArabicLocale() && mc.getCompoundDrawables()[2] == null) {
                    return false;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    if (AppUtils.isArabicLocale()) {
                        // The hit area is the left padding plus one icon width, measured from the
                        // view's left edge.
                        if (event.getX() <= (mc.getPaddingLeft() + clearIcon.getIntrinsicWidth())) {
                            mc.setText("");
                            updateClearIcon();
                        }
                    } else {
                        // The hit area is one icon width inside the right padding, measured back
                        // from the view's right edge.
                        if (event.getX() > (mc.getWidth() - mc.getPaddingRight() - clearIcon.getIntrinsicWidth())) {
                            mc.setText("");
                            updateClearIcon();
                        }
                    }
                }

                // Always returns false, so normal touch handling such as cursor placement and
                // focus still runs.
                return false;
            }
        });

        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the icon in step with every edit, including edits made through setText.
                updateClearIcon();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    void updateClearIcon() {
        if (getText().toString().equals("")) {
            if(AppUtils.isArabicLocale()){
                // Only the icon slot is cleared; the drawables in the other three slots are passed
                // through unchanged.
                this.setCompoundDrawables(null, getCompoundDrawables()[1], getCompoundDrawables()[2], getCompoundDrawables()[3]);
            }else{
                this.setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null, getCompoundDrawables()[3]);
            }
        } else {
            if(AppUtils.isArabicLocale()){

                this.setCompoundDrawables(clearIcon, getCompoundDrawables()[1], getCompoundDrawables()[2], getCompoundDrawables()[3]);
            }else{
                this.setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], clearIcon, getCompoundDrawables()[3]);
            }
        }
    }

    /**
     * Empty body, so calls to this two-argument form leave the current typeface unchanged.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
    }
}
