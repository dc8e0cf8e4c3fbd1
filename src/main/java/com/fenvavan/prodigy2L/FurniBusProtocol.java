/*
 * Builds the byte packets sent to the bed over Bluetooth for keypad commands, timers and alarms,
 * and defines the key code bit flags and timer action codes used as payloads.
 * buildBluetoothPackage picks the frame from the protocol revision reported by the BluetoothIO
 * given to the constructor. Revision 0 gets eight bytes with a header and trailing checksum,
 * revision 1 gets six bytes, and any other revision gets an empty array.
 */
package com.fenvavan.prodigy2L;

public class FurniBusProtocol {

    private static final byte addr = (byte) 0xE0;
    private static final byte command = (byte) 0xFE;
    private static final byte subcommand = 0x16;

    private int status = -1;
    private int ledCode = 0x00;
    private byte size;

    // NOTE: Bluetooth sub-protocol
    public static final byte BLE_CMD_BUTTON = 0x02;

    private static final int TIMER_ADDR_AND_SIZE = 0xE5;
    private static final int TIMER_CMD = 0xFE;

    private static final int TIMER_DATA_1 = 0x16;
    private static final int TIMER_DATA_2 = 0xFF;

    // alarm command
    public static final int ALARM_CMD = 0xFD000000;

    /**
     * Under revision 1, buildBluetoothPackage(TIMER_CANCEL) gives 04 02 FF 20 00 00, the same
     * bytes as buildBluetoothPackageForTimer(TIMER_ACTION_DEACTIVATE, 0).
     */
    public static final int TIMER_CANCEL = 0xFF200000;

    /**
     * Same layout as ALARM_CMD, with 0x20 in the second byte.
     */
    public static final int ALARM_CANCEL = 0xFD200000;

    /**
     * Action codes go into the fourth byte of buildBluetoothPackageForTimer; the memory slots are
     * 0 to 3.
     */
    public static final int TIMER_ACTION_MEM_1 = 0x00;
    public static final int TIMER_ACTION_MEM_2 = 0x01;
    public static final int TIMER_ACTION_MEM_3 = 0x02;
    public static final int TIMER_ACTION_MEM_4 = 0x03;
    public static final int TIMER_ACTION_ALL_FLAT = 0x10;
    public static final int TIMER_ACTION_DEACTIVATE = 0x20;



    // key codes sent for keyboard buttons
    public static final int FBP_KEYCODE_M1_OUT = 0x01;
    /**
     * Key codes are bit flags in the 32-bit command word, sent as four big-endian bytes;
     * MEMORY_POSITION_1 (0x1000) goes out as 00 00 10 00.
     */
    public static final int FBP_KEYCODE_M1_IN = 0x02;
    public static final int FBP_KEYCODE_M2_OUT = 0x04;
    public static final int FBP_KEYCODE_M2_IN = 0x08;
    public static final int FBP_KEYCODE_M3_OUT = 0x10;
    public static final int FBP_KEYCODE_M3_IN = 0x20;
    public static final int FBP_KEYCODE_M4_OUT = 0x40;
    public static final int FBP_KEYCODE_M4_IN = 0x80;
    public static final int FBP_KEYCODE_M5_OUT = 0x100;
    public static final int FBP_KEYCODE_M5_IN = 0x200;
    public static final int FBP_KEYCODE_MASSAGE_POWER = 0x100;
    public static final int FBP_KEYCODE_MASSAGE_PROG_DOWN = 0x400;
    public static final int FBP_KEYCODE_MASSAGE_PROG_UP = 0x800;
    public static final int FBP_KEYCODE_MEMORY_POSITION_1 = 0x1000;
    public static final int FBP_KEYCODE_MEMORY_POSITION_2 = 0x2000;
    public static final int FBP_KEYCODE_MEMORY_POSITION_3 = 0x4000;
    public static final int FBP_KEYCODE_MEMORY_POSITION_4 = 0x8000;
    public static final int FBP_KEYCODE_MEMORY_POSITION_STORE = 0x10000;
    public static final int FBP_KEYCODE_TOGGLE_FLOOR_LIGHT = 0x20000;
    public static final int FBP_KEYCODE_SNORE = 0x4000;
    public static final int FBP_KEYCODE_DUMMY = 0x40000;
    public static final int FBP_KEYCODE_MASSAGE_INTENSITY_DOWN = 0x80000;
    public static final int FBP_KEYCODE_MASSAGE_INTENSITY_UP = 0x100000;
    public static final int FBP_KEYCODE_MASSAGE_PULSE_LENGTH_DOWN = 0x200000;
    public static final int FBP_KEYCODE_MASSAGE_PULSE_LENGTH_UP = 0x400000;
    public static final int FBP_KEYCODE_LIGHT_INTENSITY_DOWN = 0x800000;
    public static final int FBP_KEYCODE_LIGHT_INTENSITY_UP = 0x1000000;
    public static final int FBP_KEYCODE_HEATER_TEMP_DOWN = 0x2000000;
    public static final int FBP_KEYCODE_HEATER_TEMP_UP = 0x4000000;
    public static final int FBP_KEYCODE_FLAT = 0x8000000;
    public static final int FBP_KEYCODE_STOP_MASSAGE_LIGHT_HEATER = 0x8000000;
    public static final int FBP_KEYCODE_STORE_MASSAGE_LIGHT_HEATER = 0x10000000;
    public static final int FBP_KEYCODE_MLH_MEM_1 = 0x20000000;
    public static final int FBP_KEYCODE_MLH_MEM_2 = 0x40000000;
    /**
     * This value is negative as a Java int, but the unsigned shifts in buildBluetoothPackage still
     * produce 80 00 00 00.
     */
    public static final int FBP_KEYCODE_MLH_MEM_3 = 0x80000000;
    public static final int FBP_KEYCODE_DONE = 0;

    private BluetoothIO bIO;

    public FurniBusProtocol(BluetoothIO bIO) {
        super();
        this.bIO = bIO;
    }

    // The purpose of this function is to create the needed byte stream for use in sub bytes
    // for buttons pressed on ui keypad/controls
    public byte[] buildBluetoothPackage(int command) {
        byte[] commandBT = null;

        // The revision is read on every call, so each packet follows the connection's current
        // protocol.
        switch (bIO.getProtocolRevision()) {
            case 0:
                commandBT = new byte[8];
                commandBT[0] = (byte) 0xE5;
                commandBT[1] = (byte) 0xFE;
                commandBT[2] = (byte) 0x16;
                // Each shift followed by a byte cast keeps the low eight bits, giving big-endian
                // order.
                commandBT[3] = (byte) (command >>> 24);
                commandBT[4] = (byte) (command >>> 16);
                commandBT[5] = (byte) (command >>> 8);
                commandBT[6] = (byte) command;
                // The checksum runs after bytes 0 to 6 are filled; its loop skips the last slot.
                commandBT[7] = (byte) calcChecksum(commandBT);
                break;
            case 1:
                commandBT = new byte[6];
                // Revision 1 has no header beyond 04 02 and carries no checksum.
                commandBT[0] = (byte) 0x04;
                commandBT[1] = (byte) 0x02;
                commandBT[2] = (byte) (command >>> 24);
                commandBT[3] = (byte) (command >>> 16);
                commandBT[4] = (byte) (command >>> 8);
                commandBT[5] = (byte) command;
                break;
            default:
                // Unknown revisions get an empty array rather than null.
                commandBT = new byte[0];
                break;
        }

        return commandBT;
    }

    /**
     * Builds the revision 1 layout without checking the revision. For example, timer 0x10 with
     * time 300 (0x012C) gives 04 02 FF 10 01 2C.
     */
    public byte[] buildBluetoothPackageForTimer(int timer, short time) {
        byte[] timerBT = new byte[6];
        timerBT[0] = (byte) 0x04;
        timerBT[1] = (byte) 0x02;
        timerBT[2] = (byte) 0xFF;
        timerBT[3] = (byte) timer;
        timerBT[4] = (byte) ((time >> 8) & 0xFF);
        timerBT[5] = (byte) (time & 0xFF);

        return timerBT;
    }

    public byte[] buildBluetoothPackageForAlarmTimer(short time) {
        // The time is added into the low bits of ALARM_CMD; for example, time 90 gives command
        // 0xFD00005A.
        return buildBluetoothPackage(ALARM_CMD + time);
    }

    public int calcChecksum(byte[] commandBT) {
        // Sums every byte except the last as signed values, then complements the sum. For example,
        // E5 FE 16 00 00 10 00 sums to -27-2+22+16 = 9, and ~9 is -10, stored as F6.
        int checksum = 0;
        for (int i = 0; i < commandBT.length - 1; i++) {
            checksum += commandBT[i];
        }
        checksum = ~checksum;
        return checksum;
    }

    /**
     * Writes val into the first four slots big-endian and returns the same array, so buffer needs
     * at least four bytes.
     */
    public byte[] convertIntToByte(int val, byte[] buffer) {
        buffer[0] = (byte) (val >>> 24);
        buffer[1] = (byte) (val >>> 16);
        buffer[2] = (byte) (val >>> 8);
        buffer[3] = (byte) val;
        return buffer;
    }

    public int getStatus() {
        return status;
    }

    public int getLedCode() {
        return ledCode;
    }


}
