// Stand-in for the window manager's focus: a shown dialog gets window focus once it is laid out,
// as on a device (Robolectric gives focus to activities only).
package stubs;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

@Implements(Dialog.class)
public class FocusDialogShadow extends ShadowDialog {
    @RealObject private Dialog dialog;

    @Implementation
    @Override
    protected void show() {
        super.show();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                View decor = dialog.getWindow().getDecorView();
                if (dialog.isShowing() && decor.getViewRootImpl() != null) {
                    ShadowViewRootImpl root = Shadow.extract(decor.getViewRootImpl());
                    // The activity keeps its focus here. On a device, the activity gets
                    // onWindowFocusChanged(false) when the dialog takes focus.
                    root.callWindowFocusChanged(true);
                }
            }
        });
    }
}
