/*
 * Handles purchases by numbered charge point through ChargePlatform and reports each result to
 * native code as GL2JNILib.onCharged(point, result), where 1 means success and 0 means failure.
 * Before the game is activated, requests are redirected to an activation point. mIndex keeps the
 * point the player first asked for so the listener can report the result under that point. init
 * loads three saved counters from "local_data", sets up the platform and installs the listener.
 * Each change to a counter is followed by save. setActivity must be called before init.
 */
package com.calvotor.CrazyTaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.calvotor.mobile.platform.ChargeListener;
import com.calvotor.mobile.platform.ChargePlatform;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CrazyTaxiChargeManager {
	public final static boolean ENABLED = true;
	public final static int POINT_ACTIVATE_GAME = 0;
	public final static int POINT_UNLOCK_BDJOE = 1;
	public final static int POINT_UNLOCK_GENA = 2;
	public final static int POINT_UNLOCK_GUS = 3;
	public final static int POINT_UNLOCK_SPECIAL = 4;
	public final static int POINT_PASS_STAGE = 5;
	public final static int POINT_EXTEND_2_MIN = 6;
	public final static int POINT_EXTEND_10_MIN = 7;
	public final static int POINT_ACTIVATE_AND_UNLOCK = 8;
	public final static int POINT_UNLOCK_HINT = 9;
	public final static int POINT_UNLOCK_RANK_A = 10;

	private static Activity mActivity = null;

	private static int mParam = 0;

	private static ChargeListener mListener = null;
	/**
	 * Incremented each time an activation charge fails that was taken in place of a 2-minute
	 * extension.
	 */
	private static int mTrialTimes = 0;
	/**
	 * The driver point (1 to 3) paid for through POINT_ACTIVATE_AND_UNLOCK. isChargedByIndex
	 * treats it as owned while the game is activated.
	 */
	private static int mFreeDriver = 0;
	/**
	 * Revives left. A successful extension charge on an activated game sets this to 2, and each
	 * confirmed revive lowers it by one.
	 */
	private static int mReviveNum = 0;

	/**
	 * Set to -1 by every chargeByIndex call, then set to the original point when a request is
	 * replaced. The listener callbacks read it.
	 */
	private static int mIndex = 0;

	public static void setActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * load runs before the platform and listener are set up, so the counters are in place before
	 * any callback can change and save them.
	 */
	public static void init(final int param) {
		mParam = param;
		load();
		ChargePlatform.init(mActivity);
		ChargePlatform.setHoldOnLogicEvent(false);
		ChargePlatform.setChargeDialogEventHide(true);
		mListener = new ChargeListener() {
			@Override
			public void chargeStart(int index) {
			}

			@Override
			public void chargeSuccessed(int index) {
				CrazyTaxiGatherManager.sendData(CrazyTaxiGatherManager.GATHER_CHARGE, index);
				// Example: a player who has not activated the game picks driver 2. chargeByIndex
				// sets mIndex to 2 and charges point 8. On success, mFreeDriver becomes 2 and is
				// saved, and native code is told point 2 succeeded.
				if (index == POINT_ACTIVATE_AND_UNLOCK) {
					mFreeDriver = mIndex;
					save();
					GL2JNILib.onCharged(mIndex, 1);
				} else {
					// An extension redirected to activation arrives here with index 0 and mIndex
					// 6, and is reported as point 6. Revives are granted only when the charged
					// point itself was 6, which is the showInfo path on an activated game.
					if (mIndex == POINT_EXTEND_2_MIN) {
						GL2JNILib.onCharged(mIndex, 1);
						if (isActivated() && index == POINT_EXTEND_2_MIN)
							mReviveNum = 2;
						save();
					} else
						GL2JNILib.onCharged(index, 1);
				}
				// A download check follows a successful activation, except when that activation
				// was bought in place of an extension.
				if ((index == POINT_ACTIVATE_GAME || index == POINT_ACTIVATE_AND_UNLOCK) && mIndex != POINT_EXTEND_2_MIN)
					CrazyTaxiDownloadManager.checkDownload(0, true);
			}

			@Override
			public void chargeExit(int exitCode) {
			}

			@Override
			public void chargeFailed(int index) {
				// Other failures are reported under the point actually charged. A failed driver
				// redirect is therefore reported as point 8, not as the driver.
				if (index == POINT_ACTIVATE_GAME && mIndex == POINT_EXTEND_2_MIN) {
					mTrialTimes++;
					save();
					GL2JNILib.onCharged(mIndex, 0);
				} else
					GL2JNILib.onCharged(index, 0);
			}

			@Override
			public void chargeStateChange(String state, int index) {
			}

		};
		ChargePlatform.setListener(mListener);
	}

	public static boolean isActivated() {
		return ChargePlatform.isChargedByIndex(POINT_ACTIVATE_GAME) || ChargePlatform.isChargedByIndex(POINT_ACTIVATE_AND_UNLOCK);
	}

	public static int getTrialTimes() {
		return mTrialTimes;
	}

	/**
	 * Returns 1 or 0 for native code. Activation counts if either activation point was charged. A
	 * driver counts as owned if it is the free driver and the game is activated. Every other point
	 * is checked with the platform.
	 */
	public static int isChargedByIndex(int index) {
		if (index == POINT_ACTIVATE_GAME)
			return isActivated() ? 1 : 0;
		if (index >= POINT_UNLOCK_BDJOE && index <= POINT_UNLOCK_GUS && mFreeDriver == index && isActivated())
			return 1;
		return ChargePlatform.isChargedByIndex(index) ? 1 : 0;
	}

	/**
	 * Returns 1 only when ChargePlatform.chargeByIndex returns true. Points 4, 9 and 10 are never
	 * charged: they are reported as failed at once, and 9 and 10 also show a message first.
	 */
	public static int chargeByIndex(int index) {
		mIndex = -1;
		if (index == POINT_UNLOCK_SPECIAL)
			GL2JNILib.onCharged(POINT_UNLOCK_SPECIAL, 0);
		else if (index == POINT_UNLOCK_HINT) {
			messageUnlockAll();
			GL2JNILib.onCharged(POINT_UNLOCK_HINT, 0);
		} else if (index == POINT_UNLOCK_RANK_A) {
			messageUnlockRankA();
			GL2JNILib.onCharged(POINT_UNLOCK_RANK_A, 0);
		} else {
			// Without activation, purchases are redirected to an activation charge point
			if (index > 0 && !isActivated()) {
				// Drivers 1 to 3 become the combined point 8, and the extension becomes activation
				// with mIndex kept. Any other point above 0 becomes plain activation with mIndex
				// left at -1, so its result is reported as point 0. Point 0 itself goes straight
				// to the platform.
				if (index >= POINT_UNLOCK_BDJOE && index <= POINT_UNLOCK_GUS) {
					mIndex = index;
					index = POINT_ACTIVATE_AND_UNLOCK;
				} else if (index == POINT_EXTEND_2_MIN) {
					mIndex = POINT_EXTEND_2_MIN;
					index = POINT_ACTIVATE_GAME;
				} else
					index = POINT_ACTIVATE_GAME;
			} else if (index == POINT_EXTEND_2_MIN) {
				// On an activated game the extension is not charged here. If revives are left, the
				// revive prompt is shown; otherwise showInfo asks first. Both paths return 0
				// because the result comes later through onCharged.
				if (mReviveNum > 0) {
					showReviveMessage();
					return 0;
				}
				mIndex = POINT_EXTEND_2_MIN;
				showInfo();
				return 0;
			}
			return ChargePlatform.chargeByIndex(index) ? 1 : 0;
		}
		return 0;
	}

	/**
	 * OK charges point 6 directly while mIndex is 6, so a success grants 2 revives. Cancel reports
	 * point 6 as failed.
	 */
	private static void showInfo() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mActivity)
				.setMessage("原地复活，附赠90秒畅玩时间！4元可购买3次复活机会。")
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						ChargePlatform.chargeByIndex(POINT_EXTEND_2_MIN);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						GL2JNILib.onCharged(POINT_EXTEND_2_MIN, 0);
					}
				})
				.show();
			}
		});
	}

	/**
	 * Confirming sends result code 2 for point 6, spends one revive and saves. The message shows
	 * the count at the moment the dialog was built.
	 */
	private static void showReviveMessage() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mActivity)
				.setMessage("您还有" + mReviveNum + "次复活机会是否使用")
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						GL2JNILib.onCharged(POINT_EXTEND_2_MIN, 2);
						mReviveNum--;
						save();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						GL2JNILib.onCharged(POINT_EXTEND_2_MIN, 0);
					}
				})
				.show();
			}
		});
	}

	/**
	 * Offers a 2-minute or a 10-minute extension charge. Cancel reports point 6 as failed.
	 */
	private static void chargeExtendTime() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mActivity)
				.setMessage("限时太短了不过瘾怎么办？没关系，快来延长时间赚取更多小费吧！")
				.setCancelable(false)
				.setPositiveButton("2元延长2分钟", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						ChargePlatform.chargeByIndex(POINT_EXTEND_2_MIN);
					}
				})
				.setNeutralButton("5元延长10分钟", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						ChargePlatform.chargeByIndex(POINT_EXTEND_10_MIN);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						GL2JNILib.onCharged(POINT_EXTEND_2_MIN, 0);
					}
				})
				.show();
			}
		});
	}

	/**
	 * A dismiss-only notice. chargeByIndex has already reported the failure.
	 */
	private static void messageUnlockAll() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mActivity)
				.setMessage("您还稍显稚嫩，先完成“疯狂魔盒”的所有挑战再来尝试这个模式吧！")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
					}
				})
				.show();
			}
		});
	}

	private static void messageUnlockRankA() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mActivity)
				.setMessage("您的技巧仍显不足，请先在街机模式内达成5000分B评价")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
					}
				})
				.show();
			}
		});
	}

	/**
	 * Writes three ints in a fixed order: trials, free driver, revives. load must read them in the
	 * same order. Opening in MODE_PRIVATE replaces the file, and a write error is only printed.
	 */
	private static void save() {
		try {
			FileOutputStream fos = mActivity.openFileOutput("local_data", Activity.MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(fos);
			try {
				dos.writeInt(mTrialTimes);
				dos.writeInt(mFreeDriver);
				dos.writeInt(mReviveNum);
				dos.close();
				fos.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing file resets all three counters to 0. A short file throws EOFException, which keeps
	 * the fields read so far and leaves the rest unchanged.
	 */
	private static void load() {
		try {
			FileInputStream fis = mActivity.openFileInput("local_data");
			DataInputStream dis = new DataInputStream(fis);
			try {
				mTrialTimes = dis.readInt();
				mFreeDriver = dis.readInt();
				mReviveNum = dis.readInt();
				dis.close();
				fis.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		} catch(FileNotFoundException e) {
			mTrialTimes = 0;
			mFreeDriver = 0;
			mReviveNum = 0;
			e.printStackTrace();
		}
	}

	public static void clear() {
		mTrialTimes = 0;
		mFreeDriver = 0;
		mReviveNum = 0;
		save();
	}
}
