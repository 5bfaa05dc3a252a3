package com.bw.spdev;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bw.info.DebugFlag;
import com.bw.info.VersionInfo;

import java.lang.reflect.Method;

/**
 * Wraps a native serial device reached through Util.PortNum_General or the port named by the
 * ro.config.postty property, tracking one open state in isOpened.
 */
@SuppressLint("NewApi")
public class SpDev {
	public static boolean isOpened = false;
	private static SpDev sp = null;
	private int mDevDefaultBaund = 115200;
	private static Context mContext;

	/**
	 * Lazy singleton without locking; the native libraries are loaded only on the first call, so
	 * natives must not be called before it.
	 */
	public static SpDev getInstance() {
		if (sp == null) {
			sp = new SpDev();
			System.loadLibrary("freetypefont");
			System.loadLibrary(Util.SoVersion);
			return sp;
		}
		return sp;
	}

	private static native int SpDevPowerCtrl(boolean bPowerOn);

	private static native int SpDevOpen(String portStr, int baund);

	private static native int SpDevClose();

	public void SpDevSetAppContext(Context c) {
		mContext = c.getApplicationContext();
	}

	public Context SpDevGetAppContext() {
		return mContext;
	}

	/**
	 * Only 57600, 115200, 230400, 256000 and 1000000 are accepted; any other value is ignored and
	 * the previous rate stays.
	 */
	public void SetSpDevDefaultBaund(int baund) {
		if ((baund > 0)
				&& (baund == 115200 || baund == 57600
						|| baund == 230400 || baund == 256000 || baund == 1000000)) {
			mDevDefaultBaund = baund;
		}
	}

	public int GetSpDevDefaultBaund() {
		return mDevDefaultBaund;
	}

	// init Sp device
	@SuppressLint("NewApi")
	public int SpDevCreate() {

		Class<?> c = null;
		Method get = null;
		String postty = null;
		int ret = -1;
		Log.d(null, "Jar sub Ver=" + VersionInfo.jar_version_min);
		// A second create while open returns 0 without reopening, so the first caller's baud rate
		// stays in effect.
		if (isOpened)
			return 0;
		try {
			// SystemProperties is read by reflection; any failure lands in the catch and gives -1.
			c = Class.forName("android.os.SystemProperties");
			get = c.getMethod("get", String.class);
			postty = (String) get.invoke(c, "ro.config.postty");
			// Whether postty is set or not, this overload always opens the general port; the
			// property only picks which branch does it.
			do {
				if (postty == null)
					break;
				if (postty.isEmpty())
					break;
				if (postty.length() == 0)
					break;
				ret = SpDevOpen(Util.PortNum_General, mDevDefaultBaund);
				if (ret == 0)
					isOpened = true;
				return ret;
			} while (false);
			// default open the general port as sp device
			ret = SpDevOpen(Util.PortNum_General, mDevDefaultBaund);
			if (ret == 0)
				isOpened = true;
		} catch (Exception e) {
			isOpened = false;
			ret = -1;
			if (DebugFlag.isDebug)
				Log.e("", "SpDevCreate(), Excep is " + e.toString());
		}
		return ret;
	}

	// create sp device in special baund inner using
	public int SpDevCreate(int baund) {
		Class<?> c = null;
		Method get = null;
		String postty = null;
		int ret = -1;
		if (DebugFlag.isDebug)
			Log.d("", "SpDevCreate(" + baund + ")");
		if (isOpened == true) {
			if (DebugFlag.isDebug)
				Log.d("", "SpDev is Opened, not to reopen.");
			return 0;
		}

		try {
			c = Class.forName("android.os.SystemProperties");
			get = c.getMethod("get", String.class);
			postty = (String) get.invoke(c, "ro.config.postty");
			do {
				// not have postty prop, default open the general port
				if (postty == null)
					break;
				// not have postty prop, default open the general port
				if (postty.isEmpty())
					break;
				// This check never passes after isEmpty, so a set postty always goes to the call
				// below.
				if (postty.length() == 0) // postty not set, use the general
											// port as default SP device
				{
					ret = SpDevSwitchBaundTo(Util.PortNum_General, baund);
					if (ret == 0)
						isOpened = true;
					return ret;
				}
				// open spdev to special baund
				ret = SpDevSwitchBaundTo(postty, baund);
				if (ret == 0)
					isOpened = true;
				return ret;
			} while (false);
			// default open the general port as sp device
			ret = SpDevSwitchBaundTo(Util.PortNum_General, baund);
			if (ret == 0)
				isOpened = true;
		} catch (Exception e) {
			ret = -1;
			isOpened = false;
			if (DebugFlag.isDebug)
				Log.e("", "SpDevCreate(" + baund + "), Excep is "
						+ e.toString());
		}
		return ret;
	}

	/**
	 * Opens at the current default rate first; only when the rate differs and the open worked does
	 * it set the kernel rate and reopen. mDevDefaultBaund takes the new rate only once the kernel
	 * call worked; if it fails, the port is closed again.
	 */
	private int SpDevSwitchBaundTo(String portStr, int baund) {
		int ret = -1;
		ret = SpDevOpen(portStr, mDevDefaultBaund);// open special sp with
													// default baund
		if ((baund != mDevDefaultBaund) && (ret == 0)) {
			ret = SysCmd.getInstance().SysSetSpBaund(baund);// set
															// special
															// baund to
															// kernel
			if (ret == 0) {
				mDevDefaultBaund = baund;
				// Gives the kernel 20 ms to take the new rate before the port is reopened.
				Util.sleep_ms(20);
				ret = SpDevRefresh(baund);// re-open new sp
			} else {
				SpDevClose();
			}
		}
		return ret;
	}

	public int SpDevPowerOn() {
		return SpDevPowerCtrl(true);
	}

	public int SpDevPowerOff() {
		return SpDevPowerCtrl(false);
	}

	// re-open SpDevice
	public int SpDevRefresh(int baund) {
		String postty;
		Class<?> c = null;
		Method get = null;
		String isSptKeyUP;
		String cmdStr;
		final String SP_SWITCH_RATE_ACTION = "android.intent.action.sp_switch_rate";

		// Closes before reopening; a failed reopen leaves the device closed while isOpened may
		// still be true.
		SpDevClose();

		postty = null;

		if (DebugFlag.isDebug)
			Log.e(null, "SpDevRefresh,baund:" + baund);
		try {
			c = Class.forName("android.os.SystemProperties");
			get = c.getMethod("get", String.class);
			postty = (String) get.invoke(c, "ro.config.postty");
			if (DebugFlag.isDebug)
				Log.e(null, "postty==" + postty);
			do {
				// not have postty prop, default open the general port
				if (postty == null)
					break;
				// not have postty prop, default open the general port
				if (postty.isEmpty())
					break;
				if (postty.length() == 0)
					break;
				// Only /dev/ttyMUX1 is reopened at postty itself; any other value uses the general
				// port.
				if (postty.compareTo("/dev/ttyMUX1") == 0) {// support
															// special
															// SP
															// port
															// to
															// redirect
															// SPDEV
															// handle
					isSptKeyUP = (String) get.invoke(c,
							"ro.pos.keyboard.enable");
					// A missing keyboard property makes compareTo throw, which returns -1.
					if (isSptKeyUP.compareTo("true") == 0) {// sp is used by
															// KeyCodeUp
															// Service,so
															// broadcast
															// set baund
						final Intent switchRate = new Intent(
								SP_SWITCH_RATE_ACTION);
						switchRate.putExtra("sp_rate", baund);
						// Needs SpDevSetAppContext to have been called, or mContext is null and
						// this throws into the catch.
						mContext.sendBroadcast(switchRate);
						if (DebugFlag.isDebug)
							Log.e(null, "baund = " + baund
									+ "\r\n SP_SWITCH_RATE_ACTION="
									+ SP_SWITCH_RATE_ACTION);
					} else
					// sp is not used by KeyCodeUp, so open sp to special val
					{
						cmdStr = "echo close > /sys/mux_ttysac/ttysac";
						Tools.system(cmdStr);
						cmdStr = "echo open1 > /sys/mux_ttysac/ttysac";
						Tools.system(cmdStr);
					}
					if (DebugFlag.isDebug)
						Log.e(null, "open uart = " + postty + " " + baund);
					return SpDevOpen(postty, baund);
				} else { // not the special port, open the general port
					return SpDevOpen(Util.PortNum_General, baund);
				}
			} while (false);
			// default open the general port as sp device
			return SpDevOpen(Util.PortNum_General, baund);
		} catch (Exception e) {
			if (DebugFlag.isDebug)
				Log.e(null, "exception," + e.toString());
			return -1;
		}
	}

	// release Sp device
	public int SpDevRelease() {
		if (DebugFlag.isDebug)
			Log.e(null, "SpDevRelease");
		// Cleared before closing, so the state reads closed even if the native close fails.
		isOpened = false;
		return SpDevClose();
	}

}
