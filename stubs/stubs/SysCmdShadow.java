// Stand-in for the native part of SysCmd: the secure processor (SP) behind the SpDev link and the
// library's own link settings. The SP answers only over a working link (SpDevShadow.linkError):
// its version text, its rate, a clock that keeps the time set, four LEDs and a beeper, TLV
// parameters (touch panel id / INT line, RF registers, version; the other documented requests are
// taken with no reply) with one reply kept for SysGetParaResultFunc, security activation over four
// cover switches, unlock, self check, and a tty with a loopback plug. Local parts: last error
// number and its text, wait times, interrupt, debug output type, current device. A failing call
// sets the last error number.
package stubs;

import com.bw.help.appfun.BCDHelper;
import com.bw.info.DebugFlag;
import com.bw.spdev.SysCmd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Arrays;

@Implements(SysCmd.class)
public class SysCmdShadow {
    public static final int LED_OFF = 0;
    public static final int LED_ON = 1;
    public static final int LED_FLASH = 2;
    static final int POWER_UP_RATE = 115200;
    static final String FIRMWARE = "v0.3.2";
    static final int[] LEDS = {SysCmd.LED_RED, SysCmd.LED_YELLOW, SysCmd.LED_GREEN, SysCmd.LED_BLUE};
    static final DateTimeFormatter BCD_TIME =
            DateTimeFormatter.ofPattern("uuuuMMddHHmmss").withResolverStyle(ResolverStyle.STRICT);

    static volatile int lastErrNo;
    static int spRate = POWER_UP_RATE;
    static int cmdSendWt = 5000;
    static int rspRecvWt = 5000;
    static int debugOutType;
    static LocalDateTime clockSet = LocalDateTime.now();
    static long clockSetAt = System.nanoTime();
    static int[] leds = new int[4];
    static int beepFreq;
    static long beepUntil;
    static byte[] paraReply;
    static byte[] touchRegs = new byte[256];
    static int touchInt;
    static byte[] rfA = new byte[256];
    static byte[] rfB = new byte[256];
    static boolean[] coverOpen = new boolean[4];
    static boolean[] activated = new boolean[4];
    static byte[] securityKey;
    static int selfCheck;
    static ByteArrayOutputStream tty = new ByteArrayOutputStream();

    /** Other stand-ins report a failed call here; SysCmd.GetLastErrNo returns it. */
    public static void setLastErrNo(int errNo) {
        lastErrNo = errNo;
    }

    /** Host's part: the touch panel's I2C register file (256 bytes) and its INT line level. */
    public static void touchPanel(byte[] regs, int intLevel) {
        touchRegs = Arrays.copyOf(regs, 256);
        touchInt = intLevel;
    }

    /** Host's part: cover switch 0-3 (/dev/ttyMUX0-3 of SysActSecurityEXT) opened or closed. */
    public static void setCoverOpen(int position, boolean open) {
        coverOpen[position] = open;
    }

    /** Host's view: LED_OFF, LED_ON or LED_FLASH of one LED (SysCmd.LED_RED..LED_BLUE). */
    public static int led(int led) {
        for (int i = 0; i < LEDS.length; i++) {
            if (LEDS[i] == led) {
                return leds[i];
            }
        }
        return LED_OFF;
    }

    /** Host's view: the frequency the beeper sounds now, 0 when silent. */
    public static int beep() {
        return System.nanoTime() < beepUntil ? beepFreq : 0;
    }

    /** Host's view: an RF register of reader 'A' or 'B' as SetRFRegister_A/_B left it. */
    public static int rfRegister(char reader, int reg) {
        return (reader == 'A' ? rfA : rfB)[reg & 0xff] & 0xff;
    }

    /** A failed call: its error number becomes the last one, and the call returns -1. */
    static int fail(int errNo) {
        lastErrNo = errNo;
        return -1;
    }

    /** A failed call that returns its error number itself. */
    static int failWith(int errNo) {
        lastErrNo = errNo;
        return errNo;
    }

    /** Fails the call unless the SP can be reached; the other SP stand-ins ask here too. */
    static boolean linkDown() {
        int err = SpDevShadow.linkError();
        if (err != 0) {
            lastErrNo = err;
        }
        return err != 0;
    }

    private static int ledCall(int mask, int state) {
        if (mask == 0 || (mask & ~0xF0) != 0) {
            return fail(-1);
        }
        if (linkDown()) {
            return -1;
        }
        for (int i = 0; i < LEDS.length; i++) {
            if ((mask & LEDS[i]) != 0) {
                leds[i] = state;
            }
        }
        return 0;
    }

    /** The device number of the port the link is open on (/dev/ttyMUX3 gives 3). */
    @Implementation
    protected static int GetCurrentDev() {
        String port = SpDevShadow.port;
        if (port == null) {
            return fail(-1);
        }
        return Integer.parseInt(port.replaceAll("^\\D*", ""));
    }

    @Implementation
    protected static synchronized int SetSpBaund(int baund) {
        if (baund <= 0) {
            return fail(-1);
        }
        if (linkDown()) {
            return -1;
        }
        spRate = baund;
        return 0;
    }

    /** 1 manual, 2 automatic, 3 both. */
    @Implementation
    protected static synchronized int SysSelfCheck(byte mode) {
        if (mode < 1 || mode > 3) {
            return fail(-1);
        }
        if (linkDown()) {
            return -1;
        }
        selfCheck = mode;
        return 0;
    }

    /**
     * Tag, length, value. 0x88 holds touch panel requests: 0x21 I2C write (its first byte is the
     * register), 0x22 read n bytes (reply 0x22 n data), 0x23 INT line (reply 0x23 1 level). 0x83
     * holds 0x3d / 0x3e (reader A / B) 02 register value. 0x87 00 asks for the version. The other
     * requests that SysCmd.SysSetParaFunction documents (35 00, 3D 00, A0 00, A1 00, B4 00 31
     * 01..08) are taken and answer 0 with no reply kept: the factory tests behind them are not
     * rebuilt here.
     */
    @Implementation
    protected static synchronized int SysSetPara(byte[] paraTlv, int paralen) {
        if (paraTlv == null || paralen < 2 || paralen > paraTlv.length) {
            return fail(-657);
        }
        int tag = paraTlv[0] & 0xff;
        boolean documented = paralen == 2 && paraTlv[1] == 0
                && (tag == 0x35 || tag == 0x3d || tag == 0xa0 || tag == 0xa1)
                || paralen == 4 && tag == 0xb4 && paraTlv[1] == 0 && paraTlv[2] == 0x31
                && paraTlv[3] >= 1 && paraTlv[3] <= 8;
        if (!documented && (paraTlv[1] & 0xff) != paralen - 2) {
            return fail(-657);
        }
        if (linkDown()) {
            return -1;
        }
        if (documented) {
            paraReply = null;
            return 0;
        }
        if (tag == 0x87 && paralen == 2) {
            byte[] v = version();
            paraReply = new byte[v.length + 2];
            paraReply[0] = (byte) 0x87;
            paraReply[1] = (byte) v.length;
            System.arraycopy(v, 0, paraReply, 2, v.length);
            return 0;
        }
        if (tag != 0x88 && tag != 0x83) {
            return fail(-647);
        }
        int reg = 0;
        byte[] reply = null;
        for (int i = 2; i < paralen; ) {
            if (i + 2 > paralen || i + 2 + (paraTlv[i + 1] & 0xff) > paralen) {
                return fail(-657);
            }
            int sub = paraTlv[i] & 0xff;
            int len = paraTlv[i + 1] & 0xff;
            int at = i + 2;
            if (tag == 0x83 && (sub == 0x3d || sub == 0x3e) && len == 2) {
                (sub == 0x3d ? rfA : rfB)[paraTlv[at] & 0xff] = paraTlv[at + 1];
            } else if (tag == 0x88 && sub == 0x21) {
                reg = len > 0 ? paraTlv[at] & 0xff : 0;
            } else if (tag == 0x88 && sub == 0x22) {
                reply = new byte[len + 2];
                reply[0] = 0x22;
                reply[1] = (byte) len;
                for (int k = 0; k < len; k++) {
                    reply[k + 2] = touchRegs[(reg + k) & 0xff];
                }
            } else if (tag == 0x88 && sub == 0x23) {
                reply = new byte[] {0x23, 1, (byte) touchInt};
            } else {
                return fail(-647);
            }
            i = at + len;
        }
        if (tag == 0x88 && reply == null) {
            return fail(-647);
        }
        paraReply = reply;
        return 0;
    }

    /** The reply of the last SysSetPara, once. */
    @Implementation
    protected static synchronized int SysGetParaResultFunc(byte[] rest, int maxLen) {
        if (paraReply == null) {
            return fail(-1);
        }
        System.arraycopy(paraReply, 0, rest, 0, Math.min(paraReply.length, Math.min(maxLen, rest.length)));
        paraReply = null;
        return 0;
    }

    @Implementation
    protected static synchronized int SysUnLock() {
        if (linkDown()) {
            return -1;
        }
        Arrays.fill(activated, false);
        securityKey = null;
        return 0;
    }

    /** Locks the terminal on all four covers; -801 without a key, -802 with a cover open. */
    @Implementation
    protected static synchronized int SysActSecurityFun(byte[] pBuf) {
        return activate(0, 4, pBuf);
    }

    /** Locks on the cover of channel /dev/ttyMUX0-3. */
    @Implementation
    protected static synchronized int SysActSecurityFunEXT(String postty, byte[] pBuf) {
        int pos = postty == null ? -1 : Arrays.asList("/dev/ttyMUX0", "/dev/ttyMUX1",
                "/dev/ttyMUX2", "/dev/ttyMUX3").indexOf(postty);
        if (pos < 0) {
            lastErrNo = -801;
            return -801;
        }
        return activate(pos, pos + 1, pBuf);
    }

    private static int activate(int from, int to, byte[] key) {
        if (key == null || key.length == 0) {
            lastErrNo = -801;
            return -801;
        }
        if (linkDown()) {
            return -1;
        }
        for (int i = from; i < to; i++) {
            if (coverOpen[i]) {
                lastErrNo = -802;
                return -802;
            }
        }
        for (int i = from; i < to; i++) {
            activated[i] = true;
        }
        securityKey = key.clone();
        return 0;
    }

    /** -806 when every cover is closed, else -805. */
    @Implementation
    protected static synchronized int SysSensorCheckFun(byte[] pBuf) {
        if (linkDown()) {
            return -1;
        }
        boolean ok = pBuf != null && pBuf.length > 0;
        for (boolean open : coverOpen) {
            ok &= !open;
        }
        lastErrNo = ok ? -806 : -805;
        return lastErrNo;
    }

    /** -804 when locked under this key with its covers closed, else -803. */
    @Implementation
    protected static synchronized int SysSensorCheckFunEXT(byte[] pBuf) {
        if (linkDown()) {
            return -1;
        }
        boolean ok = securityKey != null && Arrays.equals(securityKey, pBuf);
        for (int i = 0; i < 4; i++) {
            ok &= !(activated[i] && coverOpen[i]);
        }
        lastErrNo = ok ? -804 : -803;
        return lastErrNo;
    }

    @Implementation
    protected static int toGetLastErrNo() {
        return lastErrNo;
    }

    /** The text of an error number as UTF-8 in desc; 0 for a number without one. */
    @Implementation
    protected static int toGetLastErrString(int errno, byte[] desc) {
        String text;
        switch (errno) {
            case 0: case 7: text = "OK"; break;
            case -602: text = "秘钥版本错误"; break;
            case -610: text = "算法标识错误"; break;
            case -614: text = "输出长度超限"; break;
            case -622: text = "IC卡不存在"; break;
            case -623: text = "IC卡未激活"; break;
            case -624: text = "IC卡有错误"; break;
            case -626: text = "IC卡通讯错误"; break;
            case -627: text = "非法指令"; break;
            case -628: text = "卡号长度错误"; break;
            case -629: text = "卡操作错误"; break;
            case -640: text = "电源异常"; break;
            case -647: text = "不支持的TLV函数"; break;
            case -657: text = "TLV编码错误"; break;
            case -801: text = "参数错误"; break;
            case -802: text = "Shell上没有关盖或者传感器没有被激活"; break;
            case -803: case -805: text = "SysSensorCheckFun函数执行失败"; break;
            case -804: case -806: text = "SysSensorCheckFun函数执行成功"; break;
            case -807: text = "密钥异常"; break;
            case -808: text = "密钥读取失败"; break;
            default: text = errno < 0 ? "失败" : null;
        }
        if (text == null) {
            return 0;
        }
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(b.length, desc.length);
        System.arraycopy(b, 0, desc, 0, n);
        return n;
    }

    @Implementation
    protected static int toSetCmdSendMaxWt(int maxWt) {
        cmdSendWt = maxWt;
        return 0;
    }

    @Implementation
    protected static int toSetRspRecvMaxWt(int maxWt) {
        rspRecvWt = maxWt;
        return 0;
    }

    /** The SP drops the command under way: a reply not yet fetched and tty bytes not yet read. */
    @Implementation
    protected static synchronized void toInterruptCmd() {
        paraReply = null;
        tty.reset();
    }

    private static byte[] version() {
        return ("Uart\r\nSP Version:" + FIRMWARE + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The version text in the buffer; its length. */
    @Implementation
    protected static synchronized int GetSpVersion(byte[] version) {
        if (linkDown()) {
            return -1;
        }
        byte[] v = version();
        int n = Math.min(v.length, version.length);
        System.arraycopy(v, 0, version, 0, n);
        return n;
    }

    /** Time set plus the real time passed since. */
    @Implementation
    protected static synchronized int SpTimer_GetSpTime(byte[] time) {
        if (time == null || time.length < 7) {
            return fail(-1);
        }
        if (linkDown()) {
            return -1;
        }
        LocalDateTime now = clockSet.plusNanos(System.nanoTime() - clockSetAt);
        System.arraycopy(BCDHelper.StrToBCD(now.format(BCD_TIME)), 0, time, 0, 7);
        return 0;
    }

    @Implementation
    protected static synchronized int SpTimer_SetSpTime(byte[] time) {
        LocalDateTime t;
        try {
            t = LocalDateTime.parse(BCDHelper.bcdToString(time, 0, 7), BCD_TIME);
        } catch (RuntimeException e) {
            return fail(-1);
        }
        if (linkDown()) {
            return -1;
        }
        clockSet = t;
        clockSetAt = System.nanoTime();
        return 0;
    }

    /** The flash times are fixed at 1000 ms on the SP; they need only be >= 0. */
    @Implementation
    protected static synchronized int LedFlash(int led, int onMs, int offMs) {
        if (onMs < 0 || offMs < 0) {
            return fail(-1);
        }
        return ledCall(led, LED_FLASH);
    }

    @Implementation
    protected static synchronized int LedOnFun(int led) {
        return ledCall(led, LED_ON);
    }

    @Implementation
    protected static synchronized int LenOffFun(int led) {
        return ledCall(led, LED_OFF);
    }

    @Implementation
    protected static synchronized int BeepOnFun(int freq, int timeMs) {
        if (freq <= 0 || timeMs < 0) {
            return fail(-1);
        }
        if (linkDown()) {
            return -1;
        }
        beepFreq = freq;
        beepUntil = System.nanoTime() + timeMs * 1000000L;
        return 0;
    }

    @Implementation
    protected static synchronized int BeepOffFun() {
        if (linkDown()) {
            return -1;
        }
        beepUntil = 0;
        return 0;
    }

    @Implementation
    protected static int SysSetDebugOutType(int type) {
        if (type < 0) {
            return fail(-1);
        }
        debugOutType = type;
        return 0;
    }

    @Implementation
    protected static synchronized int SysTtyWrite(byte[] pSndBuf, int offset, int bufLen) {
        if (pSndBuf == null || offset < 0 || bufLen < 0 || offset + bufLen > pSndBuf.length) {
            return fail(-1);
        }
        if (linkDown()) {
            return -1;
        }
        tty.write(pSndBuf, offset, bufLen);
        return bufLen;
    }

    /** The bytes the tty has carried back, up to bufLen; none sent gives 0. */
    @Implementation
    protected static synchronized int SysTtyRead(byte[] pSndBuf, int bufLen, int timeoutMs) {
        if (pSndBuf == null || bufLen < 0) {
            return fail(-1);
        }
        if (linkDown()) {
            return -1;
        }
        return SerialShadow.take(tty, pSndBuf, Math.min(bufLen, pSndBuf.length));
    }

    @Implementation
    protected static synchronized int SysTtyTrims(byte[] pSndBuf, int len, byte[] pRcvBuf,
            int maxSize, int timeout_ms) {
        int ret = SysTtyWrite(pSndBuf, 0, len);
        if (ret < 0) {
            return ret;
        }
        return SysTtyRead(pRcvBuf, maxSize, timeout_ms);
    }

    /** A new test is a new app process: its debug switch is off again. */
    @Resetter
    public static void reset() {
        DebugFlag.isDebug = false;
        lastErrNo = 0;
        spRate = POWER_UP_RATE;
        cmdSendWt = 5000;
        rspRecvWt = 5000;
        debugOutType = 0;
        clockSet = LocalDateTime.now();
        clockSetAt = System.nanoTime();
        leds = new int[4];
        beepFreq = 0;
        beepUntil = 0;
        paraReply = null;
        touchRegs = new byte[256];
        touchInt = 0;
        rfA = new byte[256];
        rfB = new byte[256];
        coverOpen = new boolean[4];
        activated = new boolean[4];
        securityKey = null;
        selfCheck = 0;
        tty.reset();
    }
}
