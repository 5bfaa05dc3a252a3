/*
 * Shows a modal PIN-entry dialog that polls Ped.GetPin every 50 ms on the creating thread and
 * mirrors the entered digit count as asterisks. It then turns the final outcome into a result
 * code: 60000 for success, 60001, 60002 or 60003 for mapped statuses or the back key, and
 * otherwise the raw negative status or error number. On success the PIN data goes into the shared
 * static Util.pinblk, and the two status bytes into Util.pinstatus. showDialog blocks in a nested
 * Looper.loop that endDialog breaks by posting a message whose handler throws. A non-null
 * Ped.PwDlgPara selects a custom window layout.
 */
package com.bw.spdev;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InputPwdDlg extends Dialog {
    private static final String TAG = "bwLibInputPwdDlg";
    /**
     * The owner activity, used as the context for every view and as the sender of the unlock
     * broadcasts.
     */
    private Activity mContext;
    private String stitle;
    private Handler myHandler;
    private EditText mTextView;
    private TextView mTitleview;
    /**
     * Only showDialog creates this, and endDialog uses it, so showDialog must be called before the
     * first poll can end the dialog.
     */
    private Handler mHandler;
    
    /**
     * Set by endDialog just before the nested loop is broken; showDialog returns it.
     */
    private int dialogResult;
    private Ped ped = Ped.getInstance();
    private SysCmd syscmd = SysCmd.getInstance();
    
    private int resId;
    private int width = 0;
    private int height = 0;

    private int titleTopMargin = 0;
    private int titleLeftMargin = 0;
    private int titlecolor = 0;
    private int titleSize = 0;
    
    private int mSetup = 0; //0:not 1: yes
    private int pwSize = 0;
    private int pwTopMargin = 0;
    private int pwLeftMargin = 0;
    private int pwBakGroundResId = -1;
    private int pwMargin_0 = 0;
    private int pwEditWidth = 0;
    private boolean pwBold = false;
    
    private int pwPosition = 0; //0: center    1: left
    private int pwTextClr = 0;

    /**
     * A null para keeps the plain layout. Otherwise sizes are raised to their minimums, so
     * dlgWidth 300 becomes 350 and titleSize 10 becomes 15, while margins, colours and resource
     * ids are copied as given.
     */
    public InputPwdDlg(Activity context,String title, String mailName, Ped.PwDlgPara para) {
        super(context);
        Log.d(TAG, "InputPwdDlg...");
        mContext = context;
        setOwnerActivity(mContext);
        stitle = title;
        if(para!=null)  {
            mSetup = 1;
            resId = para.dlgBakGroundResId;
            width = para.dlgWidth;
            if(width<350)   width = 350;
            height = para.dlgHeight;
            if(height<380)   height = 380;

            titleTopMargin = para.titleTopMargin;
            titleLeftMargin = para.titleLeftMargin;
            titlecolor = para.titlecolor;
            titleSize = para.titleSize;
            if(titleSize<15)   titleSize = 15;
            
            pwTopMargin = para.pwTopMargin;
            pwLeftMargin = para.pwLeftMargin;
            pwBakGroundResId = para.pwBackResId;
            pwSize = para.pwSize;
            if(pwSize<15)   pwSize = 15;
            pwEditWidth = para.pwEditWidth;
            if(pwEditWidth<200) pwEditWidth = 200;
            pwBold = para.pwBold;
            pwPosition = para.pwPosition;
            pwTextClr = para.pwTextClr;
        }
        // This onCreate takes no Bundle, so Dialog never calls it; the constructor must call it to
        // build the views and schedule the first poll.
        onCreate();

    }

    public int getDialogResult() {
        return dialogResult;
    }

    public void setDialogResult(int dialogResult) {
        this.dialogResult = dialogResult;
    }

    public void onCreate() {
        LinearLayout mLinearLayout = new LinearLayout(mContext);
        mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        if(mSetup==1)  {
            // Android requires requestWindowFeature before setContentView, so this order is fixed.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(mLinearLayout);
            Window dialogWindow = getWindow();

            dialogWindow.setLayout(width, height);
            dialogWindow.setBackgroundDrawableResource(resId);
            
            TextView tv = new TextView(mContext);
            tv.setTextColor(titlecolor);
            tv.setTextSize(titleSize);
            tv.setText(stitle);

            FrameLayout.LayoutParams paramstitle = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            paramstitle.topMargin = titleTopMargin;
            paramstitle.leftMargin = titleLeftMargin;
            // addContentView layers the title over the empty linear layout, and the frame margins
            // act as offsets within the window.
            dialogWindow.addContentView(tv, paramstitle);
            
            mTextView = new EditText(mContext);
            mTextView.setWidth(pwEditWidth);
            mTextView.setTextSize(pwSize);
            mTextView.getPaint().setFakeBoldText(pwBold);
            
            // Only positive ids are applied; the default -1 keeps the EditText's own background.
            if(pwBakGroundResId > 0)
                mTextView.setBackgroundResource(pwBakGroundResId);

            FrameLayout.LayoutParams parampw = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            parampw.topMargin = pwTopMargin;
            parampw.leftMargin = pwLeftMargin;

            // 1 aligns the text left; 0 and every other value center it.
            if(pwPosition==0)  
                mTextView.setGravity(Gravity.CENTER);
            else if(pwPosition==1)  
                mTextView.setGravity(Gravity.LEFT);
            else   
                mTextView.setGravity(Gravity.CENTER);
            mTextView.setTextColor( pwTextClr);        
            dialogWindow.addContentView(mTextView, parampw);
        }
        else  {
            mTextView = new EditText(mContext);
            mLinearLayout.addView(mTextView, mLayoutParams);
            setContentView(mLinearLayout);
            setTitle(stitle);
        }
        
        // Taps outside do not dismiss the dialog; here only the back key or a poll result ends it.
        setCanceledOnTouchOutside(false);

        // The field is display-only; the runnable sets its text from the digit count that GetPin
        // reports.
        mTextView.setEnabled(false);
        myHandler = new Handler();
        // The first poll runs 50 ms later on this thread's looper, and the runnable reschedules
        // every later poll itself.
        myHandler.postDelayed(mRunnable, 50);
    }

    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
            // Interrupts the pending device command and key read before ending the dialog, so the
            // runnable will not report another result.
            syscmd.InterruptCmd();
            ped.PedCancleReadKey();
            // 60001 is the same code the runnable gives for -5 and for status -1012.
            endDialog(60001);
            
            return false;   
        }  else
            return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Sends the prompt as a broadcast extra; the runnable calls this with an empty string when
     * Ped.bAdminKey is set.
     */
    private void showPrompt(String prompt) {
        String ACTION_UNLOCK_INFO = "android.intent.action.UNLOCK_INFO";
        Intent unlockInfo = new Intent(ACTION_UNLOCK_INFO);
        unlockInfo.putExtra("UNLOCK_INFO", prompt);
        mContext.sendBroadcast(unlockInfo);
    }

    /**
     * pRead, status and itmp live in the runnable, so every poll reuses the same 128-byte buffer.
     */
    Runnable mRunnable = new Runnable() {

        byte pRead[] = new byte[128];
        String info = "";
        int status;
        int itmp;
        
        @Override
        public void run() {
            // The return code picks the outcome: codes that break or match no case keep polling,
            // and all others end the dialog.
            int ret = ped.GetPin(pRead);
            switch (ret) {
            // A -1 whose last error is -60003 keeps polling; any other error number becomes the
            // result.
            case -1: {
                
                int ierr = syscmd.GetLastErrNo();
                if(syscmd.GetLastErrNo()==-60003)
                    break;
                endDialog(ierr);
                return;
            }
            case 131:
                // The first two bytes are the status word and are copied to Util.pinstatus
                // whatever the outcome.
                System.arraycopy( pRead,0,Util.pinstatus,0,2);   
                
                if( pRead[0]==0 && pRead[1]==0)  
                {
                    // On success, pRead[2] is a length L, and the L+1 bytes starting there go to
                    // pinblk. The byte after them is a second length M, and when M is nonzero its
                    // M+1 bytes follow in pinblk. With L = 8, pRead[2..10] are copied and M is
                    // read from pRead[11].
                    System.arraycopy( pRead,2,Util.pinblk,0, pRead[2]+1); 
                    if(pRead[pRead[2]+1+2]!=0)
                    {
                        System.arraycopy(pRead,pRead[2]+1+2,Util.pinblk,pRead[2]+1,pRead[pRead[2]+1+2]+1); 
                    }
                    endDialog(60000);
                }else
                {
                    // The two status bytes form an unsigned 16-bit value, and subtracting 65536
                    // gives its negative form. For example, 0xFE, 0xCF makes 65231, which becomes
                    // -305. Only two zero bytes give -65536, which is reset to 0.
                    itmp = 0x00ff & pRead[0];
                    status = itmp;
                    status = (status<<8);
                    itmp = 0x00ff & pRead[1];
                    status += itmp;
                     
                     
                    status -= 65536;
                    
                    if(status==-65536)
                        status = 0;
                    // -305 is reported as 60002; other statuses pass through.
                    if(status == -305)
                        endDialog(60002);
                    else
                        endDialog(status);
                }
                return;
            case 147:
                System.arraycopy( pRead,0,Util.pinstatus,0,2);
                 
                // Code 147 copies the length-prefixed block before checking the status, so pinblk
                // is written even on failure.
                System.arraycopy( pRead,2,Util.pinblk,0, pRead[2]+1); 
                
                itmp = 0x00ff & pRead[0];
                status = itmp;
                status = (status<<8);
                itmp = 0x00ff & pRead[1];
                status += itmp;
                 
                 
                status -= 65536;
                if(status==-65536)
                    status = 0;
                if(status==0)
                    endDialog(60000);
                else
                   endDialog(status);                
                 
                return;
            case 134:
                System.arraycopy( pRead,0,Util.pinstatus,0,2); 
                if( pRead[0]==0 && pRead[1]==0  ) //success
                {
                    // Success stores a fixed length 2 in pinblk[0], then pRead[2] and pRead[3] in
                    // pinblk[1] and pinblk[2].
                    Util.pinblk[0] = 2;
                    System.arraycopy( pRead,2,Util.pinblk,1, 2); 
                    endDialog(60000);
                }
                else
                {
                    itmp = 0x00ff & pRead[0];
                    status = itmp;
                    status = (status<<8);
                    itmp = 0x00ff & pRead[1];
                    status += itmp;
                     
                     
                    status -= 65536;
                    if(status==-65536)
                        status = 0;
                    
                    // Known statuses map to dialog codes: -1012 to 60001, -305 to 60002, and
                    // -1014, -317 and -316 to 60003. Others pass through.
                    switch(status)
                    {
                    case -1012:
                        endDialog(60001);
                        return;
                    case -305:
                        endDialog(60002);
                        return;
                    case -1014:
                    case -317:
                    case -316:
                        endDialog(60003);
                        return;
                    default:
                        endDialog(status);
                    }
                }
                return;
            // Uses the same success layout as 134, but every failure status is passed through
            // unmapped.
            case 135:
                System.arraycopy( pRead,0,Util.pinstatus,0,2); 
                if( pRead[0]==0 && pRead[1]==0)
                {
                    Util.pinblk[0] = 2;
                    System.arraycopy( pRead,2,Util.pinblk,1, 2);
                    endDialog(60000);
                }
                   
                else
                {
                    itmp = 0x00ff & pRead[0];
                    status = itmp;
                    status = (status<<8);
                    itmp = 0x00ff & pRead[1];
                    status += itmp;
                     
                     
                    status -= 65536;
                    if(status==-65536)
                        status = 0;
                    endDialog(status);
                }
                return;
            case 2: {//成功
                // pRead[0] is a length, so it and that many following bytes are copied: pRead[0] =
                // 8 copies 9 bytes.
                System.arraycopy(pRead, 0, Util.pinblk, 0, pRead[0] + 1);
                endDialog(60000);
                return;
            }
            case 1: {//为输入完成 返回输入的密码长度
                int num = pRead[0];
                // Counts from 0 to 95 are shown; other values leave the field unchanged while
                // polling continues.
                if(num<96 && num>=0){
                    //输入的密码政策为*号的形式展示
                    if(Ped.bAdminKey)
                        showPrompt("");
                    
                    info = "";
                    // The loop uses pRead[0] itself as the counter and leaves it at 0, while num
                    // keeps the count for the broadcast. A count of 4 yields "****".
                    while ((pRead[0]--) != 0) {
                        info = info + "*";
                    }
                       
                    mTextView.setText(info);
                    // When Ped.bAdminKey is set, the digit count is also broadcast.
                    if(Ped.bAdminKey)
                    {
                        String ACTION_UNLOCK_DATA_LEN = "android.intent.action.UNLOCK_DATA_LEN";
                        Intent unlockDataLen = new Intent(ACTION_UNLOCK_DATA_LEN);
                        unlockDataLen.putExtra("UNLOCK_DATA_LEN", num);
                        mContext.sendBroadcast(unlockDataLen);
                    }
                }
                break;
            }
            
            // -5 ends like the back key with 60001, and -4 ends with 60002.
            case -5: {
                endDialog(60001);
                return;
            }
            case -4: {
                endDialog(60002);
                return;
            }
            }

            // Reached only by a break or an unmatched return code. Every ending case returns
            // first, so no poll follows a result.
            myHandler.postDelayed(this, 50);
        }
    };


    /**
     * For the plain layout the field reference is dropped. Pending polls are removed before
     * dismissing so no second result arrives. The result is stored before the message is sent,
     * because the message ends showDialog's wait and showDialog returns dialogResult.
     */
    public void endDialog(int result) {
        if(mSetup!=1)
            mTextView = null;
        myHandler.removeCallbacks(mRunnable);
        dismiss();
        setDialogResult(result);
        Message m = mHandler.obtainMessage();
        mHandler.sendMessage(m);
        
    }

    /**
     * Handler() binds to the calling thread's Looper, so this must run on a looper thread,
     * normally the one that built the dialog and receives the polls.
     */
    public int showDialog() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Throwing is the only exit from the nested loop below; the catch treats it as the
                // sign that endDialog has stored a result.
                throw new RuntimeException();
            }
        };
        
        super.show();
        try {
            // show() returns at once, so this loop makes the call block; it dispatches the polls
            // and other messages until a RuntimeException escapes.
            Looper.loop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return dialogResult;

    }

}
