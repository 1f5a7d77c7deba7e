/*
 * Queues named events, each with extra text and a timestamp, and a background thread posts them as
 * URL-encoded forms to a fixed endpoint along with device and install details. newInstance builds
 * one shared instance: it loads a saved uid from private storage and starts the ActionPool thread,
 * and submit then adds an Action to that pool. The pool saves pending actions to a private file,
 * retries them about every ten seconds while a network is available, and drops each one the server
 * answers with HTTP 200. While no uid is known, a numeric reply body is stored as the uid and sent
 * with later posts.
 */
package com.torvomex.tools;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DataSubmitter {
	
	/**
	 * Written into the headers of both the uid and the action.lst files; a file with any other
	 * value is ignored on load, so changing it discards the saved uid and queued actions.
	 */
	private static final int VERSION = 2; // 文件格式版本
	
	private static final String URL = "https://data.example/cy_root/interface.html"; // 提交数据的URL
	
	// URL中无需转义的字符，必须在系统参数编码之前初始化
	private static final boolean[] urlRule = new boolean[256];
	static {
        // Together with the four marks below, these 66 byte values are the only ones encodeURL
        // copies unchanged; every other byte becomes %XX.
        for (int i = 'a'; i <= 'z'; i++)
            urlRule[i] = true;
        for (int i = 'A'; i <= 'Z'; i++)
            urlRule[i] = true;
        for (int i = '0'; i <= '9'; i++)
            urlRule[i] = true;
        urlRule['-'] = true;
        urlRule['_'] = true;
        urlRule['.'] = true;
        urlRule['*'] = true;
    }
	
	// 系统参数
	private static final String OS;
	private static final String CPU;
	private static final String MODEL;
	private static final String MANUFACTURER;
	
	static {
	    // Read once at class load and stored already encoded, so Action.submit inserts them into
	    // the content string as they are.
	    OS = encodeURL("Android " + Build.VERSION.RELEASE);
	    CPU = encodeURL(Build.CPU_ABI);
	    MODEL = encodeURL(Build.MODEL);
	    MANUFACTURER = encodeURL(Build.MANUFACTURER);
	}
	
	/**
	 * Used as the Context for the connectivity check and for the private files; each later
	 * newInstance call replaces it.
	 */
	private Activity activity; // 主界面
	
	private ActionPool actionPool; // 提交事物
	
	private String pin; // 平台标识
	private String pid; // 包标识
	private String imei; // 移动设备识别码
	private String imsi; // 客户识别码
	private String version; // 版本标识
	private long firstInstallTime; // 安装时间
	private long lastUpdateTime; // 最后更新时间
	
	/**
	 * -1 means no uid is known yet; only in that state does Action.submit read a reply body.
	 */
	private long uid; // uid标识
	
	private static DataSubmitter instance = null;
	
	/**
	 * The first call constructs the instance; later calls overwrite the identity fields in place
	 * but keep the loaded uid, the queue and the running thread, so only one submission thread
	 * exists. A null imei or imsi is stored as an empty string.
	 */
	public static DataSubmitter newInstance(Activity activity, String pin, String pid, String version, long firstInstallTime, long lastUpdateTime, String imei, String imsi) {
		if (instance == null)
			instance = new DataSubmitter(activity, pin, pid, version, firstInstallTime, lastUpdateTime, imei, imsi);
		else {
			instance.activity = activity;
			instance.pin = encodeURL(pin);
			instance.pid = encodeURL(pid);
			instance.version = encodeURL(version);
			instance.firstInstallTime = firstInstallTime;
			instance.lastUpdateTime = lastUpdateTime;
			instance.imei = encodeURL(imei);
			instance.imsi = encodeURL(imsi);
		}
		return instance;
	}
	
	/**
	 * Posts made through this overload carry firstInstallTime=0, lastUpdateTime=0 and empty imei
	 * and imsi values.
	 */
	public static DataSubmitter newInstance(Activity activity, String pin, String pid, String version) {
		return newInstance(activity, pin, pid, version, 0, 0, null, null);
	}
	
	/**
	 * Returns null until newInstance has run once.
	 */
	public static DataSubmitter getInstance() {
		return instance;
	}
	
	private DataSubmitter(Activity activity, String pin, String pid, String version, long firstInstallTime, long lastUpdateTime, String imei, String imsi) {
		this.activity = activity;
		this.pin = encodeURL(pin);
		this.pid = encodeURL(pid);
		this.version = encodeURL(version);
		this.firstInstallTime = firstInstallTime;
		this.lastUpdateTime = lastUpdateTime;
		this.imei = encodeURL(imei);
		this.imsi = encodeURL(imsi);
		// Must run before the pool thread starts, because the first post already sends uid.
		loadUID();
		// The ActionPool constructor reloads action.lst before the thread runs, so actions left
		// from an earlier run are sent first.
		actionPool = new ActionPool(); // 启动提交线程
	    (new Thread(actionPool)).start();
	}
	
	/**
	 * Joins the atoms with commas and no escaping, e.g. {"a","b","c"} gives "a,b,c"; both a null
	 * and an empty array give "".
	 */
	public static String merge(String[] atoms) {
		if (atoms != null) {
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < atoms.length; i++) {
				buf.append(atoms[i]);
				if (i < atoms.length - 1)
					buf.append(',');
			}
			return buf.toString();
		}
		else
			return "";
	}
	
	/**
	 * action and extra are percent-encoded now, and the current time is stamped. If all 500 slots
	 * are full, add sends the action at once on the calling thread.
	 */
	public void submit(String action, String extra) {
		actionPool.add(new Action(encodeURL(action), encodeURL(extra), System.currentTimeMillis()));
	}
	
	// 判断在线状态
	private boolean isOnline() { // 返回是否可以访问网络
	    ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when there is no default network, which counts as
	    // offline.
	    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
	    if ((networkInfo != null) && (networkInfo.isAvailable())) // 网络已接通
	        return true;
	    else
	        return false;
	}
	
	// 读取uid
	private void loadUID() {
		// Reset first so that a missing file, a bad header or a read failure leaves uid at -1.
		uid = -1;
    	FileInputStream is = null;
    	DataInputStream dis = null;
    	try {
    		is = activity.openFileInput("uid");
    		dis = new DataInputStream(is);
    		// The header is the three bytes u, i, d followed by an int VERSION; the checks stop at
    		// the first mismatch and return, and the finally block still closes the streams.
    		if (dis.readByte() != 'u' || dis.readByte() != 'i' || dis.readByte() != 'd' || dis.readInt() != VERSION)
    			return;
    		uid = dis.readLong();
		}
		catch (FileNotFoundException exc) {
    		exc.printStackTrace();
    	}
    	catch (IOException exc) {
    		exc.printStackTrace();
    	}
    	finally {
			if (dis != null) {
				try {
					dis.close();
				}
				catch (IOException exc) {
					exc.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException exc) {
					exc.printStackTrace();
				}
			}
		}
    }
    
	// 保存uid
    private void saveUID() {
    	FileOutputStream os = null;
    	DataOutputStream dos = null;
    	try {
    		// MODE_PRIVATE replaces the file; the layout is 3 header bytes, a 4-byte version and
    		// an 8-byte uid, 15 bytes in all.
    		os = activity.openFileOutput("uid", Context.MODE_PRIVATE);
    		dos = new DataOutputStream(os);
    		dos.writeByte('u'); // 文件魔数
    		dos.writeByte('i');   
    		dos.writeByte('d');
    		dos.writeInt(VERSION); // 文件版本
    		dos.writeLong(uid);
    	}
    	catch (FileNotFoundException exc) {
    		exc.printStackTrace();
    	}
    	catch (IOException exc) {
    		exc.printStackTrace();
    	}
    	finally {
			if (dos != null) {
				try {
					dos.close();
				}
				catch (IOException exc) {
					exc.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				}
				catch (IOException exc) {
					exc.printStackTrace();
				}
			}
		}
    }
    
	/**
	 * Holds already-encoded values; millis is when submit was called, not when the post succeeds.
	 */
	private final class Action { // 提交事物
		
		public final String action; // 行为
		public final String extra; // 附加信息
		public final long millis; // 行为被提交的时间
		
		public Action(String action, String extra, long millis) {
			this.action = action;
			this.extra = extra;
			this.millis = millis;
		}
		
		/**
		 * Returns false when offline, on any non-200 status, or on any exception. Otherwise it
		 * returns true, even when the reply holds no usable uid.
		 */
		public boolean submit() {
            if (!isOnline()) // 不在线
            	return false;

            HttpURLConnection conn = null;
            OutputStream out = null;
            InputStream in = null;
           
            try {
            	URL url = new URL(URL);
                conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST"); //设置请求的方法
                conn.setConnectTimeout(30 * 1000); //连接超时的时间，单位是毫秒
                conn.setReadTimeout(30 * 1000); //读取数据超时的时间，单位是毫秒
                conn.setDoInput(true);
                conn.setDoOutput(true);
                
                // imei, imsi and version are read from the outer instance at send time, so a later
                // newInstance call changes them for actions already queued.
                String content = "os=" + OS + 
						"&cpu=" + CPU + 
						"&imei=" + imei + 
						"&imsi=" + imsi + 
						"&model=" + MODEL + 
						"&manufacturer=" + MANUFACTURER +
						"&firstInstallTime=" + firstInstallTime +
						"&lastUpdateTime=" + lastUpdateTime + 
						"&version=" + DataSubmitter.this.version +
                        "&action=" + action + 
                        "&extra=" + extra + 
                        "&millis=" + millis;
                // The Base64 text can contain +, / and =, none of which are in urlRule, so it is
                // percent-encoded again before going into the form.
                byte[] postData = ("pin=" + pin + "&pid=" + pid + "&uid=" + uid + "&content=" + encodeURL(encodeBASE64(content.getBytes("UTF-8")))).getBytes("UTF-8");

                conn.setRequestProperty("User-Agent", "Data Acquisition SDK");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // 以表单方式提交数据
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Accept-Language", "zh-cn");
                // Asks for an unencoded body, so the bytes read below match getContentLength.
                conn.setRequestProperty("Accept-Encoding", "identity"); // uid按原文读取
                conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
                conn.setRequestProperty("Connection", "Close");
                
                out = conn.getOutputStream(); // 得到一个输出流
         
                out.write(postData); //写入数据
                out.flush(); // 刷新一下输出流
                // Blocks until the status arrives; a timeout after 30 seconds throws and is caught
                // below, so the action stays queued.
                int resCode = conn.getResponseCode();
                if (resCode == HttpURLConnection.HTTP_OK) {
                	int length = conn.getContentLength();
                	// Only while no uid is known, and only for a declared length of 0 to 19, the
                	// digit count of Long.MAX_VALUE; -1 (unknown length) skips this. E.g. the body
                	// "12345" has length 5 and becomes uid 12345.
                	if (uid == -1 && length >= 0 && length <= String.valueOf(Long.MAX_VALUE).length()) { // 将收到的uid存储
                		in = conn.getInputStream(); // 提供数据
                    	postData = new byte[length];
                    	// A single read call that fills at most length bytes.
                    	in.read(postData);
                    	String strUid = new String(postData, "UTF-8");
                    	// isNumber rejects empty text and signs. A 19-digit value above
                    	// Long.MAX_VALUE makes parseLong throw, which lands in the catch block and
                    	// returns false.
                    	if (isNumber(strUid)) {
                    		uid = Long.parseLong(strUid);
                    		saveUID();
                    	}
                    }
                }
                else
                	return false;
            }
            catch(Exception e) {
            	e.printStackTrace();
            	return false;
            }
            finally {
            	if (out != null) {
		        	try {
						out.close();
					}
		        	catch (IOException exc) {
						exc.printStackTrace();
					}
            	}
            	if (in != null) {
		        	try {
		        		in.close();
					}
		        	catch (IOException exc) {
						exc.printStackTrace();
					}
            	}
				if (conn != null)
					conn.disconnect();
            }
            return true;
        }
	}
	
	/**
	 * A fixed array of 500 slots, where null marks a free slot. add fills slots from the caller's
	 * thread and update empties them from the pool thread.
	 */
	private class ActionPool implements Runnable { // 提交事物的线程
		
		private static final int SIZE = 500; // 保存的事物数量
		/**
		 * Pause after each send attempt, and the shortest sleep between passes.
		 */
		private static final long MIN_INTERVAL = 300; // 两次联网的最小间隔时间
		/**
		 * Target length of one pass plus its closing sleep.
		 */
		private static final long MAX_INTERVAL = 10000; // 联网的间隔时间
		
		private final Action[] list;
		
		/**
		 * Set by add and cleared by saveAct; tells update to write newly added entries to disk.
		 */
		private boolean updated = false;
		
		public ActionPool() {
			list = new Action[SIZE];
			loadAct();
		}
		
		// 读取事物
		private void loadAct() {
			FileInputStream is = null;
	    	DataInputStream dis = null;
	    	try {
	    		is = activity.openFileInput("action.lst");
	    		dis = new DataInputStream(is);
	    		if (dis.readByte() != 'a' || dis.readByte() != 'c' || dis.readByte() != 't' || dis.readInt() != VERSION)
	    			return;
	    		// size is the slot count that saveAct wrote. Each slot has a boolean flag,
	    		// followed by action, extra and millis only when the flag is true, so slot
	    		// positions are restored as saved.
	    		int size = dis.readInt();
	    		for (int i = 0; i < size; i++)
	    			if (dis.readBoolean())
	    				list[i] = new Action(dis.readUTF(), dis.readUTF(), dis.readLong());
			}
			catch (FileNotFoundException exc) {
	    		exc.printStackTrace();
	    	}
	    	catch (IOException exc) {
	    		exc.printStackTrace();
	    	}
	    	finally {
				if (dis != null) {
					try {
						dis.close();
					}
					catch (IOException exc) {
						exc.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					}
					catch (IOException exc) {
						exc.printStackTrace();
					}
				}
			}
		}
		
		// 保存事物
		private synchronized void saveAct() {
			FileOutputStream os = null;
	    	DataOutputStream dos = null;
	    	try {
	    		os = activity.openFileOutput("action.lst", Context.MODE_PRIVATE);
	    		dos = new DataOutputStream(os);
	    		dos.writeByte('a'); // 文件魔数
	    		dos.writeByte('c');   
	    		dos.writeByte('t');
	    		dos.writeInt(VERSION); // 文件版本
	    		dos.writeInt(list.length);
	    		for (int i = 0; i < list.length; i++) 
	    			if (list[i] == null)
	    				dos.writeBoolean(false);
	    			else {
	    				dos.writeBoolean(true);
	    				dos.writeUTF(list[i].action);
	    				dos.writeUTF(list[i].extra);
	    				dos.writeLong(list[i].millis);
	    			}
	    		// Cleared only after every slot is written, so a failed write leaves updated true
	    		// and the next pass tries again.
	    		updated = false;
	    	}
	    	catch (FileNotFoundException exc) {
	    		exc.printStackTrace();
	    	}
	    	catch (IOException exc) {
	    		exc.printStackTrace();
	    	}
	    	finally {
				if (dos != null) {
					try {
						dos.close();
					}
					catch (IOException exc) {
						exc.printStackTrace();
					}
				}
				if (os != null) {
					try {
						os.close();
					}
					catch (IOException exc) {
						exc.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * A null action is rejected. A new action takes the first free slot, so after removals
		 * slot order need not match submission order. When no slot is free, the action is sent
		 * once and never stored, whatever the result.
		 */
		public boolean add(Action action) {
			if (action == null)
				return false;
			synchronized (this) { // 与saveAct互斥
				for (int i = 0; i < list.length; i++)
					if (list[i] == null) {
						list[i] = action;
						updated = true;
						return true;
					}
			}
			// Same lock as update's pass, so this send waits until the current pass ends.
			synchronized (DataSubmitter.this) {
				action.submit();
			}
			return true;
		}
		
		/**
		 * One pass: if online, it tries each filled slot in index order and pauses 300 ms after
		 * each attempt. It then sleeps for the rest of 10 s, but at least 300 ms. E.g. three sends
		 * taking 1200 ms leave an 8800 ms sleep, and a 12 s pass leaves 300 ms.
		 */
		public void update() {
			long millis = System.currentTimeMillis();
			synchronized (DataSubmitter.this) {
				if (list.length > 0 && isOnline())
					for (int i = 0; i < list.length; i++) {
						if (list[i] != null) {
							if (list[i].submit()) {
								list[i] = null;
								// Saved after each success, so an action the server accepted is
								// off disk before the next attempt.
								saveAct();
							}
							try {
								Thread.sleep(MIN_INTERVAL);
							}
							catch (InterruptedException exc) {}
						}
					}
				millis = MAX_INTERVAL - (System.currentTimeMillis() - millis);
			}
			// Runs outside the outer lock; saveAct takes the pool lock itself.
			if (updated)
				saveAct();
			try {
				Thread.sleep(millis < MIN_INTERVAL ? MIN_INTERVAL : millis);
			}
			catch (InterruptedException exc) {}
		}
		
		/**
		 * No exit condition; an interrupt only cuts the current sleep short.
		 */
		public void run() {
			while (true) {
				update();
			}
		}
		
	}
	
	private static boolean isNumber(String num) {
		if (num != null && num.length() > 0) {
			for (int i = 0, len = num.length(); i < len; i++)
				if (!Character.isDigit(num.charAt(i)))
					return false;
			return true;
		}
		return false;
	}
	
	private static final char[] base64EncodingTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	
	/**
	 * Standard Base64: every 3 bytes become 4 characters. One leftover byte gives 2 characters
	 * plus "==", and two leftover bytes give 3 plus "=". E.g. the lone byte 0x4D gives indices
	 * 77>>>2 = 19 and (77<<4)&0x3f = 16. Empty input gives "".
	 */
	private static String encodeBASE64(byte[] plainText) {
		if (plainText != null) {
			StringBuilder buf = new StringBuilder();
			int[] textGroup = new int[3];
			for (int i = 0; i < plainText.length; ) {
				// Masking keeps bytes 0x80 to 0xFF from turning negative and carrying sign bits
				// into the shifts.
				textGroup[0] = plainText[i++] & 0xff; // 避免符号位陷阱
				if (i != plainText.length)
					textGroup[1] = plainText[i++] & 0xff;
				else {
					buf.append(base64EncodingTable[(textGroup[0] >>> 2) & 0x3f]);
					buf.append(base64EncodingTable[(textGroup[0] << 4) & 0x3f]);
					buf.append('=');
					buf.append('=');
					break;
				}
				if (i != plainText.length)
					textGroup[2] = plainText[i++] & 0xff;
				else {
					buf.append(base64EncodingTable[(textGroup[0] >>> 2) & 0x3f]);
					buf.append(base64EncodingTable[((textGroup[0] << 4) | (textGroup[1] >>> 4)) & 0x3f]);
					buf.append(base64EncodingTable[(textGroup[1] << 2) & 0x3f]);	
					buf.append('=');
					break;
				}
				buf.append(base64EncodingTable[(textGroup[0] >>> 2) & 0x3f]);
				buf.append(base64EncodingTable[((textGroup[0] << 4) | (textGroup[1] >>> 4)) & 0x3f]);
				buf.append(base64EncodingTable[((textGroup[1] << 2) | (textGroup[2] >>> 6)) & 0x3f]);	
				buf.append(base64EncodingTable[textGroup[2] & 0x3f]);
			}
			return buf.toString();
		}
		else
			return null;
	}
	
	/**
	 * A null string gives "" here, while the byte overload returns null for null. Text is encoded
	 * as UTF-8 bytes, so "a b" becomes "a%20b".
	 */
	private static String encodeURL(String plainText) {
		String result = "";
		try {
			if (plainText == null)
				result = "";
			else
			result = encodeURL(plainText.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException exc) {
			exc.printStackTrace();
		}
		return result;
	}
	
	private static String encodeURL(byte[] plainText) {
		if (plainText != null) {
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < plainText.length; i++) {
				int c = plainText[i];
				// Java bytes are signed, e.g. -1 becomes 255, so c can index urlRule.
				if (c < 0) // 去掉符号位，c只取[0-256)
					c += 256;
				if (urlRule[c])
					buf.append((char) c);
				else {
					buf.append('%');
					c &= 0xff;
					// Pads single-digit values, e.g. a newline 0x0A becomes "%0A" rather than
					// "%A".
					if (c < 16)
						buf.append('0');
					buf.append(Integer.toHexString(c).toUpperCase());
				}
			}
			return buf.toString();
		}
		else
			return null;
	}
	
}
