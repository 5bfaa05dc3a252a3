// Example: what an app on the terminal does with the library, run on this machine with the
// stand-ins of stubs/ in place of the SP. An Activity is the app's screen; a receipt is printed,
// a card is swiped and its track 2 shown, a TPK is loaded and the cardholder enters a PIN on the
// touch pad. Run it with: mvn -B -q test -Dtest=TerminalExample
package example;

import android.app.Activity;

import com.bw.help.appfun.BCDHelper;
import com.bw.spdev.MagCard;
import com.bw.spdev.Ped;
import com.bw.spdev.PosDevCallBackController;
import com.bw.spdev.Printer;
import com.bw.spdev.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.DeviceRunner;
import stubs.MagCardShadow;
import stubs.PedShadow;
import stubs.PrinterShadow;

@RunWith(DeviceRunner.class)
public class TerminalExample {

    @Test
    public void run() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        // a receipt; the printer reports from its worker thread
        final LinkedBlockingQueue<Integer> printed = new LinkedBlockingQueue<Integer>();
        Printer printer = Printer.getInstance();
        printer.Init(new PosDevCallBackController() {
            @Override
            public int onPrinterPrint(int status) {
                printed.add(status);
                return 0;
            }
        }, screen);
        printer.SetAlignFlag(Printer.ALIGN_FLAG_CENTER);
        printer.AddString("CORNER SHOP");
        printer.SetAlignFlag(Printer.ALIGN_FLAG_LEFT);
        printer.AddString("Tea        2.50\nBiscuits   1.20\nTotal      3.70");
        printer.Print();
        // Waits up to 10 s for the report and prints null if none came.
        System.out.println("print: " + printed.poll(10, TimeUnit.SECONDS));
        for (String line : PrinterShadow.paper()) {
            System.out.println("  | " + line);
        }

        // a card swiped through the reader
        MagCard mag = MagCard.getInstance();
        mag.InitDev();
        // Only track 2 is given; tracks 1 and 3 are left empty.
        MagCardShadow.swipe(null, "6222021234567890123=25121010000000000", null);
        byte[] tracks = new byte[256];
        if (mag.CheckDev() == 0 && mag.GetSingleStripInfo(2, tracks) == 0) {
            // Byte 0 holds the track length and the text starts at byte 1.
            System.out.println("track 2: " + new String(tracks, 1, tracks[0], StandardCharsets.US_ASCII));
        }

        // a TPK in clear at index 1, then the online PIN on the touch pad
        Ped ped = Ped.getInstance();
        // The 32 hex characters make the 16-byte key that WriteKey is told the length of.
        byte[] tpk = BCDHelper.StrToBCD("0123456789ABCDEFFEDCBA9876543210");
        System.out.println("write TPK: " + ped.WriteKey(0, 0, Ped.PED_TPK, 1, 0, 16, tpk, 0, 0, null));
        // Started before GetPinBlock, which blocks until entry ends; the thread waits until each
        // label appears on the pad.
        cardholder("1", "2", "3", "4", "确定");
        // One length byte followed by the 8-byte PIN block.
        byte[] block = new byte[9];
        int ret = ped.GetPinBlock(screen, 1, "4,5,6", "6222021234567890123", null, 0, 30000, null, block);
        System.out.println("GetPinBlock: " + ret + ", PIN block " + BCDHelper.bcdToString(block, 1, block[0]));
    }

    /** The cardholder touches the keys showing these labels on the pad, as it sees them. */
    static void cardholder(final String... labels) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                for (String label : labels) {
                    int[] at;
                    // Polls every 20 ms with no time limit, so a label that never shows keeps this
                    // loop running.
                    while ((at = PedShadow.keyOnScreen(label)) == null) {
                        Util.sleep_ms(20);
                    }
                    System.out.println("cardholder touches " + label + " at " + at[0] + "," + at[1]);
                    PedShadow.touch(at[0], at[1]);
                }
            }
        });
        // Daemon, so a waiting cardholder does not keep the JVM alive after the run ends.
        t.setDaemon(true);
        t.start();
    }
}
