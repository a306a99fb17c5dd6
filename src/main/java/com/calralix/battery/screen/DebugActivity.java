/*
 * Screen that decodes a production code typed into a text field into a year, month and day string
 * and shows it in a text view. The back button closes the screen. Input that does not fit the
 * expected format is caught, logged and answered with a toast asking the user to enter it again.
 */
package com.calralix.battery.screen;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calralix.battery.global.GLog;
import com.calralix.gnetbattery.R;

/**
 * 테스트 용 생산일자 변환 코드
 */

public class DebugActivity extends AppCompatActivity {
    private ImageButton mButtonBack;
    private Context mContext;
    private String CLASSNAME = DebugActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.debug_layout);

        mContext = this;

        mButtonBack = (ImageButton) findViewById(R.id.imageButton_back);
        mButtonBack.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                GLog.d(CLASSNAME, "UI backbutton pressed");
                finish();
            }
        });


        EditText edittext = (EditText) findViewById(R.id.editText);
        // The upper-case filter makes typed letters arrive as 'A' to 'Z', which the decoding below
        // relies on when it subtracts 64.
        edittext.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        Button btn = (Button) findViewById(R.id.button2);
        btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                try {
                    EditText edittext = (EditText) findViewById(R.id.editText);
                    TextView dateView = (TextView) findViewById(R.id.textView5);
                    String strTemp = edittext.getText().toString();

                    String strProductDate;
                    // Each of the first two characters becomes its code minus 64, so 'A' gives 1
                    // and 'C' gives 3, and both numbers are appended to "20" to form the year.
                    strProductDate = "20" + Integer.toString(strTemp.charAt(0) - 64);
                    strProductDate += Integer.toString(strTemp.charAt(1) - 64);
                    strProductDate += " 년 ";

                    // The rest must hold at least eight digits, read as four two-digit decimal
                    // character codes; for example "4950" gives '1' and '2', so the month reads
                    // "12".
                    String dateDigits = strTemp.substring(2);
                    strProductDate += Character.toString((char) Integer.parseInt(dateDigits.substring(0, 2)));
                    strProductDate += Character.toString((char) Integer.parseInt(dateDigits.substring(2, 4)));
                    strProductDate += " 월 ";
                    strProductDate += Character.toString((char) Integer.parseInt(dateDigits.substring(4, 6)));
                    strProductDate += Character.toString((char) Integer.parseInt(dateDigits.substring(6, 8)));
                    strProductDate += " 일 ";
                    dateView.setText(strProductDate);

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // The keyboard is hidden only after a successful decode, because any exception
                    // above jumps to the catch first.
                    imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                } catch (Exception ex) {
                    GLog.e(CLASSNAME, ex.toString());
                    Toast.makeText(mContext, "형식에 맞게 다시 입력해 주세요.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
