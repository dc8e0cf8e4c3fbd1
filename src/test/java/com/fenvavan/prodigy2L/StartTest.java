/*
 * Checks what the first start shows. Before a bed is connected, the two tabs and the Position
 * fragment are present, only the settings button is enabled, and the bed selector dialog is shown.
 * When the location permission is denied, the permission prompt appears instead of the selector.
 * Each test starts through a BedHost, which is stopped after each test.
 */
package com.fenvavan.prodigy2L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final BedHost host = new BedHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startShowsTabsDisabledButtonsAndTheBedSelector() {
        MainActivity activity = host.start();

        ShadowTabHost tabHost = shadowOf((TabHost) activity.findViewById(android.R.id.tabhost));
        assertEquals("Position", shadowOf(tabHost.getSpecByTag("tab_position")).getIndicatorLabel());
        assertEquals("Massage", shadowOf(tabHost.getSpecByTag("tab_massage")).getIndicatorLabel());
        // The Position tab's fragment already exists at start, not only after switching tabs.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("tab_position"));
        assertTrue(activity.findViewById(R.id.btn_settings).isEnabled());
        // Schedule, alarm, favorites and the head slider stay disabled until a bed connects; only
        // settings works without one.
        assertFalse(activity.findViewById(R.id.btn_schedule).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_alarm).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_favorites).isEnabled());
        assertFalse(activity.findViewById(R.id.head_slider).isEnabled());

        DialogFragment selector = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BedSelectorDialogFragment");
        assertTrue(selector.getDialog().isShowing());
    }

    @Test
    public void withoutLocationPermissionThePermissionPromptShows() {
        // The permission is denied before start, so the activity finds it missing on its first
        // check and never adds the selector.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = host.start();

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("This app needs location access", shadowOf(prompt).getTitle());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("BedSelectorDialogFragment"));
    }
}
