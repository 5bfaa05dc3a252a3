// Stand-in for the native part of UserAdmin: a user store kept in the file "users" in the
// directory SetStoragePath names (the directory must exist). SysIniFunc creates the file or opens
// the one there; there is no built-in account. Each line is "name<TAB>hex SHA-256 of
// name<NUL>password", so no password is kept in clear. Names must be non-empty without tab, CR or
// LF. getUserListFunc writes the names in the order added, each ended by '\n' (UTF-8), then a 0
// byte when there is room, and returns the bytes written before that 0. Other calls return 0, or
// NOT_OPEN (no SysIniFunc since the path was set, or the file failed), EXISTS (add of a taken
// name), NO_USER, BAD_PASSWORD (login / password change with a wrong password), BAD_ARG (bad
// name, null password, buffer too small). A failed call also sets SysCmd.GetLastErrNo to its code.
package stubs;

import static stubs.SysCmdShadow.failWith;

import com.bw.help.appfun.UserAdmin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(UserAdmin.class)
public class UserAdminShadow {
    public static final String FILE_NAME = "users";
    public static final int NOT_OPEN = -1;
    public static final int EXISTS = -2;
    public static final int NO_USER = -3;
    public static final int BAD_PASSWORD = -4;
    public static final int BAD_ARG = -5;

    static String path;
    static File store;

    @Implementation
    protected static void SetStoragePath(String TmpPath) {
        path = TmpPath;
        store = null;
    }

    @Implementation
    protected static int SysIniFunc() {
        store = null;
        if (path == null) {
            return failWith(NOT_OPEN);
        }
        File f = new File(path, FILE_NAME);
        try {
            f.createNewFile();
            store = f;
            read();
            return 0;
        } catch (IOException e) {
            store = null;
            return failWith(NOT_OPEN);
        }
    }

    @Implementation
    protected static int UserLoginFunc(String username, String password) {
        return change(username, password, null, false);
    }

    @Implementation
    protected static int adminPwdModifyFunc(String username, String oldpassword,
            String newpassword) {
        if (newpassword == null) {
            return failWith(BAD_ARG);
        }
        return change(username, oldpassword, newpassword, false);
    }

    @Implementation
    protected static int addUserFunc(String username, String password) {
        if (store == null) {
            return failWith(NOT_OPEN);
        }
        if (!goodName(username) || password == null) {
            return failWith(BAD_ARG);
        }
        try {
            Map<String, String> users = read();
            if (users.containsKey(username)) {
                return failWith(EXISTS);
            }
            users.put(username, digest(username, password));
            write(users);
            return 0;
        } catch (IOException e) {
            return failWith(NOT_OPEN);
        }
    }

    @Implementation
    protected static int delUserFunc(String username) {
        return change(username, null, null, true);
    }

    @Implementation
    protected static int getUserListFunc(byte[] data) {
        if (store == null) {
            return failWith(NOT_OPEN);
        }
        StringBuilder list = new StringBuilder();
        try {
            for (String name : read().keySet()) {
                list.append(name).append('\n');
            }
        } catch (IOException e) {
            return failWith(NOT_OPEN);
        }
        byte[] bytes = list.toString().getBytes(StandardCharsets.UTF_8);
        if (data == null || bytes.length > data.length) {
            return failWith(BAD_ARG);
        }
        System.arraycopy(bytes, 0, data, 0, bytes.length);
        if (bytes.length < data.length) {
            data[bytes.length] = 0;
        }
        return bytes.length;
    }

    @Resetter
    public static void reset() {
        path = null;
        store = null;
    }

    // login (password checked, newPassword null), password change (old one checked, the new
    // one stored) or delete (no password asked)
    private static int change(String username, String password, String newPassword,
            boolean delete) {
        if (store == null) {
            return failWith(NOT_OPEN);
        }
        try {
            Map<String, String> users = read();
            String stored = users.get(username);
            if (stored == null) {
                return failWith(NO_USER);
            }
            if (!delete && (password == null || !stored.equals(digest(username, password)))) {
                return failWith(BAD_PASSWORD);
            }
            if (delete) {
                users.remove(username);
            } else if (newPassword != null) {
                users.put(username, digest(username, newPassword));
            } else {
                return 0;
            }
            write(users);
            return 0;
        } catch (IOException e) {
            return failWith(NOT_OPEN);
        }
    }

    private static Map<String, String> read() throws IOException {
        Map<String, String> users = new LinkedHashMap<String, String>();
        for (String line : Files.readAllLines(store.toPath(), StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            if (tab <= 0) {
                throw new IOException("bad line in " + store);
            }
            users.put(line.substring(0, tab), line.substring(tab + 1));
        }
        return users;
    }

    private static void write(Map<String, String> users) throws IOException {
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, String> u : users.entrySet()) {
            lines.add(u.getKey() + '\t' + u.getValue());
        }
        Files.write(store.toPath(), lines, StandardCharsets.UTF_8);
    }

    private static boolean goodName(String name) {
        return name != null && !name.isEmpty() && name.indexOf('\t') < 0
                && name.indexOf('\n') < 0 && name.indexOf('\r') < 0;
    }

    private static String digest(String name, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((name + '\0' + password).getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
