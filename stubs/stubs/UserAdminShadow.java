// Stand-in for the native part of UserAdmin (skeleton; filled in by its own issue).
package stubs;

import com.bw.help.appfun.UserAdmin;

import org.robolectric.annotation.Implements;

@Implements(UserAdmin.class)
public class UserAdminShadow {
}
