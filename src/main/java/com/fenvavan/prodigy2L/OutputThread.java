/*
 * Streams key packets over Bluetooth from a loop that wakes every 100 ms until stopThread clears
 * running. Each tick sends at most one packet, in this priority: sleep timer, then alarm timer,
 * then special key, then either the live key bitmask or a scripted override sequence. Setters
 * called from other threads change that state, and the loop acts on it at its next tick.
 */
package com.fenvavan.prodigy2L;

import android.util.Log;

public class OutputThread implements Runnable
{
	/**
	 * After a release, zero is sent MaxZeroCount plus one times, because the count is checked
	 * before it grows: four packets for 3.
	 */
	private final static int MaxZeroCount = 3;
	private BluetoothIO bIO;
	private FurniBusProtocol FBP;
	private int		keyCode;
	private volatile boolean	running;
	private int 	specialKeyCode;
	private int 	specialKeyCodeTimeout;
	private int		timerCommandTimeout;
	private int		memoryPosition;
	private short	timerDelay;
	private int[]   overrideKeys;
	private boolean override = false;
	private int		overrideIndex;
	private int		iteration;
	private boolean sentZero = false;
	private int zeroCount = 0;
	
	private int		timer;
	private int		prescaler;
		
	private final static String TAG = "OutputThread";
	
	public void changeKeybuffer(int newKeyBuffer)
	{
		keyCode = newKeyBuffer;
	}
	
	/**
	 * keyCode is a bitmask: addKey(0x1) then addKey(0x4) gives 0x5, and removeKey(0x1) then leaves
	 * 0x4.
	 */
	public void addKey(int key)
	{
		keyCode |= key;
	}
	
	public void removeKey(int key)
	{
		keyCode &= ~key;
	}
	
	/**
	 * The special key goes out once per tick for timeout ticks, ahead of the normal keys.
	 */
	public void setSpecialKey(int keyCode, int timeout)
	{
		specialKeyCode = keyCode;
		specialKeyCodeTimeout = timeout;
	}

	public void resetPacketsOnAir()
	{
		bIO.resetPacketsOnAir();
	}
	
	public int getCurrentKeyCode()
	{
		return keyCode;
	}

	/**
	 * timeoutCount counts the ticks that send the timer packet; until it reaches zero, special,
	 * normal and override output wait.
	 */
	public void setTimerParameters(final int position, final short delay, final int timeoutCount)
	{
		timerCommandTimeout = timeoutCount;
		memoryPosition = position;
		timerDelay = delay;
		timerType = TimerType.SLEEP;
	}

	public void setAlarmTimerParameters( final short delay, final int timeoutCount)
	{
		timerCommandTimeout = timeoutCount;
		timerDelay = delay;
		timerType = TimerType.ALARM;
	}
	
	public void stopThread()
	{
		running = false;
	}
	
	public OutputThread(BluetoothIO bIO, FurniBusProtocol FBP)
	{
		this.bIO = bIO;
		this.FBP = FBP;
		running = true;
		keyCode = 0;
	}
	
	public OutputThread()
	{
		this.timerType = TimerType.NONE;
	}
	
	/**
	 * Continues from overrideIndex and iteration as they were left; a finished sequence and the
	 * start of run() both reset them to 0.
	 */
	public void simulateKeyCode(int[] keys)
	{
		overrideKeys = keys;
		override = true;
	}

	private enum TimerType{
		NONE,
		SLEEP,
		ALARM
	}
	private TimerType timerType;

	@Override
	public void run() 
	{
		prescaler = 0;
		sentZero = false;
		overrideIndex = 0;
		iteration = 0;
		
		while (running) 
		{
			try {Thread.sleep(100);} catch (InterruptedException e) { }
			
			if (this.timerType == TimerType.SLEEP && timerCommandTimeout > 0)
			{
				timerCommandTimeout--;

				// Catch the zero.
				if (timerCommandTimeout == 0) {
					timerType = TimerType.NONE;
				}
				Log.i(TAG, String.format("timer: action/delay %d/%d", memoryPosition, timerDelay));
				this.bIO.write(this.FBP.buildBluetoothPackageForTimer(memoryPosition, timerDelay));
			}
			else if (this.timerType == TimerType.ALARM  && timerCommandTimeout > 0) 
			{
				timerCommandTimeout--;
				
				// Catch the zero.
				if (timerCommandTimeout == 0) {
					timerType = TimerType.NONE;
				}
				
				Log.i(TAG, String.format("alarm timer: delay %d", timerDelay));
				this.bIO.write(this.FBP.buildBluetoothPackageForAlarmTimer(timerDelay));
			}
	
			else if (specialKeyCodeTimeout > 0)
			{
				specialKeyCodeTimeout--;
				Log.i(TAG, "special: send " + specialKeyCode);
				this.bIO.write(this.FBP.buildBluetoothPackage(specialKeyCode));
			}
			else if (!override)
			{
				runNormal();
			}
			else
			{
				runOverride();
			}
		}
	}

	/**
	 * A non-zero code is resent every tick and restarts the zero count, so each release gets the
	 * full run of zero packets.
	 */
	public void runNormal()
	{
		if (keyCode != 0)
		{
			this.bIO.write(this.FBP.buildBluetoothPackage(keyCode));
			Log.i(TAG, "normal: send " + keyCode);
			timer = 100;
			sentZero = false;
			zeroCount = 0;
		}
		else
		{
			if (!sentZero)
			{
				this.bIO.write(this.FBP.buildBluetoothPackage(0));
				Log.i(TAG, "normal: send 0");
				timer = 100;
				
				// Keep sending zero packets for a few rounds before going quiet.
				if (zeroCount < MaxZeroCount) {
					zeroCount++;
				} else {
					sentZero = true;
				}
			}
		}
	}
	
	/**
	 * Each scripted key takes 11 ticks: 4 sending it, 6 sending 0, and a silent tick at iteration
	 * 10 that moves to the next key; two keys take 22 ticks before override clears.
	 */
	public void runOverride()
	{
		if (iteration < 10)
		{
			if (iteration < 4)
			{
				Log.i(TAG, "send " + overrideKeys[overrideIndex] + " "  + overrideIndex);
				this.bIO.write(this.FBP.buildBluetoothPackage(overrideKeys[overrideIndex]));
				iteration++;
			}
			else
			{
				if (iteration < 10)
				{
					Log.i(TAG, "send 0");
					this.bIO.write(this.FBP.buildBluetoothPackage(0));
					iteration++;
				}
			}
		}
		else
		{
			overrideIndex++;
			iteration = 0;
		}
		
		if (overrideIndex >= overrideKeys.length)
		{
			override = false;
			overrideIndex = 0;
			iteration = 0;
			timer = 100;
		}
	}
}
