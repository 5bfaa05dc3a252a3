// Stand-in for the native magnetic stripe reader behind MagCard: the host's part swipes a card
// (three tracks, ASCII); once the reader is initialised, MagCard_CheckMagCard gives 0 while a
// swipe is held, and the tracks are written to the caller's buffer as length-prefixed track data
// (one length byte, then the track; length 0 for a track the card lacks). Init starts a new read,
// cancel drops the swipe. Errors as in IccReaderShadow. The PED stand-in reads swipedTracks().
package stubs;

import static stubs.IccReaderShadow.BAD;
import static stubs.IccReaderShadow.NOT_ACTIVE;
import static stubs.IccReaderShadow.NO_CARD;
import static stubs.SysCmdShadow.failWith;

import com.bw.spdev.MagCard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.charset.StandardCharsets;

@Implements(MagCard.class)
public class MagCardShadow {
    static String[] tracks;
    static boolean init;

    /** Host's part: a card is swiped; a track the card lacks is null. */
    public static void swipe(String track1, String track2, String track3) {
        tracks = new String[] {track1, track2, track3};
    }

    /** The tracks of the last swipe not yet cancelled, or null. */
    public static String[] swipedTracks() {
        return tracks;
    }

    @Resetter
    public static void reset() {
        tracks = null;
        init = false;
    }

    @Implementation
    protected static int MagCard_InitMagCardModule() {
        init = true;
        tracks = null;
        return 0;
    }

    @Implementation
    protected static int MagCard_CheckMagCard() {
        if (!init) {
            return failWith(NOT_ACTIVE);
        }
        return tracks != null ? 0 : failWith(NO_CARD);
    }

    /** Writes track at out[at] as a length byte and the track; returns the next position. */
    static int put(String track, byte[] out, int at) {
        byte[] b = track == null ? new byte[0] : track.getBytes(StandardCharsets.US_ASCII);
        out[at] = (byte) b.length;
        System.arraycopy(b, 0, out, at + 1, b.length);
        return at + 1 + b.length;
    }

    /** Track bTerm (1-3). */
    @Implementation
    protected static int MagCard_GetSingleStripInfo(int bTerm, byte[] out) {
        int err = MagCard_CheckMagCard();
        if (err == 0 && (bTerm < 1 || bTerm > 3)) {
            err = failWith(BAD);
        }
        if (err != 0) {
            return err;
        }
        put(tracks[bTerm - 1], out, 0);
        return 0;
    }

    /** Tracks 1, 2 and 3, one after the other. */
    @Implementation
    protected static int MagCard_GetAllStripInfo(byte[] out) {
        int err = MagCard_CheckMagCard();
        if (err != 0) {
            return err;
        }
        int at = 0;
        for (String t : tracks) {
            at = put(t, out, at);
        }
        return 0;
    }

    @Implementation
    protected static int MagCard_Cancel() {
        tracks = null;
        return 0;
    }
}
