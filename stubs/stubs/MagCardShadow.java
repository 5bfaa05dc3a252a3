// Stand-in for the native part of MagCard (skeleton; filled in by its own issue).
package stubs;

import com.bw.spdev.MagCard;

import org.robolectric.annotation.Implements;

@Implements(MagCard.class)
public class MagCardShadow {
    static String[] tracks;

    /** Host's part: a card is swiped; a track the card lacks is null. */
    public static void swipe(String track1, String track2, String track3) {
        tracks = new String[] {track1, track2, track3};
    }

    /** The tracks of the last swipe not yet taken, or null. */
    public static String[] swipedTracks() {
        return tracks;
    }
}
