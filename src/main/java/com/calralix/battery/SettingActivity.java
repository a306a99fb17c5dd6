/*
 * Edits a connected battery device's settings and runs firmware updates for it. The activity
 * receives a nine-slot int array under "SETTINGS", shows it as switches and spinners, and turns it
 * back into an int array when the user leaves. It hands that array back as the activity result
 * only if some slot changed. A firmware check starts on a worker thread that fetches version.txt
 * and the named firmware file over FTP into the OEM folder from DataManager. The thread reports
 * through mThreadHandler on the UI thread, which compares versions and may open a DFUDialog; a
 * user-picked zip reaches the same dialog through onActivityResult and the cursor loader.
 */
package com.calralix.battery;

import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.calralix.battery.Check.CheckActivity;
import com.calralix.battery.CustomUI.GProgressDialog;
import com.calralix.battery.dfu.DFUDialog;
import com.calralix.battery.global.GLog;
import com.calralix.battery.global.Globals;
import com.calralix.battery.screen.MainActivity;
import com.calralix.gnetbattery.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Implements LoaderCallbacks so that a content URI picked in the file browser can be queried for a
 * real file path before the DFU dialog uses it.
 */
public class SettingActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private SwitchCompat switch_battery, switch_usb, switch_use_isg, switch_bluetooth, switch_use_lbp, switch_adapter;
    private AppCompatSpinner lbp_spinner, current_spinner, isg_spinner, use_lbp_spinner;

    /**
     * Both arrays use the same nine slots: 0 current, 1 USB, 2 LBP cutoff, 3 battery use, 4 input
     * power, 5 ISG switch, 6 ISG level, 7 bluetooth, 8 adapter. recv_configs comes from the caller
     * and ui_configs is rebuilt from the views on exit.
     */
    private int[] ui_configs, recv_configs;
    private DataManager datamanager;
    private Context context;
    private AppCompatDialog updatedialog;
    /**
     * These values travel in Message.arg1 from the download thread to mThreadHandler.
     */
    final int FAILED = 1;
    final int SUCCESS = 2;
    final boolean ENABLE_LOCALFILE_UPDATE = false;
    private String CLASSNAME = "SettingActivity";
    /**
     * Threshold version passed to VERSION_INFO.greater against the device version; its result
     * selects the layout in updateUI and the LBP index mapping in checkConfigsAndSend, so both
     * places must agree.
     */
    private String PRELBP_VERSION = "1.4.0.0";
    private final int DEFAULT_LBP = 2;

    /**
     * Static, so the flags are shared by every instance of this activity; isTouched_isg separates
     * a user tap from a programmatic setChecked.
     */
    static Boolean isTouched_lbp=false, isTouched_isg=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        datamanager = DataManager.getInstance();
        // setStatusBarColor exists only from API 21, so older devices keep the theme colour.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ContextCompat.getColor(context, R.color.Battery_Status1));
        }
        if (Build.VERSION.SDK_INT >= 19) {
        }

        // If the extras are missing and reading them throws, the catch below falls back to nine
        // zeros.
        try {
            Bundle extra = getIntent().getExtras();
            String test = getIntent().getStringExtra("AAA");
            GLog.d("LDSKFHL", test);
            recv_configs = extra.getIntArray("SETTINGS");
        } catch (Exception e) {
            // Nine zeros so that every index that updateUI and checkConfigsAndSend read, 0 through
            // 8, exists.
            recv_configs = new int[] {0,0,0,0,0,0,0,0,0};
            e.printStackTrace();
        }

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.settingLayout_checkBattery);
        if (layout != null) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(context, CheckActivity.class));
                }
            });
        }

        RelativeLayout fwlayout = (RelativeLayout) findViewById(R.id.fwupdate_layout);
        // Tapping the update row shows a cancelable progress dialog, picks the server folder for
        // this board, and starts downloadFile; the result comes back through mThreadHandler.
        fwlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (datamanager != null) {
                    mSearchDialog = new GProgressDialog(context);
                    mSearchDialog.set_message((String) getText(R.string.fwupdate_check));
                    mSearchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the progress dialog interrupts the running download
                            // thread, if there is one.
                            if (mUpdateThread != null)
                                mUpdateThread.interrupt();
                        }
                    });
                    mSearchDialog.setCancelable(true);
                    mSearchDialog.show();

                    // Maps the board id to a folder family; for example, board 6 gives nRev 2 and
                    // board 3 gives nRev 3. Any id not listed leaves nRev at -1, and then no
                    // download starts.
                    int nRev = -1;
                    switch (datamanager.getBoard_id()) {
                        case 0:
                        case 1:
                        case 4:
                        case 5:
                            nRev = 1;
                            break;
                        case 6:
                        case 7:
                            nRev = 2;
                            break;
                        case 2:
                        case 3:
                            nRev = 3;
                            break;
                    }


                    // Each family has its own server folder, split by whether the OEM id equals
                    // Globals.OEM_IROAD. Debuggable builds use the test subfolder, and the model
                    // name is always the last path segment.
                    if (nRev != -1) {
                        if (nRev == 1) {
                            if (datamanager.getOemID() == Globals.OEM_IROAD) {
                                // IROAD
                                if (GLog.isDebuggable(context) == false)
                                    downloadFile("/Battery/IROAD//" + datamanager.getModelName());
                                else
                                    downloadFile("/Battery/IROAD/test/" + datamanager.getModelName());
                            } else {
                                // GNET
                                if (GLog.isDebuggable(context) == false)
                                    downloadFile("/Battery/" + datamanager.getModelName());
                                else
                                    downloadFile("/Battery/test/" + datamanager.getModelName());
                            }
                        }
                        else if (nRev == 2) {
                            if (datamanager.getOemID() == Globals.OEM_IROAD) {
                                // IROAD
                                if (GLog.isDebuggable(context) == false)
                                    downloadFile("/Battery/IROAD_Ver1.5//" + datamanager.getModelName());
                                else
                                    downloadFile("/Battery/IROAD_Ver1.5/test/" + datamanager.getModelName());
                            } else {
                                // GNET
                                if (GLog.isDebuggable(context) == false)
                                    downloadFile("/Battery/GNET_Ver1.5//" + datamanager.getModelName());
                                else
                                    downloadFile("/Battery/GNET_Ver1.5/test/" + datamanager.getModelName());
                            }
                        }
                        else if (nRev == 3) {
                            if (datamanager.getOemID() == Globals.OEM_IROAD) {
                                // IROAD
                                if (GLog.isDebuggable(context) == false)
                                    downloadFile("/Battery/IROAD_Ver2.0//" + datamanager.getModelName());
                                else
                                    downloadFile("/Battery/IROAD_Ver2.0/test/" + datamanager.getModelName());
                            } else {
                                // GNET
                                if (GLog.isDebuggable(context) == false)
                                    downloadFile("/Battery/GNET_Ver2.0//" + datamanager.getModelName());
                                else
                                    downloadFile("/Battery/GNET_Ver2.0/test/" + datamanager.getModelName());
                            }
                        }
                    }
                }
            }
        });

        // The button that opens a local zip is shown only in debuggable builds or for the
        // Globals.OEM_IROAD OEM. onActivityResult applies the same test, so a result is ignored
        // whenever the button would be hidden.
        FloatingActionButton actionButton = (FloatingActionButton) findViewById(R.id.fab_check);
        if (GLog.isDebuggable(context))
            actionButton.setVisibility(View.VISIBLE);
        else if (datamanager.getOemID() == Globals.OEM_IROAD)   // iroad
            actionButton.setVisibility(View.VISIBLE);
        else
            actionButton.setVisibility(View.GONE);


        if (actionButton != null) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFileBrowser();
                }
            });
        }

        // Binds and fills every control; this must run before any handler that reads the spinners
        // and switches.
        updateUI();

        ImageButton cancelButton = (ImageButton)findViewById(R.id.toolbar_btn1);
        if (cancelButton != null)
        {
            // Despite the name, this toolbar button saves: the result is set before finish(),
            // because a result set after finishing is not delivered.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkConfigsAndSend();
                    finish();
                }
            });
        }
    }


    /**
     * The file picked for DFU, either as a stream URI or as a plain path; either one set is enough
     * to open the DFU dialog.
     */
    private Uri mFileStreamUri;
    private String mFilePath;

    private static final String EXTRA_URI = "uri";
    /**
     * Used both as the request code for the file picker and as the loader id.
     */
    private final int SELECT_FILE_REQ = 1;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns early under the same condition that hides the local-file button in onCreate.
        if (!GLog.isDebuggable(context) && datamanager.getOemID() != Globals.OEM_IROAD)
            return;

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_FILE_REQ:
                {
                    final Uri uri = data.getData();
                    // A file: URI already holds the path, so no loader lookup is needed.
                    if (uri.getScheme().equals("file"))
                    {
                        final String path = uri.getPath();
                        final File file = new File(path);

                        mFilePath = path;
                    }
                    else if (uri.getScheme().equals("content"))
                    {
                        // EXTRA_STREAM, when present, replaces the URI. The loader is then started
                        // on the original URI to try to resolve an on-disk path.
                        mFileStreamUri = uri;
                        final Bundle extras = data.getExtras();
                        if (extras != null && extras.containsKey(Intent.EXTRA_STREAM))
                            mFileStreamUri = extras.getParcelable(Intent.EXTRA_STREAM);
                        Bundle args = new Bundle();
                        args.putParcelable(EXTRA_URI, uri);

                        // restartLoader, rather than initLoader, makes a second pick query its new
                        // URI instead of reusing the previous cursor.
                        getLoaderManager().restartLoader(SELECT_FILE_REQ, args, this);
                    }
                    break;
                }
            }

            // Opens the DFU dialog with whatever URI or path is set at this point; it is not
            // cancelable, so it runs until it reports a result.
            if (mFileStreamUri != null || mFilePath != null) {
                DFUDialog dialog =  new DFUDialog(context, mFileStreamUri, mFilePath);
                dialog.setCancelable(false);
                DFUDialog.OnResultListener listener = new DFUDialog.OnResultListener() {
                    @Override
                    public void Failed() {
                        Snackbar.make(findViewById(R.id.settingLayout), getApplicationContext().getString(R.string.DFU_failed), Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void OnSuccess() {
                        GLog.d("DFU Success", "old / new" + datamanager.getVersionInfo().toString() + " / " +datamanager.getFw_info().getVersion().toString());
                        // The new firmware version becomes the device's current version in
                        // DataManager, so later version checks compare against it.
                        datamanager.setVersionInfo(datamanager.getFw_info().getVersion());
                        Toast.makeText(getApplicationContext(), getString(R.string.DFU_status_finished), Toast.LENGTH_LONG).show();
                        // After a 500 ms delay, MainActivity is started with CLEAR_TOP, which
                        // finishes this activity and any others above an existing MainActivity.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }, 500);
                    }
                };
                dialog.setListener(listener);

                dialog.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Pressing back also saves changed settings, and it does so before the superclass finishes
        // the activity.
        checkConfigsAndSend();
        super.onBackPressed();

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Layout for devices where the version check fails: it hides the input-power, ISG and header
     * rows and uses a plain LBP list.
     */
    private void setOldVerLayout()
    {
        TableRow trUseLBP = (TableRow)findViewById(R.id.use_lbp_tablerow);
        TableRow trUseISG = (TableRow)findViewById(R.id.use_isg_tablerow);
        TableRow trSetupISG = (TableRow)findViewById(R.id.setting_isg_tablerow);

        // Copied into an ArrayList because ArrayAdapter.remove edits the backing list, and a list
        // from Arrays.asList has a fixed size and would throw.
        List<String> lbpList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.lbp_array1)));
        ArrayAdapter<String> lbp_spinner_Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, lbpList);
        lbp_spinner.setAdapter(lbp_spinner_Adapter);
        lbp_spinner_Adapter.remove(lbpList.get(0));
        // Here the stored index is the spinner position itself, which matches the direct read in
        // checkConfigsAndSend for this layout.
        lbp_spinner.setSelection(recv_configs[2]);

        AppCompatTextView lbp_cutoff_title = (AppCompatTextView) findViewById(R.id.setting_lbp_title);
        lbp_cutoff_title.setText(getString(R.string.setting_lbp_title_pre));
        ImageView TitleHeader = (ImageView)findViewById(R.id.subitem_header0);
        TitleHeader.setVisibility(View.GONE);
        trUseLBP.setVisibility(View.GONE);
        trUseISG.setVisibility(View.GONE);
        trSetupISG.setVisibility(View.GONE);
    }

    /**
     * Layout that lets the input-power spinner switch between an LBP cutoff row and the two ISG
     * rows.
     */
    private void setRev1_2VerLayout()
    {
        TableRow trUseISG = (TableRow)findViewById(R.id.use_isg_tablerow);
        TableRow trSetupISG = (TableRow)findViewById(R.id.setting_isg_tablerow);
        final TableRow trSetupLBP = (TableRow)findViewById(R.id.lbpcutoff_tablerow);
        trSetupLBP.setBackgroundColor(getResources().getColor(R.color.setting_bg_subitem));

        // The device index is translated for the spinner; checkConfigsAndSend applies the reverse
        // mapping.
        lbp_spinner.setSelection(IndextoSpinner(recv_configs[2]));

        // With the ISG switch stored as off, the ISG level spinner starts disabled.
        if (recv_configs[5] == 0) {
            isg_spinner.setEnabled(false);
        }

        use_lbp_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) { // LBP USE
                    // Choosing LBP turns the ISG switch off. Because isTouched_isg is false here,
                    // the change listener leaves the ISG spinner alone.
                    switch_use_isg.setChecked(false);
                    trSetupLBP.setVisibility(View.VISIBLE);
                    trUseISG.setVisibility(View.GONE);
                    trSetupISG.setVisibility(View.GONE);
                }
                else {  // ISG USE
                    if (switch_use_isg.isChecked() == false) {
                        isg_spinner.setEnabled(false);
                    }

                    trSetupLBP.setVisibility(View.GONE);
                    trUseISG.setVisibility(View.VISIBLE);
                    trSetupISG.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Returns false so that the switch still handles the touch; the flag only marks that the
        // next check change came from the user.
        switch_use_isg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isTouched_isg = true;
                return false;
            }
        });
        switch_use_isg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Programmatic changes from updateUI or the LBP branch do not set the flag, so
                // only a user toggle enables or disables the ISG level spinner.
                if (isTouched_isg) {
                    isTouched_isg = false;
                    if (isChecked == true) {
                        isg_spinner.setEnabled(true);
                    } else {
                        isg_spinner.setEnabled(false);
                    }
                }
            }
        });
    }

    /**
     * Layout for boards 2 and 3 outside Globals.OEM_IROAD: the ISG rows are always hidden and the
     * input-power spinner gets its own list.
     */
    private void setRev2_0VerLayout()
    {
        final TableRow trSetupLBP = (TableRow)findViewById(R.id.lbpcutoff_tablerow);
        TableRow trUseISG = (TableRow)findViewById(R.id.use_isg_tablerow);
        TableRow trSetupISG = (TableRow)findViewById(R.id.setting_isg_tablerow);
        trSetupLBP.setBackgroundColor(getResources().getColor(R.color.setting_bg_subitem));

        lbp_spinner.setSelection(IndextoSpinner(recv_configs[2]));

        trUseISG.setVisibility(View.GONE);
        trSetupISG.setVisibility(View.GONE);


        // The adapter is replaced before updateUI calls setSelection on use_lbp_spinner, so the
        // stored position applies to this list.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.input_power_array_2, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        use_lbp_spinner.setAdapter(adapter);


        use_lbp_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the LBP cutoff row is toggled here, because the ISG rows stay hidden in
                // this layout.
                if (position == 1) { // LBP USE
                    switch_use_isg.setChecked(false);
                    trSetupLBP.setVisibility(View.VISIBLE);
                }
                else {  // ISG USE
                    if (switch_use_isg.isChecked() == false) {
                        isg_spinner.setEnabled(false);
                    }
                    trSetupLBP.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    /**
     * Maps a device LBP index to a spinner position: 0→1, 1→2, 2→3, 3→0, and any other value→3.
     * For example, index 2 shows position 3, and SpinnertoIndex(3) gives 2 back.
     */
    private int IndextoSpinner(int nIndex)
    {
        int nValue = 0;
        switch (nIndex)
        {
            case 0:
                nValue =1;
                break;
            case 1:
                nValue =2;
                break;
            case 2:
                nValue =3;
                break;
            case 3:
                nValue =0;
                break;
            default:
                nValue = 3;
                break;
        }
        return nValue;
    }

    /**
     * Inverse of IndextoSpinner: 0→3, 1→0, 2→1, 3→2, and any other value→2. An out-of-range stored
     * index such as 7 shows position 3 and is saved back as 2.
     */
    private int SpinnertoIndex(int nIndex)
    {
        int nValue = 0;
        switch (nIndex)
        {
            case 0:
                nValue =3;
                break;
            case 1:
                nValue =0;
                break;
            case 2:
                nValue =1;
                break;
            case 3:
                nValue =2;
                break;
            default:
                nValue = 2;
                break;
        }
        return nValue;
    }
    /**
     * The order matters: views are bound first, the layout variant then sets adapters and
     * listeners, and only after that are the stored values applied, so the selections land on the
     * final adapters.
     */
    private void updateUI() {
        switch_battery = (SwitchCompat) findViewById(R.id.setting_switch_UseBattery);
        switch_usb = (SwitchCompat) findViewById(R.id.setting_switch_usb);
        switch_use_isg = (SwitchCompat) findViewById(R.id.setting_switch_use_isg);
        switch_bluetooth = (SwitchCompat) findViewById(R.id.setting_switch_bluetooth);
        lbp_spinner = (AppCompatSpinner) findViewById(R.id.spinner_lbp);
        current_spinner = (AppCompatSpinner) findViewById(R.id.spinner_current);
        isg_spinner = (AppCompatSpinner) findViewById(R.id.spinner_setting_isg);
        use_lbp_spinner = (AppCompatSpinner) findViewById(R.id.spinner_input_power);

        // Cleared first and set again below from recv_configs.
        switch_battery.setChecked(false);
        switch_usb.setChecked(false);

        // A value of -20 in slot 8 keeps the adapter row hidden and leaves switch_adapter unbound;
        // checkConfigsAndSend checks the same value before touching it.
        if (recv_configs[8] != -20)
        {
            TableRow TrAdapter = (TableRow) findViewById(R.id.setting_adapter_tablerow);
            TrAdapter.setVisibility(View.VISIBLE);
            switch_adapter = (SwitchCompat) findViewById(R.id.setting_switch_adapter);
            switch_adapter.setChecked(recv_configs[8] == 1 ? true:false);
        }

        DataManager.VERSION_INFO preVersion = new DataManager.VERSION_INFO(PRELBP_VERSION);
        if (preVersion.greater(datamanager.getVersionInfo())) {
            // Only boards 2 and 3 outside Globals.OEM_IROAD get the Rev2_0 layout. Every other
            // device that passes the version check gets Rev1_2.
            if ((datamanager.getBoard_id() == 2 ||
                    datamanager.getBoard_id() == 3) &&
                    (datamanager.getOemID() != Globals.OEM_IROAD)) {
                setRev2_0VerLayout();
            } else {
                setRev1_2VerLayout();
            }
        }
        else
        {
            setOldVerLayout();
        }

        // Slot 0 value 1 selects position 0 and any other value selects position 1;
        // checkConfigsAndSend reverses this.
        current_spinner.setSelection(recv_configs[0] == 1? 0 : 1);
        isg_spinner.setSelection(recv_configs[6]);
        use_lbp_spinner.setSelection(recv_configs[4]);

        switch_usb.setChecked(recv_configs[1] == 1);
        switch_battery.setChecked(recv_configs[3] == 1);
        // The listeners are already set, but isTouched_isg is false, so this does not change
        // whether the ISG spinner is enabled.
        switch_use_isg.setChecked(recv_configs[5] == 1);
        switch_bluetooth.setChecked(recv_configs[7] == 1);

        TableRow TrBluetooth = (TableRow)findViewById(R.id.TableRow_bluetooth_connect);
        TrBluetooth.setVisibility(View.VISIBLE);
        // The battery-use row appears only in debuggable builds, yet its switch is still read and
        // saved.
        if (!GLog.isDebuggable(this)) {
            TableRow TrBattery = (TableRow)findViewById(R.id.battery_use_tablerow);
            TrBattery.setVisibility(View.GONE);
        }

        // A code is shown only if it has exactly 8 characters and is not all zeros; otherwise, or
        // if decoding throws, the row is hidden.
        if (datamanager.getProductCode().compareTo("00000000") != 0 && datamanager.getProductCode().length() == 8) {
            try {
                TextView Tv = (TextView) findViewById(R.id.setting_product_code_value);
                // Worked example with code "0012ABCD": characters 2 and 3 are '1' and '2', giving
                // 1 and 2 after subtracting 48, which become "AB". Characters 4 to 7 are appended
                // as their char codes 65, 66, 67 and 68, so the result is "AB65666768".
                String strTemp = datamanager.getProductCode().substring(2);
                //로마문자 정리하여 표시
                String strYear = getCharForNumber(strTemp.charAt(0) - 48) + getCharForNumber(strTemp.charAt(1) - 48);
                strTemp = datamanager.getProductCode().substring(4);
                //급수는 아스키코드로 변환 표시
                strTemp = strYear + (int) strTemp.charAt(0) + (int) strTemp.charAt(1) + (int) strTemp.charAt(2) + (int) strTemp.charAt(3);
                Tv.setText(strTemp);
            } catch (Exception ex) {
                ex.fillInStackTrace();
                TableRow trProduct = (TableRow) findViewById(R.id.product_code_tablerow);
                trProduct.setVisibility(View.GONE);
            }
        } else {
            TableRow trProduct = (TableRow) findViewById(R.id.product_code_tablerow);
            trProduct.setVisibility(View.GONE);
        }
    }

    /**
     * Maps 1 to 26 onto 'A' to 'Z' by adding 64. Any other value, including a non-digit character
     * after subtracting 48, gives "A".
     */
    private String getCharForNumber(int i) {
        return i > 0 && i < 27 ? String.valueOf((char) (i + 64)) : "A";
    }

    /**
     * Rebuilds the nine slots from the views and compares them with recv_configs. The loop runs
     * over recv_configs.length, so recv_configs must not be longer than the nine entries of
     * ui_configs.
     */
    private void checkConfigsAndSend() {
        if (ui_configs == null)
            ui_configs = new int[] {0,0,0,0,0,0,0,0,0};

        // Inverse of the mapping in updateUI: spinner position 0 stores 1 and any other position
        // stores 0.
        ui_configs[0] = current_spinner.getSelectedItemPosition() == 0 ? 1 : 0;
        ui_configs[1] = switch_usb.isChecked() ? 1 : 0;

        DataManager.VERSION_INFO preVersion = new DataManager.VERSION_INFO(PRELBP_VERSION);
        // The same version test as in updateUI picks how the LBP value is stored, so the layout
        // and the saved value use matching index schemes.
        if (preVersion.greater(datamanager.getVersionInfo())) {
            ui_configs[2] = SpinnertoIndex(lbp_spinner.getSelectedItemPosition());
        }
        else
        {
            ui_configs[2] = lbp_spinner.getSelectedItemPosition();
        }

        // Only position 1, the LBP choice, stores 1; every other position stores 0.
        ui_configs[4] = use_lbp_spinner.getSelectedItemPosition() == 1 ? 1 : 0;
        ui_configs[5] = switch_use_isg.isChecked() ? 1 : 0;
        ui_configs[6] = isg_spinner.getSelectedItemPosition();
        ui_configs[3] = switch_battery.isChecked() ? 1 : 0;
        ui_configs[7] = switch_bluetooth.isChecked() ? 1 : 0;

        // The -20 value is passed back unchanged when the adapter row was never shown.
        if (recv_configs[8] != -20) {
            ui_configs[8] = switch_adapter.isChecked() ? 1 : 0;
        }
        else
        {
            ui_configs[8] = -20;
        }


        GLog.d("SETTING", String.format("Setting index use lbp %d", ui_configs[3]));

        boolean ischanged = false;

        // A single differing slot is enough to count as changed.
        for (int i=0;i<recv_configs.length;i++) {
            if (recv_configs[i] != ui_configs[i])
                ischanged = true;
        }
        // If nothing changed, no result is set, so the caller gets the default result code and no
        // data.
        if (ischanged) {
            Intent intent = new Intent();
            intent.putExtra("SETTINGS", ui_configs);
            setResult(Globals.SETTING_RESULT, intent);
        }
        else
        {
            GLog.d("", "Nothig");
        }

    }

    /**
     * Looks for a bonded device whose address matches DataManager's address, ignoring case, and
     * removes that bond. It returns the outcome of the first match, or false when nothing matches
     * or the call throws.
     */
    private boolean removeBond() {

        boolean result = false;
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(this.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
        if(devices.size()>0){

            for(BluetoothDevice device : devices) {

                if (device.getAddress().equalsIgnoreCase(datamanager.getAddress())) {
                    try {
                        // removeBond is not in BluetoothDevice's public API, so it is found and
                        // invoked by reflection, and the Boolean it returns is unboxed.
                        Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                        Object bond_result = m.invoke(device, (Object[]) null);
                        GLog.d("BOND", String.format("Remove bond %s %s", device.getName(), (boolean) bond_result?"true":"false®"));
                        result = (boolean) bond_result;
                        return result;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Snackbar.make(findViewById(R.id.battery_layout), "Remove Bond failed" + device.getBondState(), Snackbar.LENGTH_LONG);
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Progress dialog shown while the update check runs; both the handler and LocalUpdater dismiss
     * it and clear it.
     */
    private GProgressDialog mSearchDialog;
    private Thread mUpdateThread;
    /**
     * Created as a field during activity construction, so it is bound to the main looper and
     * handleMessage runs on the UI thread, even though downloadFile posts from a worker thread.
     */
    private Handler mThreadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyle);

            // The progress dialog is closed on every result, including FAILED.
            if (mSearchDialog != null && mSearchDialog.isShowing()) {
                mSearchDialog.dismiss();
                mSearchDialog = null;
            }

            // Only SUCCESS has a case, so a FAILED message just closes the progress dialog and
            // shows nothing else.
            switch (msg.arg1)
            {
                case SUCCESS: {
                    // versionCheck reads the downloaded version.txt and stores the server firmware
                    // in Fw_info. True means the device needs no update, and false leads to the
                    // update prompt.
                    if (versionCheck("version.txt", datamanager.getVersionInfo())) {
                        Snackbar.make(findViewById(R.id.settingLayout), getApplicationContext().getString(R.string.Update_Latest), Snackbar.LENGTH_LONG).show();
                    } else {
                        if (updatedialog != null && updatedialog.isShowing()) {
                            builder = new AlertDialog.Builder(context, R.style.DialogStyle);
                        }
                        builder.setTitle(getString(R.string.Update_popup_title));
                        // The prompt shows the current version and the version from Fw_info, which
                        // versionCheck has just set.
                        builder.setMessage(getString(R.string.Update_popup_msg) + "\n" +datamanager.getVersionInfo().toString() + "->" +datamanager.getFw_info().getVersion().toString());

                        builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Built with the context only, unlike the local-file path, which
                                // passes a URI or a path.
                                DFUDialog dialog = new DFUDialog(context);
                                dialog.setCancelable(false);
                                DFUDialog.OnResultListener listener = new DFUDialog.OnResultListener() {
                                    @Override
                                    public void Failed() {
                                        Snackbar.make(findViewById(R.id.settingLayout), getApplicationContext().getString(R.string.DFU_failed), Snackbar.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void OnSuccess() {
                                        GLog.d("DFU Success", "old / new" + datamanager.getVersionInfo().toString() + " / " +datamanager.getFw_info().getVersion().toString());
                                        datamanager.setVersionInfo(datamanager.getFw_info().getVersion());

                                        Toast.makeText(getApplicationContext(), getString(R.string.DFU_status_finished), Toast.LENGTH_LONG).show();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            }
                                        }, 500);
                                    }
                                };
                                dialog.setListener(listener);
                                dialog.show();
                            }
                        });

                        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });

                        updatedialog = builder.create();
                        updatedialog.show();
                    }
                }
                break;
            }
        }
    };

    /**
     * Offline update from a firmware zip bundled as a raw resource. Its version is fixed in code,
     * and for the Globals.OEM_IROAD OEM it always reports that the device is up to date.
     */
    private void LocalUpdater() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyle);

        if (mSearchDialog != null && mSearchDialog.isShowing()) {
            mSearchDialog.dismiss();
            mSearchDialog = null;
        }

        DataManager.VERSION_INFO readVersion = new DataManager.VERSION_INFO("1.6.7.0");
        GLog.d(CLASSNAME, String.format("Read Version %s Current Version %s", readVersion.toString(), datamanager.getVersionInfo()).toString());
        if (datamanager.getOemID() == Globals.OEM_IROAD)
        {
            Snackbar.make(findViewById(R.id.settingLayout), getApplicationContext().getString(R.string.Update_Latest), Snackbar.LENGTH_LONG).show();
        }
        else if (readVersion.compare(datamanager.getVersionInfo())) {
            Snackbar.make(findViewById(R.id.settingLayout), getApplicationContext().getString(R.string.Update_Latest), Snackbar.LENGTH_LONG).show();
        } else {
            if (updatedialog != null && updatedialog.isShowing()) {
                builder = new AlertDialog.Builder(context, R.style.DialogStyle);
            }
            builder.setTitle(getString(R.string.Update_popup_title));
            builder.setMessage(getString(R.string.Update_popup_msg) + "\n" +datamanager.getVersionInfo().toString() + "->" +readVersion.toString());

            builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The OEM folder is created if missing, and any earlier copy of the zip is
                    // deleted so that the copy below starts from an empty file.
                    File file = new File(datamanager.getOemFilePath());
                    if (!file.exists()) {
                        file.mkdir();
                    }

                    File localfile = new File(file, "dfu_1.6.7.0.zip");
                    if (localfile.exists()) {
                        localfile.delete();
                    }

                    // The DFU dialog opens only when the raw resource was copied in full; if the
                    // copy fails, tapping OK does nothing visible.
                    if (copyRawResource(context, R.raw.dfu1670, localfile)) {
                        try {
                            GLog.d("FWFILE", "Absolute : " + localfile.getAbsolutePath() + "\ncanonical " + localfile.getCanonicalPath() + "\npath " + localfile.getPath());
                            GLog.d("FWFILE", "size "+localfile.length());
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        // The copied file is passed as a file URI with no path, which is the same
                        // shape onActivityResult uses for a content pick.
                        DFUDialog dialog = new DFUDialog(context, Uri.fromFile(localfile), null);
                        dialog.setCancelable(false);
                        DFUDialog.OnResultListener listener = new DFUDialog.OnResultListener() {
                            @Override
                            public void Failed() {
                                Snackbar.make(findViewById(R.id.settingLayout), getApplicationContext().getString(R.string.DFU_failed), Snackbar.LENGTH_LONG).show();
                            }

                            @Override
                            public void OnSuccess() {
                                GLog.d("DFU Success", "old / new" + datamanager.getVersionInfo().toString() + " / " +datamanager.getFw_info().getVersion().toString());
                                datamanager.setVersionInfo(datamanager.getFw_info().getVersion());

                                Toast.makeText(getApplicationContext(), getString(R.string.DFU_status_finished), Toast.LENGTH_LONG).show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                }, 500);
                            }
                        };
                        dialog.setListener(listener);
                        dialog.show();
                    }
                }
            });

            builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            updatedialog = builder.create();
            updatedialog.show();
        }
    }

    /**
     * Reads key=value lines from the OEM folder. The path is plain concatenation, so
     * getOemFilePath() must end with a separator. It stores the parsed name and version as Fw_info
     * and returns compare's result, or false on any exception.
     */
    private boolean versionCheck(String filename, DataManager.VERSION_INFO currentV) {

        try {
            FileInputStream fileInput = new FileInputStream(datamanager.getOemFilePath() + filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInput));

            String str, version=null, fwname=null;
            while ((str = reader.readLine()) != null) {
                if (str.length() > 0) {
                    // substring(4) and substring(5) assume that the key starts the line. If a key
                    // appears more than once, the last line wins.
                    if (str.indexOf("ver=")>=0)
                        version = str.substring(4);
                    if (str.indexOf("name=")>=0)
                        fwname = str.substring(5);
                }
            }
            reader.close();
            fileInput.close();

            // If a key is missing, a null reaches the VERSION_INFO or FW_INFO constructor; any
            // exception from there ends in the catch and returns false.
            DataManager.VERSION_INFO readVersion = new DataManager.VERSION_INFO(version);
            DataManager.FW_INFO fwinfo = new DataManager.FW_INFO(fwname, readVersion);
            datamanager.setFw_info(fwinfo);
            GLog.d(CLASSNAME, String.format("Read Version %s Current Version %s", readVersion.toString(), currentV.toString()));
            return readVersion.compare(currentV);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the value of the last "name=" line in version.txt, or null when there is none or the
     * file cannot be read.
     */
    private String getFwName() {
        String result = null;
        try {
            FileInputStream fileInput = new FileInputStream(datamanager.getOemFilePath() + "version.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInput));
            String str;
            while ((str = reader.readLine()) != null) {
                if (str != null && str.length() > 0) {
                    GLog.d("version.txt", str);
                    if (str.indexOf("name=")>=0)
                        result = str.substring(5);
                }
            }
            reader.close();
            fileInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs the FTP exchange on its own thread, stored in mUpdateThread so that the progress
     * dialog's cancel can interrupt it. Each path ends by sending one message to mThreadHandler.
     */
    private void downloadFile(final String folder) {
        mUpdateThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // The message starts as FAILED and becomes SUCCESS only when the firmware file
                    // is present locally, so every early return reports failure.
                    Message msg = mThreadHandler.obtainMessage();
                    msg.arg1 = FAILED;

                    FTPClient client = new FTPClient();
                    // This limits only the connection attempt to 5 seconds, not the transfers that
                    // follow.
                    client.setConnectTimeout(5000);

                    client.connect(Globals.FTP_ADDRESS, Globals.FTP_PORT);
                    int reply = client.getReplyCode();
                    // The server greeting must be a 2xx reply before login is tried.
                    if (!FTPReply.isPositiveCompletion(reply)) {
                        client.disconnect();
                        mThreadHandler.sendMessage(msg);
                        return;
                    }
                    boolean bLoginResult = client.login(Globals.FTP_ID, Globals.FTP_PW);
                    if (!bLoginResult) {
                        client.disconnect();
                        mThreadHandler.sendMessage(msg);
                        GLog.e("FTP", "Login failed anonymous");
                        return;
                    }

                    client.setFileType(FTP.BINARY_FILE_TYPE);
                    client.enterLocalPassiveMode();

                    //folder List
                    FTPFile[] list = client.listDirectories();
                    // The directory listing is only logged; the download below does not depend on
                    // it.
                    for (int i=0; i<list.length; i++) {
                        GLog.d("FTP LIST", "(" + i +") " + list[i].toString());
                    }


                    // downloading
                    boolean result = client.changeWorkingDirectory(folder);
                    // A missing folder on the server for this board and model ends the check as
                    // FAILED.
                    if (!result) {
                        client.disconnect();
                        mThreadHandler.sendMessage(msg);
                        return;
                    }

                    // The local OEM folder is created if needed; the same File is the base for the
                    // isInsideFolder check later.
                    StringBuffer sb = new StringBuffer(datamanager.getOemFilePath());
                    File file = new File(sb.toString());
                    if (!file.isDirectory())
                        file.mkdirs();
                    sb.append("version.txt");
                    OutputStream out;
                    File versionfile = new File(sb.toString());
                    // Any old version.txt is deleted so that stale keys cannot survive when the
                    // new download is shorter.
                    if (versionfile.isFile())
                        versionfile.delete();

                    out = new FileOutputStream(versionfile);
                    result = client.retrieveFile("version.txt", out);
                    if (result) {
                        // getFwName reads the just-written file while out is still open;
                        // FileOutputStream is not buffered, so the bytes are already on disk.
                        String filename = getFwName();
                        // Names shorter than 3 characters, or a missing name, leave the result as
                        // FAILED.
                        if (filename != null && filename.length() >= 3) {
                            File newfile;
                            newfile = new File(datamanager.getOemFilePath() + filename);

                            GLog.d(CLASSNAME, "Firmware file = " + filename);
                            // A name that resolves outside the OEM folder, for example "../x.zip",
                            // is logged and never fetched, and the message stays FAILED.
                            if (!isInsideFolder(file, newfile)) {
                                GLog.e(CLASSNAME, "Firmware file outside of folder " + filename);
                            } else if (newfile.exists()) {
                                msg.arg1 = SUCCESS;
                            } else {
                                // The download goes to a ".part" file and is renamed only after a
                                // full transfer, so an interrupted download never leaves a file
                                // under the final name that the check above would accept.
                                File partfile = new File(newfile.getPath() + ".part");
                                out.close();
                                out = new FileOutputStream(partfile);
                                result = client.retrieveFile(filename, out);
                                if (result && partfile.renameTo(newfile)) {
                                    GLog.d(CLASSNAME, "Download finish " + filename);
                                    msg.arg1 = SUCCESS;
                                }
                            }
                        }
                        // Sent before the stream and connection are closed, so the UI may already
                        // be reacting while cleanup finishes.
                        mThreadHandler.sendMessage(msg);
                        out.close();
                        client.disconnect();
                    } else {
                        out.close();
                        client.disconnect();
                        msg.arg1 = FAILED;
                        mThreadHandler.sendMessage(msg);
                        return;
                    }

                } catch (Exception e) {
                    // A fresh message is needed here because the one from the try block is out of
                    // scope; any exception, including a failed connect or an IOException from
                    // isInsideFolder, reports FAILED.
                    Message msg = mThreadHandler.obtainMessage();
                    msg.arg1 = FAILED;
                    mThreadHandler.sendMessage(msg);
                    e.printStackTrace();
                    return;
                }
            }
        };
        mUpdateThread.start();

    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the comparison. A trailing
     * separator is added so that the base "/a/b" does not match "/a/bc/file".
     */
    private static boolean isInsideFolder(final File folder, final File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Asks for any app that can pick a zip file. If none can handle the request, it offers a list
     * of file-browser apps to open instead.
     */
    private void openFileBrowser()
    {
        Intent intent;
        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/zip");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // The result arrives in onActivityResult under SELECT_FILE_REQ.
        if (intent.resolveActivity(getPackageManager()) != null) {
            GLog.d("openFileBrowser", "Open Own Filebrowser Application");
            startActivityForResult(intent, SELECT_FILE_REQ);
        } else {
            GLog.d("openFileBrowser", "NO Filebrowser Application");
            final View view = getLayoutInflater().inflate(R.layout.file_browser, null);
            final ListView appList = (ListView) view.findViewById(android.R.id.list);
            appList.setAdapter(new FileBrowserAppsAdapter(this));
            appList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // The first app is pre-checked, so YES has a valid position unless the list is empty.
            appList.setItemChecked(0, true);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_no_filebrowser_message)
                    .setView(view)
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The checked row indexes app_file_browser_action directly, so that
                            // array must list its URIs in the same order as the adapter's rows.
                            final int pos = appList.getCheckedItemPosition();
                            if (pos >= 0) {
                                final Resources res = getResources();
                                final String query = res.getStringArray(R.array.app_file_browser_action)[pos];
                                final Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
                                startActivity(storeIntent);
                            }
                        }
                    }).show();
        }
    }


    /**
     * Queries the picked URI with no projection, so all columns are returned for onLoadFinished to
     * search.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Uri uri = args.getParcelable(EXTRA_URI);
        return new CursorLoader(this, uri, null, null, null, null);
    }

    /**
     * Reads only the first row; the name and size are read but not kept, and only a non-empty DATA
     * path updates mFilePath.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        String fileName = null;
        int fileSize = 0;
        String filePath = null;
        if (data != null && data.moveToNext()) {
            final int fileNameColumn = data.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            final int fileSizeColumn = data.getColumnIndex(MediaStore.MediaColumns.SIZE);
            final int filePathColumn = data.getColumnIndex(MediaStore.MediaColumns.DATA);
            fileName = data.getString(fileNameColumn);
            fileSize = data.getInt(fileSizeColumn);
            // Some providers do not expose the DATA column. In that case mFilePath keeps its
            // earlier value and the stream URI is still used.
            if (filePathColumn != -1)
                filePath = data.getString(filePathColumn);
            if (!TextUtils.isEmpty(filePath))
                mFilePath = filePath;
        } else {
            // An empty or null cursor clears both the path and the stream URI.
            mFilePath = null;
            mFileStreamUri = null;
        }
    }

    /**
     * The loader's cursor is going away, so the chosen file is forgotten.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mFilePath = null;
        mFileStreamUri = null;
    }


    /**
     * Streams a raw resource into destFile and returns true only when no IOException occurred.
     * Both streams are closed in the finally block, even when the copy stops midway.
     */
    private static boolean copyRawResource(final Context context, final int rawResId, final File destFile) {
        boolean success = false;
        try {
            final InputStream is = context.getResources().openRawResource(rawResId);
            final FileOutputStream fos = new FileOutputStream(destFile);
            final byte[] buf = new byte[1024];
            int read;
            try {
                // The loop writes each chunk of up to 1024 bytes and stops when read returns -1 at
                // the end of the stream.
                while ((read = is.read(buf)) > 0)
                    fos.write(buf, 0, read);
            } finally {
                is.close();
                fos.close();
            }
            success = true;
        } catch (final IOException e) {
            GLog.e("copyRawResource", "Error while copying file " + e.toString());
        }
        return success;
    }


}
