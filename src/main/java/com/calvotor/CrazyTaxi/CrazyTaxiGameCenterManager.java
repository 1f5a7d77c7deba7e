/*
 * Exposes the Amazon Games client as static methods for leaderboards, achievements and Whispersync
 * blob cloud saves. setActivity must come first, because every path uses mActivity. init posts
 * initGameCenter to the UI thread, which caches the three feature clients and then publishes
 * mAmazon. When the service reports ready, the callback starts initCloudSync; connection failures
 * show a toast. Score, achievement, save and overlay calls do nothing until mAmazon is set, and
 * their results arrive later in callbacks. Those callbacks mostly log, except onNewGameData, which
 * writes the downloaded blob to the private file crazytaxi_dc.
 */
package com.calvotor.CrazyTaxi;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.whispersync.SynchronizeBlobCallback;
import com.amazon.ags.api.whispersync.SynchronizeBlobProgressRequest;
import com.amazon.ags.api.whispersync.SynchronizeBlobRequest;
import com.amazon.ags.api.whispersync.WhisperSyncClient;
import com.amazon.ags.constants.whispersync.ConflictStrategy;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.EnumSet;

public class CrazyTaxiGameCenterManager
{
	/**
	 * Feature set passed to initialize; each entry has a matching client cached below.
	 */
	private static EnumSet<AmazonGamesFeature> mAmazonFeatures = EnumSet.of(
            AmazonGamesFeature.Achievements, 
            AmazonGamesFeature.Whispersync,
            AmazonGamesFeature.Leaderboards);
	/**
	 * volatile so that the write made on the UI thread in initGameCenter is seen by callers on
	 * other threads; a non-null value is the readiness flag for every guarded method.
	 */
	private static volatile AmazonGames mAmazon;
	private static LeaderboardsClient mLeaderboard;
	private static AchievementsClient mAchievement;
	private static WhisperSyncClient mCloudSync;
	
	/**
	 * Must be set through setActivity before init or any toast; it supplies the UI thread, the
	 * Application and the private save file.
	 */
	private static Activity mActivity;
	
	/**
	 * Service callbacks may arrive off the UI thread, so the toast is posted through runOnUiThread
	 * rather than shown directly.
	 */
	private static void showToast(final String message){
		mActivity.runOnUiThread(new Runnable(){
			public void run() {
				Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	public static void setActivity(Activity activity) {
		mActivity = activity;
	}
	
    /**
     * Returns at once with initialization only queued, so mAmazon stays null and guarded calls
     * return false until the posted runnable has run.
     */
    public static void init(final int params)
    {
    	mActivity.runOnUiThread(new Runnable(){
    		public void run() {
    	    	initGameCenter(params);
    		}
    	});
    }
	
	public static void initGameCenter(int params)
	{
		// Only params == 1 starts the service; any other value leaves every client null, so all
		// guarded methods return false or do nothing.
		if(params==1){
			AmazonGames amazon = AmazonGamesClient.initialize(mActivity.getApplication(), mAmazonCallback, mAmazonFeatures);
		    mLeaderboard = amazon.getLeaderboardsClient();
		    mAchievement = amazon.getAchievementsClient();
		    mCloudSync = amazon.getWhisperSyncClient();
		    // Assigned after the three clients so no caller can see mAmazon set while a client is
		    // still null.
		    mAmazon = amazon;
		}
	}
    /**
     * Receives the outcome of initialize: ready starts the first cloud sync, and a failure logs
     * and toasts the status name. Statuses not listed in the switch do nothing.
     */
    private static AmazonGamesCallback mAmazonCallback = new AmazonGamesCallback() {
        @Override
        public void onServiceReady() { 
        	System.out.println("onServiceReady GO!");
        	CrazyTaxiGameCenterManager.initCloudSync();
        }
        @Override
        public void onServiceNotReady(AmazonGamesStatus status) {

        	switch (status) {
            case CANNOT_AUTHORIZE:
            	System.out.println("onServiceNotReady CANNOT_AUTHORIZE");
            	showToast("Can not connect to GameCircle : CANNOT_AUTHORIZE");
                break;
            case CANNOT_BIND:
            	System.out.println("onServiceNotReady CANNOT_BIND");
            	showToast("Can not connect to GameCircle : CANNOT_BIND");
            	break;
            case NOT_AUTHENTICATED:
            	System.out.println("onServiceNotReady NOT_AUTHENTICATED");
            	showToast("Can not connect to GameCircle : NOT_AUTHENTICATED");
            	break;
            case NOT_AUTHORIZED:
            	System.out.println("onServiceNotReady NOT_AUTHORIZED");
            	showToast("Can not connect to GameCircle : NOT_AUTHORIZED");
            	break;
            case SERVICE_NOT_OPTED_IN:
            	System.out.println("onServiceNotReady SERVICE_NOT_OPTED_IN");
            	showToast("Can not connect to GameCircle : SERVICE_NOT_OPTED_IN");
            	break;
        	}
        }
    };
    
    /**
     * A true result means the submission was queued, not that it succeeded; the server result
     * arrives later in onComplete and is only logged.
     */
    public static boolean uploadScore(final String category, int score)
    {
    	boolean rc = false;
    	System.out.println("Upload score ["+category+"] "+score);
    	
    	// All clients are assigned before mAmazon, so a non-null mAmazon is the readiness test for
    	// each of them.
    	if (mAmazon != null)
    	{
	        mLeaderboard.submitScore(category, score, "user data")
	        		.setCallback(new AGResponseCallback<SubmitScoreResponse>() {
	            @Override
	            public void onComplete(final SubmitScoreResponse response) {
	                if (response.isError()) {
	                	System.out.println("Upload score failure!");
	                	printError(response.getError());
	                } else {
	                	System.out.println("Upload score success!");
	                }
	            }
	        });
	        rc = true;
    	}
    	
        return rc;
    }
    
    /**
     * Follows the same pattern as uploadScore: score is sent as the progress value for the named
     * achievement, and true only means the request was queued.
     */
    public static boolean unlockAchievement(final String achievement, int score)
    {
    	boolean rc = false;
    	System.out.println("Unlock achievement ["+achievement+"] "+score);
    	
    	if (mAmazon != null)
    	{
	    	//Unlock the achievement
	        mAchievement.updateProgress(achievement, score, "user data")
	        		.setCallback(new AGResponseCallback<UpdateProgressResponse>() {
	            @Override
	            public void onComplete(final UpdateProgressResponse response) {
	                if (response.isError()) {
	                	System.out.println("Unlock achievement failure!");
	                	printError(response.getError());
	                } else {
	                	System.out.println("Unlock achievement success!");
	                }
	            }
	        });
	        rc = true;
    	}
        return rc;	
    }
    
    /**
     * Shared by the requests from initCloudSync and cloudSync, so downloads from either path reach
     * onNewGameData.
     */
    private static SynchronizeBlobCallback mCloudSyncCallback = new SynchronizeBlobCallback(){
		public void onConflictDeferral() {
        	System.out.println("onConflictDeferral");
		}
		public void onSynchronizeFailure(ErrorCode error) {
        	System.out.println("onSynchronizeFailure");
			printError(error);
		}
		public void onGameUploadSuccess() {
        	System.out.println("onGameUploadSuccess");			
		}
		public void onAlreadySynchronized() {
        	System.out.println("onAlreadySynchronized");	
		}
		// Writes the whole blob to crazytaxi_dc, and MODE_PRIVATE replaces any earlier contents.
		// It returns true in every case, including null data or a write that threw.
		public boolean onNewGameData(byte[] data) {
			System.out.print("GameData:");
			if (data != null)
			{
				System.out.println("length "+data.length);
				try{
	    			FileOutputStream os = mActivity.openFileOutput("crazytaxi_dc", Context.MODE_PRIVATE);
	    			try {
	    				os.write(data);
	    				os.flush();
	    			} finally {
	    				// Closing in finally releases the stream even when write or flush throws.
	    				os.close();
	    			}
				}catch(Exception e){
					e.printStackTrace();
				}				
			}
			else
			{
				System.out.println("null");
			}
			return true;
		}
    };
    
    /**
     * Chooses the request by whether crazytaxi_dc can be opened. If it opens, a request with
     * default conflict handling is sent; if it throws, the catch sends one that prefers the cloud
     * copy. An exception from the first synchronize also lands in the catch. There is no mAmazon
     * check here, because it is reached from onServiceReady after the clients are set. It always
     * returns true.
     */
    public static boolean initCloudSync()
    {
    	boolean rc = false;

		try{
			mActivity.openFileInput("crazytaxi_dc").close();
			SynchronizeBlobRequest request = new SynchronizeBlobRequest(mCloudSyncCallback);
			mCloudSync.synchronize(request);
		} catch (Exception e){
			// No local save yet: take the cloud copy on conflict
			SynchronizeBlobRequest request = new SynchronizeBlobRequest(mCloudSyncCallback);
			request.setConflictStrategy(ConflictStrategy.AUTO_RESOLVE_TO_CLOUD);
			mCloudSync.synchronize(request);
		}		rc = true;
		
		return rc;
    }
    
    /**
     * Reads data.length before the readiness check, so data must be non-null. It returns false
     * only while mAmazon is null.
     */
    public static boolean cloudSync(byte[] data)
    {
        System.out.println("cloudSync:"+data.length);
        boolean result = false;
        
        if (mAmazon == null)
        {
            result = false;
        }
        else
        {
            SynchronizeBlobProgressRequest request = new SynchronizeBlobProgressRequest(mCloudSyncCallback);
            request.setData(data);
            // Labels the uploaded save with the current time from Date.toString.
            request.setDescription(new Date().toString());
            mCloudSync.synchronizeProgress(request);
            result = true;
        }
        
        return result;    	
    }

	/**
	 * Opens the overlay only once mAmazon is set; otherwise it just logs.
	 */
	public static void showLeaderboard()
	{
		System.out.println("showLeaderboard");
    	if (mAmazon != null)
    	{
    		mLeaderboard.showLeaderboardsOverlay();
    	}
	}

	/**
	 * Shows the achievements overlay only once mAmazon is set; otherwise it just logs.
	 */
	public static void showAchievemnet()
	{
		System.out.println("showAchievemnet");
    	if (mAmazon != null)
    	{
    		mAchievement.showAchievementsOverlay();
    	}	
	}
	
	/**
	 * Prints the error's name; codes not listed reach default and print nothing.
	 */
	public static void printError(ErrorCode error)
	{
		switch (error) {
	        case AUTHENTICATION_ERROR:
	        	System.out.println("ErrorCode: AUTHENTICATION_ERROR");
	        	break;
	        case CONNECTION_ERROR:
	        	System.out.println("ErrorCode: CONNECTION_ERROR");
	        	break;
	        case DATA_VALIDATION_ERROR:
	        	System.out.println("ErrorCode: DATA_VALIDATION_ERROR");
	        	break;
	        case IO_ERROR:
	        	System.out.println("ErrorCode: IO_ERROR");
	        	break;
	        case UNRECOVERABLE:
	        	System.out.println("ErrorCode: UNRECOVERABLE");
	        	break;
	        case SERVICE_NOT_READY:
	        	System.out.println("ErrorCode: SERVICE_NOT_READY");
	        	break;
	        case NONE:
	        	System.out.println("ErrorCode: NONE");
	        	break;
	        default:
	        	break;
	    }
	}

}
