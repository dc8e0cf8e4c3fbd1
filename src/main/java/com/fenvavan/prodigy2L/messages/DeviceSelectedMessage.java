/*
 * Carries the MAC string of a chosen device, built either with withMAC or with the empty
 * constructor followed by setDeviceMAC.
 */
package com.fenvavan.prodigy2L.messages;

public class DeviceSelectedMessage
{
    /**
     * Starts as an empty string, so the getter returns a non-null value until a setter passes
     * null.
     */
    private String fDeviceMAC = "";

    public static DeviceSelectedMessage withMAC(String MAC)
    {
        DeviceSelectedMessage msg = new DeviceSelectedMessage();
        msg.setDeviceMAC(MAC);
        return msg;
    }

    public DeviceSelectedMessage()
    {
    }

    public String getDeviceMAC()
    {
        return fDeviceMAC;
    }

    public void setDeviceMAC(String deviceMAC)
    {
        fDeviceMAC = deviceMAC;
    }
}
