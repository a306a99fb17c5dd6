/*
 * A title-less progress dialog that shows one message line next to a spinner. The constructor
 * inflates the layout, replaces the spinner's indeterminate drawable with an animated one and
 * clears the window background. After construction, the message can be set and read back at any
 * time.
 */
package com.calralix.battery.CustomUI;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calralix.gnetbattery.R;

public class GProgressDialog extends Dialog {

    private ProgressBar mProgressbar;
    private TextView mText_message;
    private Context mContext;
    public GProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_progressdialog);

        mContext = context;
        mText_message = (TextView) findViewById(R.id.textView);
        mProgressbar = (ProgressBar)findViewById(R.id.progress);

        // The theme-aware getDrawable overload exists only from API 21, so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mProgressbar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_anim2, context.getTheme()));
        } else {
            mProgressbar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_anim2));
        }

        // A transparent decor view removes the default dialog frame behind the custom layout.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
    }

    public void set_message(String str){
        mText_message.setText(str);
    }


    public String get_message(){
        return mText_message.getText().toString();
    }


    /**
     * Passes every key event to the default Dialog handling unchanged.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);

    }
}
