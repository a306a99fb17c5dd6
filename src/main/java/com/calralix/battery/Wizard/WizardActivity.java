/*
 * An activity that only runs the default AppCompat creation step; it sets no content view, so it
 * has no layout of its own.
 */
package com.calralix.battery.Wizard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class WizardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
