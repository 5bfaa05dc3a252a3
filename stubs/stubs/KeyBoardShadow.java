// Stand-in for the native part of KeyBoard (skeleton; filled in by its own issue).
package stubs;

import com.bw.spdev.KeyBoard;

import org.robolectric.annotation.Implements;

@Implements(KeyBoard.class)
public class KeyBoardShadow {
}
