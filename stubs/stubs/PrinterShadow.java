// Stand-in for the native part of Printer (skeleton; filled in by its own issue).
package stubs;

import com.bw.spdev.Printer;

import org.robolectric.annotation.Implements;

@Implements(Printer.class)
public class PrinterShadow {
}
