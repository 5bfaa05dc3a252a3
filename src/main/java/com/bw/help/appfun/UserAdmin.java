/*
 * Forwards user-account operations to native code: storage path, initialisation, login, admin
 * password change, adding and deleting users, and listing users into a caller buffer. The
 * constructor loads the library named by util.SoVersion, which must happen before any static
 * native is reached. Every int method returns the native result unchanged.
 */
package com.bw.help.appfun;

import android.util.Log;

public class UserAdmin {
    
    public UserAdmin() {
        System.loadLibrary(util.SoVersion);
    }
    
    private static native void SetStoragePath(String TmpPath);
    public void setStoragePath(String TmpPath) {
    	SetStoragePath(TmpPath);
    }

    private static native int SysIniFunc();
    public int UserInfoIni() {
        return SysIniFunc();
    }

    private static native int UserLoginFunc(String username,String password);
    public int userLogin(String username,String password) {
    	// Logs only a fixed marker at error level with a null tag; neither argument is written.
    	Log.e(null, "come to user login");
        return UserLoginFunc(username,password);
    }

    private static native int adminPwdModifyFunc(String username,String oldpassword,String newpassword);
    public int adminPwdModify(String username,String oldpassword,String newpassword) {
        return adminPwdModifyFunc(username,oldpassword,newpassword);
    }
    
    private static native int  addUserFunc(String username,String password);
    public int addUser(String username,String password) {
        return addUserFunc(username,password);
    }

    private static native int delUserFunc(String username);
    public int delUser(String username) {
        return delUserFunc(username);
    }
    
    private static native int getUserListFunc(byte[]data);
    public int getUserList(byte[]data) {
        return getUserListFunc(data);
    }
}
