/*
 * Drives SysCmd over the SP link that openLink opens before each test. It checks return codes and
 * checks device state through SysCmdShadow: LEDs, beeper, RF registers, covers and touch panel.
 * DeviceRunner runs the resetters of the configured shadows before each test, so the singleton sys
 * and the key payload are what the tests share.
 */
package com.bw.spdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.bw.help.appfun.BCDHelper;
import com.bw.info.DebugFlag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.DeviceRunner;
import stubs.SysCmdShadow;

@RunWith(DeviceRunner.class)
public class SysCmdTest {
    /**
     * One instance serves every test, so state it holds can carry from one test into the next.
     */
    private final SysCmd sys = SysCmd.getInstance();
    private final byte[] key = {1, 2, 3};

    @Before
    public void openLink() {
        // Later calls go through this link; the unlock test releases it to check the path with the
        // link closed.
        SpDev.getInstance().SpDevCreate();
    }

    @Test
    public void factsComeFromTheSp() {
        byte[] v = new byte[64];
        // The byte form fills v and returns the count; the String form gives the whole text.
        int n = sys.SysGetSpVersion(v);
        String text = sys.SysGetSpVersion();
        assertEquals(300, text.length());
        // ISO-8859-1 maps one byte to one char, so the n bytes in v must match the first n chars
        // of the text exactly.
        assertTrue(n > 0 && text.startsWith(new String(v, 0, n, java.nio.charset.StandardCharsets.ISO_8859_1)));
        assertEquals(1, sys.SysGetCurrentDev());
        assertEquals(0, sys.SysSetParaFunction(new byte[] {(byte) 0x87, 0}, 2));
        assertEquals(0, sys.SysSetParaFunction(new byte[] {(byte) 0xB4, 0, 0x31, 5}, 4));
        // persist.sp.log.flag 0xffff turns logging on at the next version query
        SystemProperties.set("persist.sp.log.flag", "65535");
        sys.SysGetSpVersion(v);
        assertTrue(DebugFlag.isDebug);
        byte[] regs = new byte[256];
        // Registers 0x10 and 0x11 hold 0x12 and 0x34, so a 2-byte read starting at register 0x10
        // must return {0x12, 0x34}.
        regs[0x10] = 0x12;
        regs[0x11] = 0x34;
        SysCmdShadow.touchPanel(regs, 1);
        byte[] id = new byte[2];
        assertEquals(0, sys.TestReadTPID(id, 1, new byte[] {0x10}, 2, new byte[2]));
        assertArrayEquals(new byte[] {0x12, 0x34}, id);
        byte[] in = new byte[1];
        assertEquals(0, sys.TestReadTPINT(in));
        assertEquals(1, in[0]);
        // a reply longer than the buffer is refused
        assertEquals(-1, sys.TestReadTPID(new byte[1], 1, new byte[] {0x10}, 2, new byte[2]));
        assertEquals(-1, sys.TestReadTPINT(new byte[0]));
    }

    @Test
    public void spClockKeepsTheTimeSet() {
        // 29 February 2024 is a leap day, so this date is valid.
        assertEquals(0, sys.SysSetSpTime(BCDHelper.StrToBCD("20240229235930")));
        byte[] t = new byte[7];
        assertEquals(0, sys.SysGetSpTime(t));
        // Only the first twelve digits (year to minute) are compared, since the seconds may move
        // on between set and get.
        assertTrue(BCDHelper.bcdToString(t, 0, 7).startsWith("202402292359"));
        // 2023 is not a leap year, so 29 February does not exist and the set is refused.
        assertEquals(-1, sys.SysSetSpTime(BCDHelper.StrToBCD("20230229120000")));
    }

    @Test
    public void ledsAndBeeperFollowCalls() {
        assertEquals(0, sys.SysLedOn(SysCmd.LED_RED));
        // LED masks combine with OR; switching green off next leaves blue alone still flashing.
        assertEquals(0, sys.SysLedFlash(SysCmd.LED_GREEN | SysCmd.LED_BLUE, 500, 500));
        assertEquals(0, sys.SysLedOff(SysCmd.LED_GREEN));
        assertEquals(SysCmdShadow.LED_ON, SysCmdShadow.led(SysCmd.LED_RED));
        assertEquals(SysCmdShadow.LED_OFF, SysCmdShadow.led(SysCmd.LED_GREEN));
        assertEquals(SysCmdShadow.LED_FLASH, SysCmdShadow.led(SysCmd.LED_BLUE));
        assertEquals(0, sys.SysBeepOn(2700, 60000));
        assertEquals(2700, SysCmdShadow.beep());
        assertEquals(0, sys.SysBeepOff());
        assertEquals(0, SysCmdShadow.beep());
    }

    @Test
    public void errorsCarryNumberAndText() {
        // Same function code as the passing call above, with 1 in place of 0, which is refused.
        assertEquals(-1, sys.SysSetParaFunction(new byte[] {(byte) 0x87, 1}, 2));
        // -657 is the TLV coding error listed in IccReaderShadow.
        assertEquals(-657, sys.GetLastErrNo());
        assertEquals("TLV编码错误", sys.GetLastErrString(sys.GetLastErrNo()));
        assertEquals("OK", sys.GetLastErrString(0));
        // A number with no known meaning gives null rather than an empty text.
        assertNull(sys.GetLastErrString(5));
    }

    @Test
    public void waitTimesInterruptAndRate() {
        assertEquals(0, sys.SetCmdSendMaxWT(0));
        assertEquals(0, sys.SetRspRecvMaxWT(3000));
        // Negative wait times are refused, while 0 is accepted.
        assertEquals(-1, sys.SetCmdSendMaxWT(-1));
        assertEquals(-1, sys.SetRspRecvMaxWT(-1));
        sys.ComTtyWrite(key, 0, 3);
        sys.InterruptCmd();
        // The write is cut off by InterruptCmd, so no reply bytes arrive within 10.
        assertEquals(0, sys.ComTtyRead(new byte[8], 8, 10));
        // the SP moves first; the link works again once the host follows
        assertEquals(0, sys.SysSetSpBaund(230400));
        // The SP now runs at 230400 while the host still uses the old rate, so the query gets no
        // reply.
        assertNull(sys.SysGetSpVersion());
        assertEquals(0, SpDev.getInstance().SpDevRefresh(230400));
        assertNotNull(sys.SysGetSpVersion());
    }

    @Test
    public void securityLocksOnClosedCovers() {
        // The empty payload gives -801, as does the EXT call on /dev/ttyS1 below.
        assertEquals(-801, sys.SysActSecurity(new byte[0]));
        SysCmdShadow.setCoverOpen(2, true);
        assertEquals(-802, sys.SysActSecurity(key));
        assertEquals(-805, sys.SysSensorCheck(key));
        assertEquals(-801, sys.SysActSecurityEXT("/dev/ttyS1", key));
        assertEquals(0, sys.SysActSecurityEXT("/dev/ttyMUX1", key));
        assertEquals(-804, sys.SysSensorCheckEXT(key));
        assertEquals(-803, sys.SysSensorCheckEXT(new byte[] {9}));
        SysCmdShadow.setCoverOpen(2, false);
        assertEquals(-806, sys.SysSensorCheck(key));
        // After cover 2 is closed again, the self check passes.
        assertEquals(0, sys.SysSelfCheckFunction((byte) 3));
    }

    @Test
    public void unlockSkipsTheSpOnTtyMux1Only() {
        assertEquals(0, sys.SysActSecurity(key));
        SystemProperties.set("ro.config.postty", "/dev/ttyMUX1");
        // With ro.config.postty at /dev/ttyMUX1 the unlock leaves the sensor check at -804; on
        // ttyMUX3 it then gives -803.
        assertEquals(0, sys.SysUnLockFunction());
        assertEquals(-804, sys.SysSensorCheckEXT(key));
        SystemProperties.set("ro.config.postty", "/dev/ttyMUX3");
        assertEquals(0, sys.SysUnLockFunction());
        assertEquals(-803, sys.SysSensorCheckEXT(key));
        // unset: the unlock goes to the SP, here with the link closed
        SystemProperties.set("ro.config.postty", "");
        SpDev.getInstance().SpDevRelease();
        // An empty ro.config.postty sends the unlock to the SP, and the link released just before
        // makes it fail.
        assertEquals(-1, sys.SysUnLockFunction());
    }

    @Test
    public void rfRegistersAndTtyThroughTheSp() {
        assertEquals(0, sys.SetRFRegister_A((byte) 0x12, (byte) 0x34));
        assertEquals(0, sys.SetRFRegister_B((byte) 0x12, (byte) 0x56));
        // The A and B banks are separate: the same address 0x12 holds 0x34 in A and 0x56 in B.
        assertEquals(0x34, SysCmdShadow.rfRegister('A', 0x12));
        assertEquals(0x56, SysCmdShadow.rfRegister('B', 0x12));
        byte[] rcv = new byte[4];
        // Bytes from offset 1, length 2, are sent: {2, 3}.
        assertEquals(2, sys.ComTtyWrite(key, 1, 2));
        // The echo fills rcv from index 0, giving {2, 3, 0, 0}.
        assertEquals(2, sys.ComTtyRead(rcv, 4, 100));
        assertEquals(3, rcv[1]);
        assertEquals(2, sys.ComTtyTrims(key, 3, rcv, 2, 100));
        // ComTtyTrims overwrites rcv from index 0 with the first 2 bytes it reads, {1, 2}.
        assertArrayEquals(new byte[] {1, 2, 0, 0}, rcv);
    }
}
