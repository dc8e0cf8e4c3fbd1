/*
 * Callbacks through which a screen shows the connection dialog, LED and segment status, and
 * messages.
 */
package com.fenvavan.prodigy2L;

public interface IUIActivity {
    public void showDeviceConnectionDialog();
    public void updateLEDandSegStatus(int ledCode, int segCode);
    public void showMessage(int messageId, int duration);

}
