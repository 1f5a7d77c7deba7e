/*
 * Converts game events into text labels and submits them through DataSubmitter on a background
 * thread. Call setActivity, then init, which creates the DataSubmitter instance that each sender
 * thread gets through getInstance. Each sendData call interrupts any previous sender still running
 * and starts a new one that maps index and data to a label; unmatched values produce an empty
 * label, and nothing is sent.
 */
package com.calvotor.CrazyTaxi;

import android.app.Activity;

import com.torvomex.tools.DataSubmitter;

public class CrazyTaxiGatherManager
{
	/**
	 * Event kinds for sendData's index; each one selects how data is decoded.
	 */
	public final static int GATHER_GAMEMODE = 0;
	public final static int GATHER_DRIVER 	= 1;
	public final static int GATHER_MONEY  	= 2;
	public final static int GATHER_CHARGE 	= 3;
	
	private static Activity mActivity;
	private static Thread mThread;
	private static int mParam;
	
	public static void setActivity(Activity activity) {
		mActivity = activity;
	}
	
	public static void init(int params) 
	{
		mParam = params;
        DataSubmitter.newInstance(mActivity, "1401", "2", "1.0.0.1");
	}

	/**
	 * Always returns true, since submission happens later on the new thread. interrupt only sets a
	 * flag, so an earlier submit already under way can still complete.
	 */
	public static boolean sendData(final int index, final int data) 
	{
		if (mThread != null && mThread.isAlive())
		{
			mThread.interrupt();
		}
		
		mThread = null;
		
		mThread = new Thread(new Runnable()
		{
			@Override
			public void run() {
				try{
					String rc = "";
					String str = "";
					if (index == GATHER_GAMEMODE)
					{
						// Game mode packs the mode into the hundreds and the option into the
						// units. For example, 203 gives 203/100 = 2 (second mode) and 203%100 = 3
						// (third option label). A unit value outside 1 to 4 sends only the mode
						// label.
						if (data/100 == 1)
						{
							rc = "街机模式";
							switch (data%100)
							{
								case 1:
									rc += "街机规则";
									break;
								case 2:
									rc += "三分钟";
									break;
								case 3:
									rc += "五分钟";
									break;
								case 4:
									rc += "十分钟";
									break;
							}
						}
						else if (data/100 == 2)
						{
							rc = "原创模式";
							switch (data%100)
							{
								case 1:
									rc += "街机规则";
									break;
								case 2:
									rc += "三分钟";
									break;
								case 3:
									rc += "五分钟";
									break;
								case 4:
									rc += "十分钟";
									break;
							}
						}
						else if (data/100 == 3)
						{
							// Mode 3 embeds the whole data value, not data%100, so 305 appears as
							// 305.
							rc = "疯狂魔盒" + data + "关";
						}
					}
					else if (index == GATHER_DRIVER)
					{
						rc = "选择司机";
						// Values 0 to 3 append a driver name; other values send only the prefix.
						switch (data)
						{
							case 0:
								rc += "AXEL";
								break;
							case 1:
								rc += "B.D.JOE";
								break;
							case 2:
								rc += "GENA";
								break;
							case 3:
								rc += "GUS";
								break;
						}
					}
					else if (index == GATHER_MONEY)
					{
						rc = "获得金钱";
						// Money is the only kind that sends a second field: the amount as a
						// decimal string.
						str = "" + data;
					}
					else if (index == GATHER_CHARGE)
					{
						// Values 0 to 8 pick a fixed label; any other value leaves rc empty, so
						// nothing is submitted.
						switch (data)
						{
							case 0:
								rc = "激活游戏";
								break;
							case 1:
								rc = "解锁B.D.JOE";
								break;
							case 2:
								rc = "解锁GENA";
								break;
							case 3:
								rc = "解锁GUS";
								break;
							case 4:
								rc = "解锁隐藏选项";
								break;
							case 5:
								rc = "直接过关";
								break;
							case 6:
								rc = "延长2分钟";
								break;
							case 7:
								rc = "延长10分钟";
								break;
							case 8:
								rc = "激活游戏并购买司机";
								break;
						}
					}
					else
					{
						rc = "";
					}
					
					// An empty label means index or data matched no case, so the submit is
					// skipped.
					if (!rc.equals(""))
					{
						System.out.println("submit: "+rc+" "+str);
						DataSubmitter.getInstance().submit(rc, str);
					}
					
		        }catch(Exception e) {
		        	// Any failure in building or submitting is only printed, and the thread ends.
		        	e.printStackTrace();
		        }
			}
		});
		
		mThread.start();
		return true;
	}
}
