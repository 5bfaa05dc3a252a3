/*
 * Shows a PIN entry dialog whose on-screen keys follow a key order read from the Ped device,
 * reports the keys' screen rectangles back to the device, then polls it for entry progress and the
 * result. The constructor builds the views and calls showKeyboard. showDialog shows the dialog and
 * blocks in a nested Looper.loop until endDialog stores a result code and posts a message whose
 * handler throws to leave the loop. When Ped.bAdminKey is set, the key labels go out in a
 * broadcast and the rectangles come back in another, with a 5-second retry; otherwise the dialog
 * labels its own buttons and measures them when window focus changes. Once PedSetKeyLayout_TP
 * returns 0, mRunnable polls GetPin every 50 ms, shows one asterisk per digit and copies the PIN
 * block into Util.pinblk when entry finishes.
 */
package com.bw.spdev;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bw.help.appfun.BCDHelper;
import com.bw.info.DebugFlag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Must be built and shown on a thread with a Looper, since the Handler fields bind to the
 * constructing thread's looper and onCreate runs from the constructor.
 */
public class TPInputPwdDlg extends Dialog{
	private final static String TAG = "LibTPInputPwdDlg";
	/**
	 * Static, so the code-to-label entries are shared by every instance; init puts the same
	 * thirteen entries each time, which leaves the map unchanged after the first call.
	 */
	private static HashMap<String, String> map = new HashMap<String, String>();

	//以下3个变量是关于密码键盘按键内容的变量
	private List<String> figures = new ArrayList<String>();// 存放每个btn的按键值
	private List<Button> figureBtns = new ArrayList<Button>();// 装btn的集合
	/**
	 * Static and overwritten by showKeyboard from byte 1 of the layout, so the last layout read
	 * sets the count for all instances; 12 holds only until the first read.
	 */
	private static int btnCount = 12;//获取按键个数
	
	private Activity mContext;
	private StringBuilder password;//输入的密码
	private PopupWindow popupWindow;
	/**
	 * True only between setkeyboard and a successful PedSetKeyLayout_TP in onWindowFocusChanged,
	 * where it gates the coordinate upload.
	 */
	private boolean isSendLocation = false;
	private boolean isStartPwd = true;
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
	/**
	 * Holds 60000 to 60003 or a device error or status code; showDialog returns it.
	 */
	private int dialogResult;
	private final String ACTION_LAYOUTCOORDINATE = "com.android.pcitest.keyboardlayoutcoordinate";
	/**
	 * Created in showDialog; endDialog posts to it, so endDialog relies on showDialog having run
	 * first.
	 */
	private Handler mHandler;
	private Ped ped = Ped.getInstance();
	private SysCmd syscmd = SysCmd.getInstance();

	private EditText  mTextView;
	private TextView   mTitleview;
	private String stitle;
	
	private int resId,width=0,height=0,titleTopMargin=0,titleLeftMargin=0,titlecolor=0,titleSize=0,mSetup = 0;//背景,密码输入窗口宽度,高度,密码文字顶部间距,密码文字左边间距,密码文字颜色,密码文字大小,是否设置输入弹窗属性
	private int pwSize=0,pwTopMargin=0,pwLeftMargin=0,pwMargin_0=0,pwBakGroundResId=-1,pwEditWidth=0,pwPosition=0,pwTextClr=0;  //密码字体大小,密码顶部间距,密码左边间距,密码行背景色,密码显示窗背景色,密码编辑区长度
	private boolean pwBold=false;
	public TPInputPwdDlg(Activity context, String title,String mailName
			,Ped.PwDlgPara para) {
		super(context);
		this.mContext = context;
		setOwnerActivity(context);
		stitle=title;
		if(para!=null) {
			
			// mSetup 1 selects the custom window path in onCreate; without para the plain
			// EditText-and-title layout is used.
			mSetup = 1;
			resId = para.dlgBakGroundResId;  //窗口背景图
			// Sizes are clamped to minimums: a dlgWidth of 300 becomes 450, while 600 stays 600.
			if((width = para.dlgWidth)<450) width = 450;  //密码输入窗口宽度
			if((height = para.dlgHeight)<580) height = 580; // 密码输入窗口高度
			titleTopMargin = para.titleTopMargin;  //密码文字顶部间距
			titleLeftMargin = para.titleLeftMargin; //密码文字左边间距
			titlecolor = para.titlecolor; //密码文字颜色			
			if((titleSize = para.titleSize)<15) titleSize=15;  //密码文字大小			
			pwTopMargin = para.pwTopMargin;   //密码行上边距
			pwLeftMargin = para.pwLeftMargin; //密码行左边距
			pwBakGroundResId = para.pwBackResId;  //密码行背景色
			if((pwSize = para.pwSize)<15) pwSize=15;//密码文字大小
			if((pwEditWidth = para.pwEditWidth)<200) pwEditWidth=200;//密码编辑区长度
			pwBold = para.pwBold;  //密码是否使用粗字体
			
			pwPosition=para.pwPosition;   //密码的对齐方式，0：居中，1:左对齐
			pwTextClr=para.pwTextClr;     //密码框内的字体颜色
			
		}
		// Views, button lookup and layout read all happen in the constructor rather than in
		// Dialog's onCreate(Bundle), so the keys exist before show is called.
		onCreate();
	}
	
	public int getDialogResult() {
		return dialogResult;
	}

	public void setDialogResult(int dialogResult) {
		this.dialogResult=dialogResult;
	}
	
	public void onCreate() {
		LinearLayout mLinearLayout = new LinearLayout(mContext);
		mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		
		if(mSetup == 1) {
			
			// requestWindowFeature has to come before setContentView; Android rejects it once
			// content has been added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(mLinearLayout);
			
			Window dialogWindow = getWindow();
			dialogWindow.setLayout(width,height); //密码输入窗口宽度，高度

			dialogWindow.setBackgroundDrawableResource(resId);	//窗口背景图
			
			TextView tv = new TextView (mContext);
			tv.setTextColor(titlecolor);
			tv.setTextSize(titleSize); //密码文字大小
			tv.setText(stitle); //Pwd String
			FrameLayout.LayoutParams paramstitle = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
			paramstitle.topMargin = titleTopMargin; // 密码文字顶部间距
			paramstitle.leftMargin = titleLeftMargin; // 密码文字左边间距					
			// addContentView lays the title over the window with FrameLayout margins, apart from
			// mLinearLayout.
			dialogWindow.addContentView(tv, paramstitle);	
			
			mTextView = new EditText (mContext);
			mTextView.setWidth(pwEditWidth);//密码编辑区长度
			mTextView.setTextSize(pwSize);
			mTextView.getPaint().setFakeBoldText(pwBold);  //密码是否使用粗字体
		
			// Only positive ids are applied, so the default -1 keeps the EditText's own
			// background.
			if(pwBakGroundResId > 0) mTextView.setBackgroundResource(pwBakGroundResId); //密码行背景色
			FrameLayout.LayoutParams parampw = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
			parampw.topMargin = pwTopMargin; // 密码行上边距
			parampw.leftMargin = pwLeftMargin; // 密码行左边距
			//设置密码对齐方式
			if(pwPosition==0)  		mTextView.setGravity(Gravity.CENTER);         //输入框内的文字居中
			else if(pwPosition==1) {
				mTextView.setGravity(Gravity.LEFT);         //输入框内的文字居左
			}
			else 					mTextView.setGravity(Gravity.CENTER);       //默认居中
		
			mTextView.setTextColor(pwTextClr);     //输入框内的字体颜色
			dialogWindow.addContentView(mTextView, parampw);
		}
		else {
			
			mTextView = new EditText(mContext);
		 
			mLinearLayout.addView(mTextView,mLayoutParams);
			setContentView(mLinearLayout);
			mTextView.setGravity(Gravity.CENTER);       //输入框内的文字居中
			mTextView.setTextSize(26);
			setTitle(stitle);
		}
		setCanceledOnTouchOutside(false);
		
		// init must run before showKeyboard so the map is filled when layout bytes are turned into
		// labels.
		init();
		
		Window window = getWindow();
		LayoutInflater mInflater = LayoutInflater.from(this.mContext);


		// The layout is looked up by name at runtime, so the app package must supply a layout
		// named keyboard with buttons figure1 to figureN.
		int layoutid = mContext.getResources().getIdentifier("keyboard", "layout",mContext.getPackageName());
			
		View keyView = mInflater.inflate(layoutid, mLinearLayout,false);
		mLinearLayout.addView(keyView);

		// Not focusable, so no input method opens; its text changes only when mRunnable writes
		// asterisks or the cancel key clears it.
		mTextView.setFocusable(false);
		
		// showKeyboard finds buttons through the window, which works because keyView has already
		// been added to the content view.
		showKeyboard(window);
	}
	
	public boolean onKeyDown(int key, KeyEvent mEvent) {
		if(key==KeyEvent.KEYCODE_BACK) {
			// Back cancels the device read and ends with 60001, the same code as a GetPin return
			// of -5.
			ped.PedCancleReadKey();
			endDialog(60001);
			return false;
		}
		return super.onKeyDown(key, mEvent);
	}

	void sleep_ms(int ms){
		try{
			Thread.sleep(ms);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
	}
	/**
	 * Used only in admin-key mode, where an empty prompt is sent each time a digit count arrives.
	 */
	private void showPrompt(String prompt) {
		String ACTION_UNLOCK_INFO = "android.intent.action.UNLOCK_INFO";
		Intent unlockInfo = new Intent(ACTION_UNLOCK_INFO);
		unlockInfo.putExtra("UNLOCK_INFO", prompt);
		mContext.sendBroadcast(unlockInfo);
	}
	
	private Handler myHandler;
	
	/**
	 * One polling step: reads up to 512 bytes from GetPin, dispatches on its return code, and
	 * reposts itself 50 ms later unless a case returns after ending the dialog.
	 */
	Runnable mRunnable = new Runnable() {
		// Fields of the runnable, so the buffer and status persist between polls.
		byte[]	pRead = new byte[512];
		String info="";
		int itmp,status;
		public void run() {
			int num;
			int errcode;
			int ret = ped.GetPin(pRead);
			
			switch(ret) {
			case 0:
				break;
			case -5:
				endDialog(60001);
				return;
			case -4:
				endDialog(60002);
				return;
			case -1:
				errcode = syscmd.GetLastErrNo();
				// Error -60003 keeps polling like a 0 return; any other last error ends the dialog
				// with that error number.
				if(syscmd.GetLastErrNo()==-60003) break;
				endDialog(errcode);
				return;
			case 2:
				Log.e(null,"pRead:"+pRead[0]);
			
				// pRead[0] is the block length, so length+1 bytes go across with the length byte
				// first: pRead[0]=8 copies pRead[0..8].
				System.arraycopy(pRead, 0, Util.pinblk, 0,pRead[0]+ 1);
				endDialog(60000);
				
				return;
			case 1:
				num = pRead[0];
				// Counts outside 0 to 95 are ignored and polling goes on.
				if(num>=96 || num<0) break;
				Log.e("TPInputPW","**** **** ");			
				if(Ped.bAdminKey) showPrompt("");

				// The loop below counts pRead[0] down to zero, adding one asterisk per step: a
				// count of 4 shows "****".
				info = "";
				while(pRead[0]--!=0) info +="*";

				mTextView.setText(info);
				if(Ped.bAdminKey) {
					String ACTION_UNLOCK_DATA_LEN = "android.intent.action.UNLOCK_DATA_LEN";
					Intent unlockDataLen = new Intent(ACTION_UNLOCK_DATA_LEN);
					unlockDataLen.putExtra("UNLOCK_DATA_LEN", num);
					mContext.sendBroadcast(unlockDataLen);
				}
				break;

				
			case 131: 
				// The first two bytes are a status word, kept in Util.pinstatus before anything
				// else.
				System.arraycopy(pRead, 0, Util.pinstatus, 0, 2);
				if(pRead[0] == 0 && pRead[1] == 0){
					// Two length-prefixed blocks: with pRead[2]=8, bytes 2..10 go to pinblk[0..8]
					// and byte 11 is the second length; if non-zero, that block goes to pinblk
					// from index 9.
					System.arraycopy(pRead, 2, Util.pinblk, 0, pRead[2] + 1);
					if(pRead[pRead[2] + 1 + 2] != 0)
						System.arraycopy(pRead, pRead[2] + 1 + 2, Util.pinblk, pRead[2] + 1, pRead[pRead[2] + 1 + 2] + 1);
					endDialog(60000);
				}
				else{
					// Reads the two bytes as an unsigned big-endian word minus 65536: 0xFE,0xCF
					// gives 65231-65536 = -305; an all-zero word gives -65536, which the next line
					// maps to 0.
					itmp = (pRead[0] >= 0 ? pRead[0] : pRead[0] + 256);
					status = ((itmp << 8) + (pRead[1] >= 0 ? pRead[1] : pRead[1] + 256)) - 65536;
					if(status == -65536)   	status = 0;
					System.arraycopy(pRead, 2, Util.pinblk, 0, pRead[2] + 1);
					if(pRead[pRead[2] + 1 + 2] != 0)
						System.arraycopy(pRead, pRead[2] + 1 + 2, Util.pinblk, pRead[2] + 1, pRead[pRead[2] + 1 + 2] + 1);
					// -305 ends with 60002, the same result as a GetPin return of -4.
					if(status==-305) {
						endDialog(60002);
						return;
					}
					endDialog(status);	
				}
				return;
			// Unlike 131, only one length-prefixed block is copied, and a zero status maps to
			// 60000.
			case 0x93:
				System.arraycopy(pRead, 0, Util.pinstatus, 0, 2);
				System.arraycopy(pRead, 2, Util.pinblk, 0, pRead[2] + 1);

				itmp = (pRead[0] >= 0 ? pRead[0] : pRead[0] + 256);
				status = ((itmp << 8) + (pRead[1] >= 0 ? pRead[1] : pRead[1] + 256)) - 65536;
				if(status == -65536)   	status = 0;
				if(status == 0)
					endDialog(60000);
				else
					endDialog(status);
				return;
			case 134: 
				System.arraycopy(pRead, 0, Util.pinstatus, 0, 2);
				if(pRead[0] == 0 && pRead[1] == 0){
					// The two PIN bytes after the status word are stored as a length-prefixed
					// block: pinblk begins {2, pRead[2], pRead[3]}.
					Util.pinblk[0] = 2;
					System.arraycopy(pRead, 2, Util.pinblk, 1, 2);
					endDialog(60000);
				}
				else{
					itmp = (pRead[0] >= 0 ? pRead[0] : pRead[0] + 256);
					status = ((itmp << 8) + (pRead[1] >= 0 ? pRead[1] : pRead[1] + 256)) - 65536;
					if(status == -65536)   	status = 0;
					// Device statuses are folded into dialog codes: -317, -316 and -1014 give
					// 60003, -1012 gives 60001, -305 gives 60002; others pass through.
					switch(status) {
					case -317://-0x13d
					case -316://-0x13c
					case -1014:
						endDialog(60003);
						return;
					case -1012:
						endDialog(60001);
						return;
					case -305://-0x131
						endDialog(60002);
						return;
					default:
						endDialog(status);
						break;
					} 	
				}
				return;
			// Same as 134 except every non-zero status is returned unchanged.
			case 135: 
				System.arraycopy(pRead, 0, Util.pinstatus, 0, 2);
				if(pRead[0] == 0 && pRead[1] == 0){
					Util.pinblk[0] = 2;
					System.arraycopy(pRead, 2, Util.pinblk, 1, 2);
					endDialog(60000);
				}
				else{
					itmp = (pRead[0] >= 0 ? pRead[0] : pRead[0] + 256);
					status = ((itmp << 8) + (pRead[1] >= 0 ? pRead[1] : pRead[1] + 256)) - 65536;
					if(status == -65536)   	status = 0;
					endDialog(status);
				}
				return;
			}
			// Reached when a case breaks or the return code matches no case.
			myHandler.postDelayed(this, 50);
		}
	};
	
	/**
	 * Stops the poller and the layout timeout, unregisters the coordinate receiver if registered
	 * (IllegalArgumentException means it was not), dismisses, and stores the result before posting
	 * the message that ends showDialog's loop, so showDialog sees the new result.
	 */
	public void endDialog(int result) {
		if(DebugFlag.isDebug) Log.d(TAG, "End Dialog , return "+result);
		if(myHandler!=null) myHandler.removeCallbacks(mRunnable);
		WaitSendKeyLayoutMsgTimeoutHandler.removeCallbacks(WaitActionTimeout);
		try {
			mContext.unregisterReceiver(mRecvForKeyBoardLayout);
		} catch(IllegalArgumentException e) {} // not waiting for the key coordinates
	    dismiss();
	    setDialogResult(result);
	    //Send empty message to unlock Thread.
	    Message m = mHandler.obtainMessage();
	    // mHandler throws on this message, and the exception unwinds Looper.loop in showDialog.
	    mHandler.sendMessage(m);
	}
	
	/**
	 * Blocks the caller in a nested Looper.loop that keeps dispatching this thread's events, so
	 * the call returns only after endDialog; the calling thread needs a Looper for the Handler to
	 * be created.
	 */
	public int showDialog() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				throw new RuntimeException();
			}
		};
		
		// call function Dialog.show()
		super.show();
		
		try{
			Looper.loop();
		}catch(RuntimeException e) {}
		return dialogResult; // return result
	}
	private void init() {
		
		password = new StringBuilder();
	
		// Keys are the two-character strings BCDHelper.bcdToString yields for layout bytes; a code
		// not listed maps to null.
		map.put("30", "0");
		map.put("31", "1");
		map.put("32", "2");
		map.put("33", "3");
		map.put("34", "4");
		map.put("35", "5");
		map.put("36", "6");
		map.put("37", "7");
		map.put("38", "8");
		map.put("39", "9");
		map.put("1B", "取消");
		map.put("0D", "确定");
		map.put("08", "删除");
		
	}
	
	public void showKeyboard(Window view) {
		String btnId = "figure";
		byte[] keyLayout = new byte[72];
		// A negative return is failure; on success byte 1 of the buffer holds the key count.
		int ret = ped.PedGetKeyLayout_TP(keyLayout);
		if(DebugFlag.isDebug) Log.d(TAG, "showKeyboard , PedGetKeyLayout_TP="+ret+","+ BCDHelper.hex2DebugHexString(keyLayout,ret));
		if(ret >= 0) {
			int i = 0;
			btnCount = keyLayout[1];
			for(i = 1; i <= btnCount; i++){
				// Buttons are looked up as figure1..figureN, so figureBtns index e holds the
				// button for key slot e.
				findAddView(view, btnId + i);
			}

			if(Ped.bAdminKey){
				isSendLocation = false;
				sendKeyLayoutMsg(keyLayout);
				
			}
			else{
				setkeyboard(keyLayout);
				isSendLocation = true;
			}
			
		}else{ 
			// On failure the device is unlocked and the read cancelled; no result is set and the
			// dialog stays open.
			syscmd.SysUnLockFunction();
			ped.PedCancleReadKey();
			Toast.makeText(mContext, "密码键盘启动失败！", 3000).show();
		}
		
	}
	/********************************************************************************************************************
	 * 下载商户按键值
	 */
	private void sendKeyLayoutMsg(byte keyLayout[]) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_LAYOUTCOORDINATE);
		// Registered before the labels are broadcast so the reply is not missed; the timeout below
		// retries if none comes.
		mContext.registerReceiver(mRecvForKeyBoardLayout, intentFilter);
		
		String[] layoutvalue = new String[btnCount];
		String str = BCDHelper.bcdToString(keyLayout, 0, keyLayout.length);
		// Skips the four characters of the first two bytes (byte 1 is the count), then takes two
		// characters per key: a layout continuing "3132" gives labels "1" and "2".
		str = str.substring(4);
		for(int i = 0; i < btnCount; i++) {
			layoutvalue[i] = map.get(str.substring(0, 2));
			str = str.substring(2);
		}
		
		String ACTION_SETKEYLAYOUT = "com.android.pcitest.keyboardlayoutorder";
		Intent keylayout = new Intent(ACTION_SETKEYLAYOUT);
		keylayout.putExtra("keylist", layoutvalue);
		mContext.sendBroadcast(keylayout);
		// WaitActionTimeout fires after 5000 ms unless the receiver or endDialog removes it first.
		WaitSendKeyLayoutMsgTimeoutHandler.postDelayed(WaitActionTimeout, 5000);
	}
	/********************************************************************************************************************
	 *                            Waiting for response messages (all start from here)
	 */
	private Handler WaitSendKeyLayoutMsgTimeoutHandler = new Handler() {
		// On timeout, stops polling, unregisters the receiver and calls showKeyboard again, which
		// re-reads and re-broadcasts; this repeats every 5 seconds until coordinates arrive or
		// endDialog runs.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		    switch(msg.what) {
		    case 1: 		//timeout in waiting specified message
		    	if(myHandler!=null && mRunnable!=null) myHandler.removeCallbacks(mRunnable);
		    	WaitSendKeyLayoutMsgTimeoutHandler.removeCallbacks(WaitActionTimeout);
		    	mContext.unregisterReceiver(mRecvForKeyBoardLayout);
		    	if(DebugFlag.isDebug)Log.d(TAG,"WaitSendKeyLayoutMsgTimeout, TO RETRY!");
		    	
		    	init();
				Window window = getWindow();
				showKeyboard(window);
		    	
		    	break;
		    }
		}
	};

	Runnable WaitActionTimeout = new Runnable() {
		public void run() {
			WaitSendKeyLayoutMsgTimeoutHandler.sendEmptyMessage(1);
		}
	};
    private BroadcastReceiver mRecvForKeyBoardLayout = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
    		
    		// Unregistered at once so a later broadcast is not handled twice, and the retry
    		// timeout is cancelled.
    		if(action.equals(ACTION_LAYOUTCOORDINATE)) {
    			mContext.unregisterReceiver(mRecvForKeyBoardLayout);
    			WaitSendKeyLayoutMsgTimeoutHandler.removeCallbacks(WaitActionTimeout);
    			
    			ArrayList<Rect> rect = intent.getParcelableArrayListExtra("coordinate");
    			
    			int idx = 0;
	  	 		Rect r;
	  	 		int left, right, bottom, top;
	  	 		StringBuilder point = new StringBuilder();
	  	 		// Each rectangle becomes four values in left, top, right, bottom order through
	  	 		// decToHex, with zero written directly as "0000".
	  	 		for(idx = 0; idx < rect.size(); idx++){
	  	 			r = rect.get(idx);
	  	 			left = r.left;
	  	 			right = r.right;
	  	 			bottom = r.bottom;
	  	 			top = r.top;
	  	 			
	  	 			if(left == 0)
	  	 				point.append("0000");
	  	 			else 
	  	 				point.append(decToHex(left));
	  	 			if(top == 0)
	  	 				point.append("0000");
	  	 			else 
	  	 				point.append(decToHex(top));
	  	 			if(right == 0)
	  	 				point.append("0000");
	  	 			else 
	  	 				point.append(decToHex(right));
	  	 			if(bottom == 0)
	  	 				point.append("0000");
	  	 			else 
	  	 				point.append(decToHex(bottom));
	  	 		}
	  	 		
	  	 		String button_point = null;
	  	 		// The header depends on whether there are 12 or 13 keys; the trailing part is the
	  	 		// same for both.
	  	 		if(btnCount==12) {
	  	 			button_point = "7360" + point.toString() + "74010003";
	  	 		}
	  	 		else if(btnCount==13) {
	  	 			button_point = "7368" + point.toString() + "74010003";
	  	 		}
	  	 		
	  	 		Message msg = new Message();
	  	 		Bundle data = new Bundle();
	  	 		data.putString("point_info", button_point);
	  	 		msg.what = 1;
	  	 		msg.setData(data);
	  	 		// The upload runs later from the message queue rather than inside onReceive.
	  	 		RecvKeyLayoutLocationMsgHandler.sendMessage(msg);
	  	 		return;
    		}
        }
    };
    
    /********************************************************************************************************************
	 * 唤醒锁屏时给安全内核发送按键点坐标
	 */
    private Handler RecvKeyLayoutLocationMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		    switch(msg.what) {
		    case 1: 			
		    	Bundle bundle = msg.getData();
		        String button_point = bundle.getString("point_info");
		        
		        // StrToBCD turns the hex string into bytes, and half its length is the byte count,
		        // two characters per byte.
		        int ret = ped.PedSetKeyLayout_TP(BCDHelper.StrToBCD(button_point), button_point.length()/2);
		        if(DebugFlag.isDebug)Log.d(TAG, "锁屏 SetKeyLayout ,ret = " + ret);
				if(ret == 0){
					myHandler = new Handler();
					// Polling starts only after the device accepts the layout.
					myHandler.postDelayed(mRunnable, 50);
					isSendLocation = false;
				}else{ 
					// On rejection the read is cancelled and the poller never starts, so the
					// dialog waits for the back key.
					ped.PedCancleReadKey();
					Toast.makeText(mContext, "密码键盘启动失败！", 3000).show();
				}
		        
				break;
		    }
		}
	};
	/********************************************************************************************************************
	 * 给解锁屏设置按键值
	 */
	
	private void setkeyboard(byte keyLayout[])
	{
		// Same parse as sendKeyLayoutMsg: skip four characters, then two per key.
		String str = BCDHelper.bcdToString(keyLayout, 0, keyLayout.length);
		str = str.substring(4);
		
		for(int i=0;i<btnCount;i++)
		{
			figures.add(map.get(str.substring(0, 2)));
			str = str.substring(2);
		}
		
		int e = 0;
		for(e = 0; e < figures.size(); e++)
		{
			// Labels are set in slot order, pairing figures[e] with figureBtns[e].
			figureBtns.get(e).setText(figures.get(e));
			if(figureBtns.get(e).getText().equals("取消")||figureBtns.get(e).getText().equals("ESC")||figureBtns.get(e).getText().equals("Cancel"))
			{
				// The cancel key clears the typed text and password but does not end the dialog.
				figureBtns.get(e).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!password.toString().equals(""))
						{
							password.delete(0, password.length());
						}
						mTextView.setText("");
						if(popupWindow!=null) popupWindow.dismiss();
						isSendLocation = false;
					}
				});
			}
			// The delete key is made visible when there are 13 keys and it carries the delete
			// label, or whenever it reads Del or del.
			if((btnCount == 13 && figureBtns.get(e).getText().equals("删除"))||figureBtns.get(e).getText().equals("Del")||figureBtns.get(e).getText().equals("del"))
			{
				figureBtns.get(e).setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	
	private void findAddView(Window view, String id) {
		figureBtns.add((Button) view.findViewById(mContext.getResources().getIdentifier(id, "id", mContext.getPackageName())));
	}
	
	/**
	 * Cuts the value to 16 bits, high byte first: 300 is 0x012C, giving bytes {0x01, 0x2C} and
	 * their string form from BCDHelper.bcdToString.
	 */
	private String decToHex(int dec)
	{
		short shortint = (short)dec;
		byte[] bytes = new byte[2];
		bytes[1] = (byte)(shortint&0xFF);
		bytes[0] = (byte)(shortint>>>8);
		return BCDHelper.bcdToString(bytes, 0, bytes.length);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Runs on both gain and loss of focus while the flag is set; by then the buttons are laid
		// out, so sizes and screen positions are real. Success clears the flag so the upload
		// happens once; a failure leaves it set for the next focus change.
		if(isSendLocation){
			int w;
			int h;
			int left, top;
			int right,bottom;
			StringBuilder s = new StringBuilder();
			for(Button button : figureBtns)
				{
					int[] location = new int[4];
				    w = button.getWidth();
				    h = button.getHeight();
					button.getLocationOnScreen(location);
				    
					left = location[0];
					top = location[1];
					// Right and bottom come from position plus size: a button at x 40 with width
					// 100 gives left 40 and right 140.
					right = location[0] + w;
					bottom = location[1] + h;
					
					if(left == 0)
						s.append("0000");
					else 
						s.append(decToHex(left));
					if(top == 0)	
						s.append("0000");
					else 
						s.append(decToHex(top));
					if(right == 0)
						s.append("0000");
					else 
						s.append(decToHex(right));
					if(bottom == 0)
						s.append("0000");
					else 
						s.append(decToHex(bottom));
				}
			String button_point = null;
			if(btnCount==12) {
		 		button_point = "7360" + s.toString() + "74010003";
		 	}
		 	else if(btnCount==13) {
		 		button_point = "7368" + s.toString() + "74010003";
		 	}
			int ret = ped.PedSetKeyLayout_TP(BCDHelper.StrToBCD(button_point), button_point.length()/2);
			if(DebugFlag.isDebug) Log.d("SetKeyLayout", "ret = " + ret);
			if(ret == 0){
				myHandler = new Handler();
				myHandler.postDelayed(mRunnable, 50);
				isSendLocation = false;
			}
		}
	}
}
