/*
 * Opens four screens directly with Robolectric.setupActivity, with none of the Bluetooth devices,
 * servers or process restarts the other classes set up. The help test walks the pager with its
 * arrow buttons and checks the counter and which arrows are enabled at both ends. The decoder test
 * enters one code of the expected length and one that is too short. The wizard and service dialog
 * are only checked to open without finishing.
 */
package com.calralix.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.calralix.battery.Wizard.WizardActivity;
import com.calralix.battery.screen.DebugActivity;
import com.calralix.battery.service.ServiceDialog;
import com.calralix.gnetbattery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Help, the production-date decoder, and the two screens that only open. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void helpPagesArrowsAndCounter() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        ViewPager pager = help.findViewById(R.id.container);
        TextView index = help.findViewById(R.id.textIndex);
        assertEquals("1/4", index.getText().toString());
        assertFalse(help.findViewById(R.id.back_btn).isEnabled());
        assertTrue(help.findViewById(R.id.forward_btn).isEnabled());

        // Three forward clicks from page 1 reach page 4. The looper idles after each click so the
        // page-change handling updates the counter before it is read.
        for (int page = 2; page <= 4; page++) {
            help.findViewById(R.id.forward_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page + "/4", index.getText().toString());
        }
        // getCurrentItem is zero-based, so page 4 is item 3.
        assertEquals(3, pager.getCurrentItem());
        assertFalse(help.findViewById(R.id.forward_btn).isEnabled());
        assertTrue(help.findViewById(R.id.back_btn).isEnabled());
        // Reads the section label from the pager's last attached child.
        assertEquals("4. 자주 물어보는 사항 안내", ((TextView) pager.getChildAt(pager.getChildCount() - 1)
                .findViewById(R.id.section_label)).getText().toString());

        help.findViewById(R.id.back_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3/4", index.getText().toString());
    }

    @Test
    public void productionDateDecoder() {
        DebugActivity debug = Robolectric.setupActivity(DebugActivity.class);
        ((EditText) debug.findViewById(R.id.editText)).setText("AG48544951");
        debug.findViewById(R.id.button2).performClick();
        // The expected text includes its trailing space.
        assertEquals("2017 년 06 월 13 일 ", ((TextView) debug.findViewById(R.id.textView5)).getText().toString());

        ((EditText) debug.findViewById(R.id.editText)).setText("AG4854");
        debug.findViewById(R.id.button2).performClick();
        assertEquals("형식에 맞게 다시 입력해 주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wizardAndServiceDialogOpen() {
        assertFalse(Robolectric.setupActivity(WizardActivity.class).isFinishing());
        ServiceDialog dialog = Robolectric.setupActivity(ServiceDialog.class);
        assertFalse(dialog.isFinishing());
        // The content frame is looked up to show that the dialog activity set up its window.
        assertNotNull(dialog.findViewById(android.R.id.content));
    }
}
