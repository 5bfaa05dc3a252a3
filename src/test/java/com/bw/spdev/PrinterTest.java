/*
 * Exercises Printer against PrinterShadow, which records what reaches paper as lines of text and
 * bracketed entries for bitmaps, feeds and checks. Items are queued with the Add calls and printed
 * with Print, or printed at once with PrintString and PrintBmp. Results arrive through
 * onPrinterPrint on a worker thread, so the callback stores each code in a queue and next() waits
 * up to 10 seconds for the next one. Init runs before every test and is called again to clear a
 * refused job. Error codes are seen both as return values and as callback codes, sometimes in both
 * places.
 */
package com.bw.spdev;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.DeviceRunner;
import stubs.PrinterShadow;

@RunWith(DeviceRunner.class)
public class PrinterTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Printer p = Printer.getInstance();
    // printing reports from a worker thread
    private final LinkedBlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
    private final SpDevOpRspCallBack cb = new PosDevCallBackController() {
        @Override
        public int onPrinterPrint(int status) {
            codes.add(status);
            return 0;
        }
    };

    private int next() throws InterruptedException {
        // A missing callback within 10 seconds fails the test instead of blocking it.
        Integer code = codes.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", code);
        return code;
    }

    /** A whole 1-bit BMP of w (up to 32) x h dots. */
    private static byte[] bmp(int w, int h) {
        // 62-byte header: 14 file bytes, 40 info bytes and a two-entry palette, then one 4-byte
        // row per line, which holds up to 32 one-bit dots; bmp(16, 8) is 94 bytes.
        ByteBuffer b = ByteBuffer.allocate(62 + 4 * h).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(62)
                .putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 1);
        return b.array();
    }

    private String file(String name, byte[] data) throws IOException {
        File f = new File(ctx.getCacheDir(), name);
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    /** A copy of a font this machine has, under /system/fonts. */
    private static void font() throws IOException {
        // Copies the font from the host's own DejaVu path, which this helper needs to exist.
        File f = new File("/system/fonts/DejaVuSans.ttf");
        f.getParentFile().mkdirs();
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(),
                f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Before
    public void start() {
        init();
    }

    private void init() {
        p.Init(cb, ctx);
    }

    @Test
    public void composedReceiptComesOutInOrder() throws Exception {
        font();
        assertEquals(0, p.SetFont("DejaVuSans.ttf", 24));
        p.SetLineSpace(4);
        p.SetCharSpace(0);
        p.SetAlignFlag(Printer.ALIGN_FLAG_CENTER);
        p.AddString("SHOP");
        p.SetAlignFlag(Printer.ALIGN_FLAG_LEFT);
        p.AddString("Tea  2.50\nSum  2.50");
        assertEquals(0, p.AddBmpData(file("logo.bmp", bmp(16, 8))));
        byte[] stamp = bmp(32, 4);
        // The stamp's y comes from the cursor after the logo, which the expected output puts at
        // 96.
        assertEquals(0, p.AddBmpData(stamp, stamp.length, 8, p.GetCursorY()));
        p.SetFontSize(16);
        p.AddString("thanks", 16, p.GetCursorY());
        p.SetCursor(0, 300);
        p.AddString("end");
        p.Print();
        assertEquals(0, next());
        // Center alignment pads "SHOP" with 14 spaces; "thanks" at x 16 shows as two leading
        // spaces, and the byte-array bitmap is named BwPrintBmp.bmp.
        assertEquals(asList("              SHOP", "Tea  2.50", "Sum  2.50",
                "[bmp logo.bmp 16x8 at 0,84]", "[bmp BwPrintBmp.bmp 32x4 at 8,96]", "  thanks",
                "end"), PrinterShadow.paper());
    }

    @Test
    public void badItemDropsTheJobUntilInit() throws Exception {
        p.AddString("a");
        // A null text makes this add fail and also reports -60013 through the callback; later adds
        // are refused until Init.
        assertEquals(-1, p.AddString(null));
        assertEquals(-60013, next());
        assertEquals(-1, p.AddString("b"));
        p.Print();
        // A Print of the refused job sends no callback at all.
        assertTrue(codes.isEmpty());
        init();
        assertEquals(-60014, p.AddBmpData("/no/such.bmp", 0, 0));
        assertEquals(-60014, next());
        init();
        assertEquals(-1, p.AddBmpData(file("bad.bmp", new byte[] {'B', 'M', 1})));
        // A 3-byte file that only starts like a BMP gives -1 here and -40005 through the callback.
        assertEquals(-40005, next());
        init();
        p.AddString("ok");
        p.Print();
        assertEquals(0, next());
        // "a" from the refused job never prints; only items added after the last Init reach paper.
        assertEquals(asList("ok"), PrinterShadow.paper());
    }

    @Test
    public void printRefusesWithoutPaperAndPastTheBuffer() throws Exception {
        PrinterShadow.setPaperOut(true);
        // 0 reports paper out; printerFacts sees 1 with paper in.
        assertEquals(0, p.GetPrinterPaperStatus());
        p.AddString("x");
        p.Print();
        assertEquals(-40002, next());
        p.PrintString("x");
        assertEquals(-40002, next());
        PrinterShadow.setPaperOut(false);
        // the limit is checked before a text goes in, so one text can still pass it
        p.SetCursor(0, 24990);
        // The cursor is still below the limit at the time of the check, so the two-line text goes
        // in and pushes the job past it.
        assertEquals(0, p.AddString("one\ntwo"));
        p.Print();
        assertEquals(-60016, next());
        assertEquals(-1, p.AddString("three"));
        // Once over, further adds are refused, and nothing reaches paper.
        assertEquals(-60016, next());
        assertEquals(asList(), PrinterShadow.paper());
    }

    @Test
    public void printStringPrintsWholeLines() throws Exception {
        p.PrintString("Hello");
        assertEquals(0, next());
        // An empty string still prints one empty line.
        p.PrintString("");
        assertEquals(0, next());
        p.PrintString(null);
        assertEquals(-60013, next());
        // A trailing newline adds no extra empty line.
        p.PrintString("a\nb\n");
        assertEquals(0, next());
        assertEquals(asList("Hello", "", "a", "b"), PrinterShadow.paper());
    }

    @Test
    public void printBmpAtOnce() throws Exception {
        p.PrintBmp(file("logo.bmp", bmp(16, 8)), 8, 0);
        assertEquals(0, next());
        byte[] b = bmp(24, 2);
        p.PrintBmp(b, b.length, 0, 0);
        assertEquals(0, next());
        p.PrintBmp("/no/such.bmp", 0, 0);
        assertEquals(-40004, next());
        p.PrintBmp(null, 10, 0, 0);
        // A null array and a zero length are both reported as -40006.
        assertEquals(-40006, next());
        p.PrintBmp(b, 0, 0, 0);
        assertEquals(-40006, next());
        assertEquals(asList("[bmp logo.bmp 16x8 at 8,0]", "[bmp BwPrintBmp.bmp 24x2 at 0,0]"),
                PrinterShadow.paper());
    }

    @Test
    public void printerFacts() throws Exception {
        SpDev.getInstance().SpDevRelease();
        byte[] name = new byte[64];
        int n = p.GetPrinterName(name);
        // The byte form returns the name's length, and its bytes decode to the string form's
        // result.
        assertEquals(new String(name, 0, n, "utf8"), p.GetPrinterName());
        assertEquals(384, p.GetPrinterPix_X());
        // The link was released above, so the query opened it and closed it again.
        assertFalse(SpDev.isOpened); // opened for the query only
        assertEquals(1, p.GetPrinterPaperStatus());
        assertEquals(0, p.SetPrinterFeed(0, 40));
        assertEquals(0, p.PrinterCheck(1, 1));
        assertEquals(asList("[feed 40]", "[check 1 line 1]"), PrinterShadow.paper());
        p.SetFontSize(24);
        p.SetLineSpace(6);
        p.SetCursor(10, 100);
        p.AddString("ab\ncd");
        assertEquals(0, p.GetCursorX());
        // Two lines of 24-dot font with 6-dot spacing move y from 100 to 160, and x returns to 0.
        assertEquals(160, p.GetCursorY());
        // The last-cursor getters give where the last add started, 10,100.
        assertEquals(10, p.GetLastCursor_X());
        assertEquals(100, p.GetLastCursor_Y());
        assertEquals(-60014, p.SetFontPath("none.ttf"));
        font();
        assertEquals(0, p.SetFontPath("DejaVuSans.ttf"));
    }

    @Test
    public void storedSettingsReachTheNextPrint() throws Exception {
        assertEquals(0, Printer.SetHeatPoint(40));
        // A step of 0 and a negative parameter are refused, and the stored values keep the
        // accepted settings.
        assertEquals(-1, Printer.SetStep(0));
        assertEquals(0, Printer.SetStep(900));
        assertEquals(-1, Printer.SetPrinterPara((short) -1));
        assertEquals(0, Printer.SetPrinterPara((short) 1000));
        assertEquals(40, Printer.GetHeatPoint());
        assertEquals(900, Printer.GetStep());
        assertEquals(1000, Printer.GetPrinterPara());
        Printer.SetPrintStopFlag(true);
        assertTrue(Printer.GetPrintStopFlag());
        Printer.SetPrintingStat(true);
        p.Print();
        assertEquals(-60015, next());
        // Init with the printing flag set is refused too, and reports -60015 through the callback.
        init(); // refused
        assertEquals(-60015, next());
        // the first Init of a process that finds the flag left set
        new Printer().Init(cb, ctx);
        assertEquals(-60015, next());
        new Printer().Init(cb);
        assertEquals(-60015, next());
        Printer.SetPrintingStat(false);
        p.PrintString("x\n");
        assertEquals(0, next());
        // The shadow received heat point, parameter and step in that order.
        assertArrayEquals(new int[] {40, 1000, 900}, PrinterShadow.pushedParams());
    }

    @Test
    public void baudSwitchIsUndoneByRelease() throws Exception {
        SpDev sp = SpDev.getInstance();
        sp.SpDevRelease();
        // With this property set, Init at a rate switches the link to it.
        SystemProperties.set("persist.print.com.baund.switch", "true");
        p.Init(cb, ctx, 230400);
        assertTrue(SpDev.isOpened);
        sp.SpDevRefresh(230400); // the host end at the rate asked for: the SP must run at it too
        p.PrintString("fast\n");
        assertEquals(0, next());
        // Release closes the link that Init opened and puts the default rate back at 115200.
        assertEquals(0, p.PrinterRelease());
        assertFalse(SpDev.isOpened);
        assertEquals(115200, sp.GetSpDevDefaultBaund());
        sp.SpDevCreate();
        assertNotNull(SysCmd.getInstance().SysGetSpVersion()); // the SP is back at 115200
        p.Init(cb, ctx, 230400);
        p.PrinterRelease();
        // Here the link was opened by SpDevCreate before Init, and it stays open after
        // PrinterRelease.
        assertTrue(SpDev.isOpened);
        sp.SpDevRelease();
        p.PrintString("lost\n");
        // With the link gone the print fails with -40005, and only one code is sent.
        assertEquals(-40005, next());
        assertTrue(codes.isEmpty());
        assertEquals(asList("fast"), PrinterShadow.paper());
    }

    @Test
    public void glyphsOnlyAfterFtInit() throws Exception {
        byte[] w = new byte[72];
        byte[] dot = new byte[72];
        assertEquals(0, p.FtRelease()); // Init started it
        assertEquals(-1, p.FtGetFontBitmap("W", w));
        assertEquals(0, p.FtInit());
        font();
        assertEquals(0, p.SetFontPath("DejaVuSans.ttf"));
        // FtGetFontBitmap returns more for the wide "W" than for ".", and the W bitmap also has
        // more dots set.
        assertTrue(p.FtGetFontBitmap("W", w) > p.FtGetFontBitmap(".", dot));
        // The 1 makes BigInteger read the bytes as positive, so bitCount counts set dots.
        int wBits = new BigInteger(1, w).bitCount();
        int dotBits = new BigInteger(1, dot).bitCount();
        assertTrue(wBits > dotBits && dotBits > 0);
        assertEquals(0, p.FtRelease());
        assertEquals(-1, p.FtGetFontBitmap("W", w));
    }
}
