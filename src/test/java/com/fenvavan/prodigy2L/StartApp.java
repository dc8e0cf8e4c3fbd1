package com.fenvavan.prodigy2L;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTabHost;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here (not part of the default test run):
 * mvn -B test -Dtest=StartApp
 * The host's part: Bluetooth on, one bonded bed "LP Bed Control", location permission granted.
 * Prints the tabs and the dialog shown with the devices it lists, and writes screenshots under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BedHost host = new BedHost();
        MainActivity activity = host.start();

        ShadowTabHost tabs = shadowOf((TabHost) activity.findViewById(android.R.id.tabhost));
        System.out.println("Tabs: " + shadowOf(tabs.getSpecByTag("tab_position")).getIndicatorLabel()
                + ", " + shadowOf(tabs.getSpecByTag("tab_massage")).getIndicatorLabel());
        screenshot(activity.getWindow().getDecorView(), "target/start-window.png");

        // The selector is absent when another prompt, such as the permission one, shows instead,
        // and then nothing about a dialog is printed.
        BaseDialogFragment dialog = (BaseDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("BedSelectorDialogFragment");
        if (dialog != null) {
            ListView devices = (ListView) dialog.getDialog().findViewById(R.id.devicefound);
            System.out.println("Dialog shown: " + dialog.getClass().getSimpleName());
            for (int i = 0; i < devices.getCount(); i++) {
                System.out.println("  device: " + devices.getItemAtPosition(i));
            }
            screenshot(dialog.getDialog().getWindow().getDecorView(), "target/start-dialog.png");
        }
        host.stop();
    }

    private static void screenshot(View view, String file) throws Exception {
        // createBitmap rejects a zero width or height, so a view not yet laid out still gets a 1x1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // Opaque white goes under the view, so its transparent parts are not saved as transparent
        // pixels.
        bitmap.eraseColor(0xFFFFFFFF);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
