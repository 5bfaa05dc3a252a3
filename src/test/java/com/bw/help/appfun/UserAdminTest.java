/*
 * Walks UserAdmin through its life on a store in a temporary folder: a call before UserInfoIni
 * fails, accounts are then added, logged in, given new passwords and deleted, and a second
 * instance on the same folder sees what the first left.
 */
package com.bw.help.appfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import stubs.DeviceRunner;

@RunWith(DeviceRunner.class)
public class UserAdminTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * getUserList returns the count of bytes it wrote; the names come back each ended by a
     * newline, as the reload shows.
     */
    private static String list(UserAdmin ua) {
        byte[] buf = new byte[64];
        return new String(buf, 0, ua.getUserList(buf));
    }

    @Test
    public void usersAreAddedCheckedChangedDeletedAndKeptInTheFile() throws Exception {
        String dir = tmp.getRoot().getPath();
        UserAdmin ua = new UserAdmin();
        ua.setStoragePath(dir);
        // The store is not opened until UserInfoIni, so adding before it must fail.
        assertTrue(ua.addUser("op1", "1234") < 0);
        assertEquals(0, ua.UserInfoIni());
        // a new store has no account
        assertEquals("", list(ua));
        assertEquals(0, ua.addUser("op1", "1234"));
        // A second account with a name already taken is refused, whatever its password.
        assertTrue(ua.addUser("op1", "9999") < 0);
        assertEquals(0, ua.addUser("op2", "abcd"));
        assertEquals(0, ua.userLogin("op1", "1234"));
        assertTrue(ua.userLogin("op1", "abcd") < 0);
        assertTrue(ua.userLogin("op3", "abcd") < 0);

        // A wrong old password is refused and leaves the old one working.
        assertTrue(ua.adminPwdModify("op1", "0000", "5678") < 0);
        assertEquals(0, ua.userLogin("op1", "1234"));
        assertEquals(0, ua.adminPwdModify("op1", "1234", "5678"));
        assertTrue(ua.userLogin("op1", "1234") < 0);

        assertEquals(0, ua.delUser("op2"));
        assertTrue(ua.delUser("op2") < 0);

        // a new instance opens the same file
        ua = new UserAdmin();
        ua.setStoragePath(dir);
        assertEquals(0, ua.UserInfoIni());
        assertEquals("op1\n", list(ua));
        assertEquals(0, ua.userLogin("op1", "5678"));
    }
}
