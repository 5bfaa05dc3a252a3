package com.bw.spdev;

import android.os.SystemProperties;
import android.util.Log;

import com.bw.help.appfun.BCDHelper;
import com.bw.info.DebugFlag;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

/*
 * System function:
 */
public class SysCmd {
	/**
	 * Created eagerly when the class loads, so getInstance() never returns null and every caller
	 * shares this one instance.
	 */
	private static SysCmd cmd = new SysCmd();
	
	public static SysCmd getInstance() {
		return cmd;
	}
	
	private static native int GetCurrentDev();
	
	/*获取系统连接的spdev的设备路径，返回-1表示获取失败，其它表示正确，具体值根据硬件平台不同而不同
	 * @return: 	-1表示获取失败，其它表示正确，具体值根据硬件平台不同而不同
	 * 				如 87WA    返回3：/dev/ttyMUX3
	 * 				如 d11Pro   返回4：/dev/ttyMUX4
	 * 				其它平台返回5：/dev/ttyMUX5 
	*/
	public int SysGetCurrentDev() {
		// The value is a platform-dependent device number, not a status code; only -1 means
		// failure.
		return GetCurrentDev();
	}
	
	/**
	 * The spdev starts at 115200 after power-up, so calls made before this one must use that rate.
	 */
	private static native int SetSpBaund(int baund);
	
	/*设置spdev的通讯波特率
	 * @iBaund:		输入参数，该系统所连接的spdev的设备波特率，特别注意的是，spdev上电波特率为   115200  
	 * @return: 	-1表示设置失败，0表示设置成功
	 * 				如 87WA  必须设置成960000 
	 * 				如 d11Pro   必须设置成115200
	 * 				其它平台没有规定
	*/
	public int SysSetSpBaund(int iBaund) {
		return SetSpBaund(iBaund);
	}
	
	
	private static native int SysSelfCheck(byte byBCardPosOrDoor);
	/*用于提供给硬件厂商检测系统键盘和系统相关硬件，包括所有IC卡、磁条卡、身份证、键盘的手动和自动测试
	 * @byBCardPosOrDoor: 输入参数，取值范围[1,3]，取值时，按如下说明取级联功能选项 
	 * 				1：仅支持手动测试
	 * 				2：仅支持自动测试
	 * 				3：支持自动和手动测试
	 * @return: 	-1表示失败，返回0表示成功
	*/
	public int SysSelfCheckFunction(byte CheckByte) {
		return SysSelfCheck(CheckByte);
	}
	
	
	private static native int SysSetPara(byte[] paraTlv, int paralen);
	/*获取硬件信息
	*@paraTlv:   [in] 输入参数，表示要获取的硬件信息
	*@paralen:       [in] 长度
	*@return:    0： 获取成功；
	*         -1： 获取失败
	*@备注 TLV示例 paraTlv[0]=0x87 paraTlv[1]=0x00  表示获取sp版本号
	*TLV示例 paraTlv表示 获取TP id和中断状态  paraTlv[0]=0xA0 paraTlv[1]=0x00
	*示例 paraTlv[0]=0xA1 paraTlv[1]=0x00
	*示例 paraTlv[0]=0x35 paraTlv[1]=0x00 表示获取主板序列号
	*示例 paraTlv[0]=0x3d paraTlv[1]=0x00 表示获取0xb2指令
	*TLV示例 paraTlv表示 
	*paraTlv[0]~paraTlv[3]	0xB4 00 31 01	表示再次测试
	*paraTlv[0]~paraTlv[3]	0xB4 00 31 02	表示关闭磁场
	*paraTlv[0]~paraTlv[3]	0xB4 00 31 03	表示打开磁场
	*paraTlv[0]~paraTlv[3]	0xB4 00 31 04	表示获取测试结果
	*paraTlv[0]~paraTlv[3]	0xB4 00 31 05	表示获取sp侧固件版本
	*paraTlv[0]~paraTlv[3]	0xB4 00 31 06	表示获取001指令，管理天线卡槽
	*paraTlv[0]~paraTlv[3]	0xB4 00 31 07	表示获取002指令，服务天线Shell公安测试，高频天线自带测试
	*paraTlv[0]~paraTlv[3]	0xB4 00 31 08	表示获取001指令，管理天线Shell公安测试，低频天线自带测试
	 * 	7 	OK；
	 * 	-1 	失败
	*/
	public int SysSetParaFunction(byte[] paraTlv, int paralen) {
		return SysSetPara(paraTlv, paralen);
	}
	
	private static native int SysUnLock();
	
	/*解锁系统函数API，带返回值，返回0表示系统解锁成功，-1表示系统解锁失败
	 * @return:  函数返回0表示终端解锁成功，-1表示终端解锁失败。
	*/
	public int SysUnLockFunction() {
		// Reads ro.config.postty through reflection on SystemProperties. Any reflection or invoke
		// failure makes this return -1 without attempting the unlock.
		String postty = null;
		try {
			@SuppressWarnings("rawtypes")
			Class c = Class.forName("android.os.SystemProperties");
			@SuppressWarnings("unchecked")
			Method get = c.getMethod("get", String.class);

			postty = (String) get.invoke(c, "ro.config.postty");
			// A missing or empty property falls through to the native unlock.
			if ((postty == null) || (postty.isEmpty())) {
				return SysUnLock();
			}

			if (postty.length() == 0) {
				return SysUnLock();
			}
			// On the /dev/ttyMUX1 path this reports success (0) and never calls the native unlock.
			if (postty.compareTo("/dev/ttyMUX1") == 0) {
				return 0;
			}
			
			return SysUnLock();
		} catch (Exception e) {
			return -1;
		}
	}

	private static native int SysActSecurityFun(byte[] pBuf);

	/*激活开关盖检测安全功能，调用后终端必须进入安全锁死状态，
	 * 该状态下除了磁条卡、shell相关逻辑外，其余IC、PCI等其他硬件功能必须全部被锁死。
	 * 同SetAutoPowerOff接口一样，断电后，亦不可解除该安全状态保护
	 * 除非调用SysUnLock进行终端解锁动作。
	 * @pBuf   [in]数字签名证书私钥
	 * @return  	-801 		参数错误 
	 * 				-802	 	Shell上没有关盖或者传感器没有被激活
	*/
	public int SysActSecurity(byte[] pBuf) {
		return SysActSecurityFun(pBuf);
	}
	
	private static native int SysSensorCheckFun(byte[] pBuf);
	/*传感器检测函数，检测前检查Sp是否关盖
	 * @pBuf   [in]数字签名证书私钥
	 * @return 		-805 					SysSensorCheckFun函数执行失败 
	 * 				-806 					SysSensorCheckFun函数执行成功	
	*/
	public int SysSensorCheck(byte[] pBuf) {
		return SysSensorCheckFun(pBuf);
	}

	private static native int SysActSecurityFunEXT(String postty, byte[] pBuf);
	/*激活Shell上的特定磁铁或特定开关盖功能，如果激活失败，必须返回激活失败的状态
	 * @channel		[in] 字符串内容	
	 *					"/dev/ttyMUX0"  位置一 
	 *					"/dev/ttyMUX1"	位置二
	 *					"/dev/ttyMUX2"	位置三
	 *					"/dev/ttyMUX3"	位置四
	 *				激活方式
	 *					shell上位置一开关盖:	"/dev/ttyMUX0"  
	 *					shell上位置二开关盖：	"/dev/ttyMUX1"		
	 * @pBuf   [in]为数字签名证书私钥
	 * @return 		-801 		参数错误 
	 * 				-802	 	Shell上没有关盖或者传感器没有被激活
	*/
	public int SysActSecurityEXT(String channel, byte[] pBuf) {
		return SysActSecurityFunEXT(channel, pBuf);
	}
	
	private static native int SysSensorCheckFunEXT(byte[] pBuf);
	/*传感器检测函数，需要判断是否是安全环境，再进行传感器检测动作
	 * @pBuf   [in] 数字签名私钥 
	 * @return 			-803  SysSensorCheckFun函数执行失败
	 * 				-804  SysSensorCheckFun函数执行成功	
	*/
	public int SysSensorCheckEXT(byte[] pBuf) {
		return SysSensorCheckFunEXT(pBuf);
	}
	
	private static native int toGetLastErrNo();

	/*获取上一次操作结果返回值
	*@return 返回最后一次函数执行失败结果value
	*@备注 具体的返回值内容解释如下：
	* 	7:			OK；
	* 	< 0:			失败：
	* 	-602: 		秘钥版本错误；
	* 	-610: 		算法标识错误；
	* 	-614: 		输出长度超限；
	* 	-622: 		IC卡不存在
	* 	-623: 		IC卡未激活
	* 	-624: 		IC卡有错误
	* 	-626: 		IC卡通讯错误
	* 	-627: 		非法指令
	* 	-628: 		卡号长度错误
	* 	-629: 		卡操作错误
	* 	-640: 		电源异常
	* 	-647: 		不支持的TLV函数
	* 	-657: 		TLV编码错误
	* 	-803: 		SysSensorCheckFun函数执行失败
	* 	-804: 		SysSensorCheckFun函数执行成功
	* 	-806: 		SysSensorCheckFun函数执行成功
	* 	-807: 		密钥异常
	* 	-808: 		密钥读取失败
	*/
	public int GetLastErrNo() {
		return toGetLastErrNo();
	}
	
	private static native int toGetLastErrString(int errno, byte[] desc);
	
	/*获取输入错误码的错误描述
	 * @errno	错误码  
	 * @return  成功返回 错误描述（如@errno==0位OK）
	*/
	public String GetLastErrString(int the_errno) {
		// The native call fills at most this 1024-byte buffer, and its non-zero return is used as
		// the number of bytes to decode as UTF-8. A return of 0 gives null.
		byte[] pBuf = new byte[1024];
		int ret = toGetLastErrString(the_errno, pBuf );
		if( ret != 0 ) {
			String str = null ;
			try {
				str = new String(pBuf, 0, ret, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return str ;
		}
		return null ;
	}
	
	private static native int toSetCmdSendMaxWt(int maxWt);

	// 设定每个SPDEV 指令发送过程中 读状态字最大间隔时间，默认为5秒
	/*设定每个SPDEV 指令发送过程中 读状态字最大间隔时间，默认为5秒
	 * @maxwt  [in] 单位为毫秒，不能小于0
	 * @return >=0 设置成功  -1 设置失败
	*/
	public int SetCmdSendMaxWT(int maxwt) {
		// A negative wait is rejected here and never reaches the native layer.
		if (maxwt < 0)
			return -1;
		return toSetCmdSendMaxWt(maxwt);
	}

	private static native int toSetRspRecvMaxWt(int maxWt);

	// 设定每个SPDEV 指令发送过程中 读状态字和读应答字最大间隔时间，默认为5秒
	/*设定每个SPDEV 指令发送过程中 读状态字和读应答字最大间隔时间，默认为5秒
	 * @maxwt   [in] 单位为毫秒，不能小于0
	* @return		>=0 设置成功  -1 设置失败
	*/
	public int SetRspRecvMaxWT(int maxwt) {
		// Same rule as SetCmdSendMaxWT: a negative value returns -1 before the native call.
		if (maxwt < 0)
			return -1;
		return toSetRspRecvMaxWt(maxwt);
	}

	private static native void toInterruptCmd();

	/*用于停止SP当前指令，使端口上收到的所有字节作为指令接收，即SP终止当前指令，同时将后续数据当成新指令处理
	*/
	public void InterruptCmd() {
		toInterruptCmd();
	}

	private static native int GetSpVersion(byte[] version);

	/*返回SPDEV的版本版本：包括spdev device、boot、app
	 * @备注
	 * Uart\r\nSP Version:v0.3.2\r\n   串口版本
	 * I2c\r\nSP Version:v0.3.2\r\n    I2c版本
	 * App Version 1.0.7               App版本
	 * @return   	版本字符串，获取失败返回null
	*/
	public String SysGetSpVersion() {
		// Only -1 counts as failure. Any other return decodes the whole 300-byte buffer, including
		// unused trailing bytes.
		byte[] pCmd = new byte[300];
		int ret = SysGetSpVersion(pCmd);
		if (ret == -1)
			return null;
		
		try {
			// ISO-8859-1 maps each byte to exactly one char, so arbitrary bytes never fail to
			// decode.
			return new String(pCmd, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return "App Version 1.0.0";
	}
	
	/*获取SPDEV版本
	 * @info	[out] 版本信息
	 * @return   	-1 获取失败
	*/
	public int SysGetSpVersion(byte[] info) {
		// 设置app调试开关
		int debug_flag = SystemProperties.getInt("persist.sp.log.flag", 0);
		// Re-reads persist.sp.log.flag on every version query and passes it to the native debug
		// output. Java-side logging turns on only when the value is exactly 0xffff.
		getInstance().SetDebugOutType(debug_flag);
		if (debug_flag == 0xffff) {
			DebugFlag.isDebug = true;
		} else {
			DebugFlag.isDebug = false;
		}
		
		return GetSpVersion(info);
	}

	private static native int SpTimer_GetSpTime(byte[] time);
	private static native int SpTimer_SetSpTime(byte[] time);
	
	/*设置SPDEV时间 
	 * @time  [in] bcd时间，格式是"YYYYMMDDHHmmss"
	*/
	public int SysSetSpTime(byte[] time) {
		return SpTimer_SetSpTime(time);
	}
	
	/*获取SPDEV时间
	 * @time	[out] bcd时间，格式是"YYYYMMDDHHmmss" 
	*/
	public int SysGetSpTime(byte[] time) {
		return SpTimer_GetSpTime(time);
	}
	
	private static native int LedFlash(int led, int onMs, int offMs);
	/*控制指定LED灯的闪烁时间,该函数暂未实现，Led时间固定为1000毫秒
	 * @led   [in] 指定LED 
						LED_RED : 红 
						LED_YELLOW : 黄 
						LED_GREEN : 绿 
						LED_BLUE : 蓝 
	 * @onMs			  [in]  >= 0
	 * @offMs			[in] >= 0
	 * @return 	-1：失败 	>=: 成功
	*/
	public int SysLedFlash(int Led, int onT, int offT) {
		return LedFlash(Led, onT, offT);
	}
	
	
	private static native int LedOnFun(int led);
	/*驱动led灯
	 * @led		LED_RED / LED_YELLOW / LED_GREEN / LED_BLUE
	*/
	public int SysLedOn(int led) {
		return LedOnFun(led);
	}
	
	private static native int LenOffFun(int led);
	/*关闭led灯
	 * @led 	LED_RED / LED_YELLOW / LED_GREEN / LED_BLUE
	*/
	public int SysLedOff(int led) {
		return LenOffFun(led);
	}
	
	private static native int BeepOffFun();
	/*关闭Beep灯   
	*/
	public int SysBeepOff() {
		return BeepOffFun();
	}
	
	private static native int BeepOnFun(int freq, int timeMs);
	/*Beep鸣响
	 * @freq  [in]Beep频率
	 * @time_ms		 [in]Beep鸣响时间，单位毫秒 
	*/
	public int SysBeepOn(int freq, int time_ms) {
		return BeepOnFun(freq, time_ms);
	}
	
	private static native int SysGetParaResultFunc(byte[] rest, int maxLen);
	private int GetParaResultFunc(byte[] rest, int maxlen) {
		return SysGetParaResultFunc(rest, maxlen);
	}
	
	public int SetRFRegister_A(byte regAddr, byte val){
		byte[] cmd = new byte[6];
		// cmd[1] holds the count of bytes that follow it (0x3d, 0x02, reg, val = 4), so the 6
		// bytes sent are 2 + 4.
		cmd[0] = (byte)0x83;
		cmd[1] = (byte)0x04;
		cmd[2] = (byte)0x3d;
		cmd[3] = (byte)0x02;
		cmd[4] = regAddr;
		cmd[5] = val;
		return SysSetPara(cmd, 6);
	}
	
	public int SetRFRegister_B(byte regAddr, byte val){
		// The same layout as SetRFRegister_A; only the byte at cmd[2] differs.
		byte[] cmd = new byte[6];
		cmd[0] = (byte)0x83;
		cmd[1] = (byte)0x04;
		cmd[2] = (byte)0x3e;
		cmd[3] = (byte)0x02;
		cmd[4] = regAddr;
		cmd[5] = val;
		return SysSetPara(cmd, 6);
	}
	
	//************************SP_95**************************//
	public int TestReadTPID(byte [] tpid, int I2C_W_datalen,byte [] I2C_W_data, int I2C_R_datalen, byte [] I2C_R_data){

		if (DebugFlag.isDebug) Log.d("", "TestReadTPID...");
		byte[] cmd = new byte[1024];
		byte[] rsp=new byte[32];
		// Total frame = 4 header/tag bytes + W + 2 + R. The extra 6 keeps that within the
		// 1024-byte cmd buffer.
		if(I2C_W_datalen+I2C_R_datalen+6>1024) return -1;
		int ipos=0;
		cmd[0] = (byte)0x88;
		// Length byte = bytes after it. For example, W=2 and R=1 gives 4+2+1 = 7 and ipos = 9 = 2
		// + 7. The value is cast to a byte, so sums above 255 do not fit in it.
		cmd[1] = (byte)(4+I2C_W_datalen+I2C_R_datalen);
		cmd[2] = (byte)0x21;
		cmd[3] = (byte)I2C_W_datalen;
		System.arraycopy(I2C_W_data, 0, cmd, 4, I2C_W_datalen);
		ipos = 4+I2C_W_datalen;
		cmd[ipos++] = 0x22;
		cmd[ipos++] = (byte)I2C_R_datalen;
		System.arraycopy(I2C_R_data, 0, cmd, ipos, I2C_R_datalen);
		ipos += I2C_R_datalen;

		// The device is created before the parameter is sent. The reply is fetched only after
		// SysSetPara returns 0.
		SpDev.getInstance().SpDevCreate();
		if(0 == SysSetPara(cmd, ipos)){
			if (DebugFlag.isDebug) Log.d("", "GetParaResultFunc...");
			if(0 == GetParaResultFunc( rsp, 32)){
				if(tpid.length < rsp[1] || rsp[1] < 0 || rsp[0] != (byte)0x22) return -1;
				// The reply layout is rsp[0] = tag, rsp[1] = data length, data from rsp[2]. At
				// most 32 bytes are read.
				System.arraycopy(rsp, 2, tpid, 0, rsp[1]);
				if (DebugFlag.isDebug) Log.d("GetParaResultFunc","rsp="+BCDHelper.hex2DebugHexString(rsp, 2+rsp[1]));
				if (DebugFlag.isDebug) Log.d("GetParaResultFunc","TP_id="+BCDHelper.hex2DebugHexString(tpid, rsp[1]));
				return 0;
			}
		} 
		return -1;
	}
	
	public int TestReadTPINT(byte [] INT){
		SpDev.getInstance().SpDevCreate();
		byte[] cmd = new byte[11];
		byte[] rsp=new byte[32];
		cmd[0] = (byte)0x88;
		// Length 3 covers the bytes that follow (0x23, 1, 0), so 5 bytes are sent.
		cmd[1] = (byte)3;
		cmd[2] = (byte)0x23;
		cmd[3] = (byte)1;
		cmd[4] = 0;
		if(0 == SysSetPara(cmd, 5)){
			if(0 == GetParaResultFunc( rsp, 32)){
				if(INT.length < rsp[1] || rsp[1] < 0 || rsp[0] != (byte)0x23) return -1;
				System.arraycopy(rsp, 2, INT, 0, rsp[1]);
				if (DebugFlag.isDebug) Log.d("GetParaResultFunc","rsp="+BCDHelper.hex2DebugHexString(rsp, 2+rsp[1]));
				if (DebugFlag.isDebug) Log.d("GetParaResultFunc","INT="+BCDHelper.hex2DebugHexString(INT, rsp[1]));
				return 0;
			}
		} 
		return -1;
	}
	//************************SP_95**************************//
	public static final int LED_RED = 128;
	public static final int LED_YELLOW = 64;
	public static final int LED_GREEN = 32;
	public static final int LED_BLUE = 16;
	
	private static native int SysSetDebugOutType(int type);
	
	public void SetDebugOutType(int type) {
		SysSetDebugOutType(type);
	}
	
	private static native int SysTtyWrite(byte[] pSndBuf, int offset, int bufLen);
	
	public int ComTtyWrite(byte [] psnd,int offset, int sndlen) {
		return SysTtyWrite(psnd, offset, sndlen);
	}
	
	private static native int SysTtyRead(byte[] pSndBuf, int bufLen, int timeoutMs);
	
	public int ComTtyRead(byte [] prcv, int maxlen, int timeout_ms) {
		return SysTtyRead(prcv, maxlen, timeout_ms);
	}
	
	private static native int SysTtyTrims(byte[] pSndBuf, int len, byte[] pRcvBuf, int maxSize, int timeout_ms);

	public int ComTtyTrims(byte [] psnd,int sndlen, byte[] prcv, int maxlen, int timeout_ms) {
		return SysTtyTrims(psnd, sndlen, prcv, maxlen, timeout_ms);
	}
}
