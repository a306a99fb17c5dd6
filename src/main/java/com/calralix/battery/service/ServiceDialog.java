/*
 * An activity that only shows the activity_service_dialog layout and adds no behaviour of its own.
 */
package com.calralix.battery.service;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.calralix.gnetbattery.R;

public class ServiceDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which sets up the activity the layout is attached to.
        setContentView(R.layout.activity_service_dialog);

    }

}
