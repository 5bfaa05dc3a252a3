// Stand-in for the native part of Printer: the SP's thermal printer (384 dots a line) with its
// print buffer, paper and FreeType glyphs. Items added to the buffer take the cursor, font size,
// line space, char space and alignment of the moment; printing moves the buffer onto the paper,
// one line of text per printed line and "[bmp NAME WxH at X,Y]" per bitmap (size read from the
// BMP header), text indented by its x in character cells. Glyphs are drawn with java.awt from the
// font file set under /system/fonts, else the machine's monospaced font. A print goes to the SP
// and so fails, paper untouched, unless the SpDev link works (SpDevShadow.linkError).
// Host's part: paper() is what came out so far, setPaperOut(true) takes the paper out,
// pushedParams() is the heat point, printer para and step last pushed to the printer.
package stubs;

import static stubs.SysCmdShadow.fail;

import com.bw.spdev.Printer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Implements(Printer.class)
public class PrinterShadow {
    static final int TYPE_THERMAL = 1;
    static final String NAME = "Thermal printer 58 mm";
    static final int DOTS = 384;          // dots per line
    static final int BUFFER_ROWS = 25000; // dot rows the print buffer holds
    static final String FONTS = "/system/fonts/";
    static final int ERR_NO_PAPER = -601;
    static final int ERR_FAILED = -1;

    /** One printed line waiting in the buffer: its row and what it prints as. */
    static class Item {
        int y;
        String line;

        Item(int y, String line) {
            this.y = y;
            this.line = line;
        }
    }

    static List<Item> buffer;
    static List<String> paper;
    static boolean paperOut;
    static int fontSize, lineSpace, charSpace, align, property;
    static int cursorX, cursorY, lastX, lastY;
    static int heatPoint, step, para;
    static int rowsPrinted;
    static String fontName;
    static boolean ftReady;

    static {
        reset();
    }

    /** Back to a fresh printer with paper; DeviceRunner calls it before each test. */
    @Resetter
    public static synchronized void reset() {
        buffer = new ArrayList<>();
        paper = new ArrayList<>();
        paperOut = false;
        fontSize = 24;
        lineSpace = 4;
        charSpace = 0;
        align = 0;
        property = 0;
        cursorX = cursorY = lastX = lastY = 0;
        heatPoint = step = para = 0;
        rowsPrinted = 0;
        fontName = null;
        ftReady = false;
    }

    /** Lines printed so far, in order. */
    public static synchronized List<String> paper() {
        return new ArrayList<>(paper);
    }

    /** The host takes the paper out (true) or loads it again (false). */
    public static synchronized void setPaperOut(boolean out) {
        paperOut = out;
    }

    /** Heat point, printer para and step as last pushed to the printer. */
    public static synchronized int[] pushedParams() {
        return new int[] {heatPoint, para, step};
    }

    // ---- printer facts

    @Implementation
    protected static int GetPrinterTypeFun() {
        return TYPE_THERMAL;
    }

    @Implementation
    protected static int GetPrinterNameFun(byte[] name) {
        byte[] b = NAME.getBytes(StandardCharsets.UTF_8);
        if (name == null || name.length < b.length) {
            return fail(ERR_FAILED);
        }
        System.arraycopy(b, 0, name, 0, b.length);
        return b.length;
    }

    @Implementation
    protected static int GetPrinterPix_XFun() {
        return DOTS;
    }

    @Implementation
    protected static int GetPrinterPix_YFun() {
        return BUFFER_ROWS;
    }

    /** The head starts at 25 C and warms one degree per 1000 dot rows burnt, up to 60 C. */
    @Implementation
    protected static synchronized int GetPrinterTempFun() {
        return Math.min(60, 25 + rowsPrinted / 1000);
    }

    @Implementation
    protected static synchronized int GetPrinterPaperStatusFun() {
        return paperOut ? 0 : 1;
    }

    /** Prints linecnt check lines of pattern type. */
    @Implementation
    protected static synchronized int PrinterCheckFun(int type, int linecnt) {
        if (linecnt < 0) {
            return fail(ERR_FAILED);
        }
        if (paperOut) {
            return fail(ERR_NO_PAPER);
        }
        for (int i = 0; i < linecnt; i++) {
            paper.add("[check " + type + " line " + (i + 1) + "]");
        }
        rowsPrinted += linecnt * (fontSize + lineSpace);
        return 0;
    }

    /** Feeds pointnum dot rows of blank paper (to the next black mark when asked). */
    @Implementation
    protected static synchronized int SetPrinterFeedFun(int chkblackmark, int pointnum) {
        if (pointnum < 0) {
            return fail(ERR_FAILED);
        }
        if (paperOut) {
            return fail(ERR_NO_PAPER);
        }
        paper.add("[feed " + pointnum + (chkblackmark != 0 ? " to mark]" : "]"));
        return 0;
    }

    @Implementation
    protected static synchronized int SetHeatPointFun(int heat) {
        heatPoint = heat;
        return 0;
    }

    @Implementation
    protected static synchronized int SetStepFun(int s) {
        step = s;
        return 0;
    }

    @Implementation
    protected static synchronized int SetPrinterParaFun(short p) {
        para = p;
        return 0;
    }

    // ---- print settings

    @Implementation
    protected static synchronized int SetFontPathFun(String name) {
        if (font(name) == null) {
            return fail(ERR_FAILED);
        }
        fontName = name;
        return 0;
    }

    @Implementation
    protected static synchronized int SetFontFun(int size) {
        if (size <= 0 || size > DOTS) {
            return fail(ERR_FAILED);
        }
        fontSize = size;
        return 0;
    }

    @Implementation
    protected static synchronized int SetFontFun(String name, int size) {
        if (font(name) == null || SetFontFun(size) != 0) {
            return fail(ERR_FAILED);
        }
        fontName = name;
        return 0;
    }

    @Implementation
    protected static synchronized int GetFontFun() {
        return fontSize;
    }

    @Implementation
    protected static synchronized int SetLineSpaceFun(int space) {
        lineSpace = space;
        return 0;
    }

    @Implementation
    protected static synchronized int GetLineSpaceFun() {
        return lineSpace;
    }

    @Implementation
    protected static synchronized int SetCharSpaceFun(int space) {
        charSpace = space;
        return 0;
    }

    @Implementation
    protected static synchronized int GetCharSpaceFun() {
        return charSpace;
    }

    @Implementation
    protected static synchronized int SetPropertyFun(int p) {
        property = p;
        return 0;
    }

    @Implementation
    protected static synchronized int SetAlignFlagFun(int flag) {
        if (flag < 0 || flag > 2) {
            return fail(ERR_FAILED);
        }
        align = flag;
        return 0;
    }

    // ---- buffer and cursor

    @Implementation
    protected static synchronized void ClearPrintDataFun() {
        buffer.clear();
        cursorX = cursorY = lastX = lastY = 0;
    }

    @Implementation
    protected static synchronized int SetCursorFun(int x, int y) {
        if (x < 0 || x >= DOTS || y < 0 || y > BUFFER_ROWS) {
            return fail(ERR_FAILED);
        }
        cursorX = x;
        cursorY = y;
        return 0;
    }

    @Implementation
    protected static synchronized int GetCursorXFun() {
        return cursorX;
    }

    @Implementation
    protected static synchronized int GetCursorYFun() {
        return cursorY;
    }

    @Implementation
    protected static synchronized int GetLastPosX() {
        return lastX;
    }

    @Implementation
    protected static synchronized int GetLastPosY() {
        return lastY;
    }

    /** Text at the cursor, placed by the alignment. */
    @Implementation
    protected static synchronized int AddStringFun(String data) {
        return addText(data, cursorX, cursorY, true);
    }

    /** Text at x, y, left to right from x. */
    @Implementation
    protected static synchronized int AddStringFun(String data, int x, int y) {
        return addText(data, x, y, false);
    }

    @Implementation
    protected static synchronized int AddBmp(String path) {
        return addBmp(path, -1, cursorY);
    }

    @Implementation
    protected static synchronized int AddBmp(String path, int x, int y) {
        return addBmp(path, x, y);
    }

    // ---- printing

    @Implementation
    protected static synchronized int PrintFun() {
        return print();
    }

    /** Prints the whole lines of data; text after the last line end is not printed. */
    @Implementation
    protected static synchronized int PrintStringFun(String data) {
        ClearPrintDataFun();
        if (data == null) {
            return fail(ERR_FAILED);
        }
        if (data.indexOf('\n') >= 0) {
            addText(data.substring(0, data.lastIndexOf('\n') + 1), 0, 0, true);
        }
        return print();
    }

    @Implementation
    protected static synchronized int PrintDataFun(String data) {
        return PrintStringFun(data);
    }

    @Implementation
    protected static synchronized int PrintBmpFun(String path, int x, int y) {
        ClearPrintDataFun();
        if (addBmp(path, x, y) != 0) {
            return ERR_FAILED;
        }
        return print();
    }

    // ---- glyphs

    @Implementation
    protected static synchronized int FtInitFun() {
        ftReady = true;
        return 0;
    }

    @Implementation
    protected static synchronized int FtReleaseFun() {
        if (!ftReady) {
            return fail(ERR_FAILED);
        }
        ftReady = false;
        return 0;
    }

    /**
     * Draws one character at the font size into bitmap: fontSize rows of (fontSize + 7) / 8
     * bytes, high bit leftmost. Returns the character's advance in dots.
     */
    @Implementation
    protected static synchronized int FtGetFontBitmapFun(String onechar, byte[] bitmap) {
        int n = fontSize;
        int rowBytes = (n + 7) / 8;
        if (!ftReady || onechar == null || onechar.codePointCount(0, onechar.length()) != 1
                || bitmap == null || bitmap.length < rowBytes * n) {
            return fail(ERR_FAILED);
        }
        Font f = fontName != null ? font(fontName) : new Font(Font.MONOSPACED, Font.PLAIN, 1);
        if (f == null) {
            return fail(ERR_FAILED);
        }
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, n, n);
        g.setColor(Color.BLACK);
        g.setFont(f.deriveFont((float) n));
        FontMetrics fm = g.getFontMetrics();
        // baseline so that ascent and descent share the box
        int base = n * fm.getAscent() / (fm.getAscent() + fm.getDescent());
        g.drawString(onechar, 0, base);
        g.dispose();
        Arrays.fill(bitmap, 0, rowBytes * n, (byte) 0);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                if ((img.getRGB(x, y) & 0xffffff) == 0) {
                    bitmap[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return fm.stringWidth(onechar);
    }

    // ---- helpers

    /** The font file of that name under /system/fonts, or null. */
    private static Font font(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        try {
            return Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + name));
        } catch (Exception e) {
            return null;
        }
    }

    /** Width in dots of one character: half the font size for ASCII, full size otherwise. */
    private static int cell(int c) {
        return Math.max(1, (c < 0x80 ? fontSize / 2 : fontSize) + charSpace);
    }

    /**
     * Lays out text from x (or by the alignment), wrapping at the line's end; each line moves
     * the cursor down by the font size and line space.
     */
    private static int addText(String data, int x, int y, boolean aligned) {
        if (data == null || x >= DOTS) {
            return fail(ERR_FAILED);
        }
        if (data.endsWith("\n")) {
            data = data.substring(0, data.length() - 1);
        }
        List<String> lines = new ArrayList<>();
        for (String part : data.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            int w = 0;
            for (int i = 0; i < part.length(); ) {
                int c = part.codePointAt(i);
                if (w + cell(c) > DOTS - x && line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                    w = 0;
                }
                line.appendCodePoint(c);
                w += cell(c);
                i += Character.charCount(c);
            }
            lines.add(line.toString());
        }
        boolean first = true;
        for (String line : lines) {
            int w = 0;
            for (int i = 0; i < line.length(); i += Character.charCount(line.codePointAt(i))) {
                w += cell(line.codePointAt(i));
            }
            int lx = x;
            if (aligned && align == Printer.ALIGN_FLAG_CENTER) {
                lx = Math.max(0, (DOTS - w) / 2);
            } else if (aligned && align == Printer.ALIGN_FLAG_RIGHT) {
                lx = Math.max(0, DOTS - w);
            }
            StringBuilder indent = new StringBuilder();
            for (int i = 0; i < lx / cell(' '); i++) {
                indent.append(' ');
            }
            buffer.add(new Item(y, indent + line));
            if (first) {
                lastX = lx;
                lastY = y;
                first = false;
            }
            y += fontSize + lineSpace;
        }
        cursorX = 0;
        cursorY = y;
        return 0;
    }

    /** Places a BMP file at x, y (x -1: by the alignment); the cursor goes below it. */
    private static int addBmp(String path, int x, int y) {
        int[] size = bmpSize(path);
        if (size == null) {
            return fail(ERR_FAILED);
        }
        int w = size[0], h = size[1];
        if (x < 0) {
            x = align == Printer.ALIGN_FLAG_CENTER ? (DOTS - w) / 2
                    : align == Printer.ALIGN_FLAG_RIGHT ? DOTS - w : cursorX;
        }
        if (w > DOTS - x || y < 0) {
            return fail(ERR_FAILED);
        }
        buffer.add(new Item(y, "[bmp " + new File(path).getName() + " " + w + "x" + h
                + " at " + x + "," + y + "]"));
        lastX = x;
        lastY = y;
        cursorX = 0;
        cursorY = y + h + lineSpace;
        return 0;
    }

    /** Width and height from the BMP headers, or null when the file is no whole BMP. */
    private static int[] bmpSize(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        byte[] head = new byte[30];
        try (InputStream in = new FileInputStream(file)) {
            if (in.read(head) != head.length) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int offset = b.getInt(10);
        int w = b.getInt(18);
        int h = Math.abs(b.getInt(22));
        int bpp = b.getShort(28);
        if (head[0] != 'B' || head[1] != 'M' || w <= 0 || h == 0 || bpp <= 0) {
            return null;
        }
        long rowBytes = ((long) w * bpp + 31) / 32 * 4;
        if (offset < 26 || file.length() < offset + rowBytes * h) {
            return null;
        }
        return new int[] {w, h};
    }

    /** Moves the buffer onto the paper, top to bottom, and clears it. */
    private static int print() {
        if (SysCmdShadow.linkDown()) {
            return -1;
        }
        if (paperOut) {
            return fail(ERR_NO_PAPER);
        }
        List<Item> items = new ArrayList<>(buffer);
        // stable: items on the same row keep the order they were added in
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                return Integer.compare(a.y, b.y);
            }
        });
        for (Item item : items) {
            paper.add(item.line);
        }
        rowsPrinted += cursorY;
        ClearPrintDataFun();
        return 0;
    }
}
