package com.calvotor.sdk.agent.handler.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;

import com.calvotor.sdk.agent.listener.SGWebLoginListener;
import com.calvotor.sdk.lib.fb.Facebook;
import com.calvotor.sdk.lib.fb.FacebookError;
import com.calvotor.sdk.lib.fb.Util;
import com.calvotor.sdk.util.SGHttpUtil;
import com.calvotor.sdk.util.SGLog;
import com.calvotor.sdk.util.SGSharedUtil;
import com.calvotor.sdk.util.SGSharedVars;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * SGIdentityHelper
 * Its a helper class for the SGIdentity call, it contains methods to build dialog and the UI components of the support for the identity ID.
 */

public class SGIdentityHelper {

    /* logging tag */
    private final static String TAG = "SG_IDENTITY_HELPER : ";


    /**
     * getFbAppId : returns facebook application id, the value is fatched from bundle.
     *
     * @param ctx  context of the application
     * @param sharedVars  sharedVars for this package
     * @return String facebook application id
     */

    public static String getFbAppId(Context ctx, SGSharedVars sharedVars) {
        Object appId = sharedVars.getBundle("com.calvotor.sdk.agent.fb_id");
        String fbAppId = appId == null ? null : "" + appId;

        if (fbAppId == null || fbAppId.trim().length() == 0) {
            throw new InvalidParameterException("No fb_app_id in manifest");
        } else if (!fbAppId.startsWith("fbappid-")) {
            throw new InvalidParameterException("fb_app_id key have to start with \"fbappid-\" ");
        } else {
            fbAppId = fbAppId.replace("fbappid-", "");
            if (fbAppId.length() == 0) {
                throw new InvalidParameterException("invalid fbappid in manifest");
            }
        }

        return fbAppId;
    }
    /**
     * constructUrlPrefixForSegaIdDialogBox : method to construct url prefix for dialog url
     *
     * @param sharedVars  sharedVars for this package
     * @return String : url prefix for dialog url
     */

    public static String constructUrlPrefixForSegaIdDialogBox(SGSharedVars sharedVars)
    {
        String preferedLanguage = Locale.getDefault().getLanguage();
        StringBuilder urlBuilder  = new StringBuilder();
        urlBuilder.append("https://pages.example/");
        urlBuilder.append("layer").append("/").append(sharedVars.getAppName()).append("/").append(preferedLanguage).append("/");

        return urlBuilder.toString();

    }

    /**
     * Method to get the more games url depending on current device orientation and language.
     *
     * @param sharedVars  sharedVars for this package
     * @param activity Activity instance
     * @return String : the more games url
     */
    public static String getMoreGamesUrl(SGSharedVars sharedVars, Activity activity) {
        StringBuilder urlBuilder = new StringBuilder("https://mmp.example/");
        urlBuilder.append("api").append("/").append("get").append("/").append("ctype").append("/").
                append("1").append("/").append("g").append("/").append(sharedVars.getSegaGameId()).append("/")
                .append("p").append("/").append("1").append("/").append("d").append("/").append("0").append("/").
                append("v").append("/").append(activity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT?2:1).
                append("/").append("l").append("/").append(activity.getResources().getConfiguration().locale.getLanguage());

        return urlBuilder.toString();
    }


    /**
     * getAndStoreMetricsId : get and store the metrics id for the logged in facebook user.
     *
     * @param facebook  facebook object
     * @param loginListener SGWebLoginListener
     * @param values Bundle values
     * @param uuid String uuid
     * @param sharedVars  sharedVars for this package
     */

    public static void getAndStoreMetricsId(Facebook facebook, final SGWebLoginListener loginListener, final Bundle values, String uuid, final SGSharedVars sharedVars) {

        try {
            String jsonUser = facebook.request("me");
            JSONObject obj = Util.parseJson(jsonUser);
            HashMap<String, String> keyValues = new HashMap<String, String>();
            keyValues.put("username", obj.optString("username"));
            keyValues.put("fb_email",obj.optString("email"));
            keyValues.put("fb_id", obj.optString("id"));
            sharedVars.storeKeyValues(keyValues);

            SGLog.logInfo(TAG, "fb_id" + obj.optString("id"));

            String uid = obj.optString("id");
            getAndStoreMetricsId(uid, loginListener, values, uuid, sharedVars);

        } catch (MalformedURLException e) {
            SGLog.logError(TAG, "Malformed URL: " + e.getMessage());
            if (loginListener != null) loginListener.onLoginError("Malformed URL: " + e.getMessage());

        } catch (IOException e) {
            SGLog.logError(TAG, e.getMessage());
            if (loginListener != null) loginListener.onLoginError("" + e.getMessage());

        } catch (JSONException e) {
            SGLog.logError(TAG, e.getMessage());
            if (loginListener != null) loginListener.onLoginError("" + e.getMessage());
        } catch (FacebookError fe) {
            SGLog.logError(TAG, fe.getMessage());
            if (loginListener != null) loginListener.onLoginError("" + fe.getMessage());
        }
    }



    /**
     * getAndStoreMetricsId : get and store the metrics id
     *
     * @param uid  user id
     * @param listener SGWebLoginListener
     * @param bundle Bundle value
     * @param uuid String uuid
     * @param sharedVars  sharedVars for this package
     */


    public static void getAndStoreMetricsId(String uid, final SGWebLoginListener listener, final Bundle bundle, String uuid, final SGSharedVars sharedVars) {
        sharedVars.clearMetricsId();
         String SIGN_STRING = "%s:android:%s:%s";
         String METRICS_ID_URI_SUFFIX = "gameId=%s&idType=%s&extID=%s&tag=%s&deviceCode=%s&platformCode=android&version=1.0&email=%s";
         final String body = String.format(METRICS_ID_URI_SUFFIX, sharedVars.getSegaGameId(),
                 1, uid, SGSharedUtil.getSHA1(String.format(SIGN_STRING,
                 sharedVars.getSegaGameId(), uid, sharedVars.getSegaAPIKey())), uuid, URLEncoder.encode(sharedVars.getKey("fb_email")));
         new Thread(new Runnable() {

             public void run() {
                 HttpPost post = new HttpPost("https://im.example/i2");
                 post.setHeader("Content-Type", "application/x-www-form-urlencoded");
                 try {
                     post.setEntity(new StringEntity(body));
                     HttpResponse res = SGHttpUtil.execute(post);
                     if (res.getStatusLine().getStatusCode() == 200) {
                         HttpEntity entity = res.getEntity();
                         if (entity != null) {

                             sharedVars.checkAndStoreMetricsId(SGSharedUtil.getResponseBody(entity));
                             if (listener != null) {
                                 listener.onLoginComplete(bundle);
                             }
                         }
                     } else {
                         if (listener != null) {
                             listener.onLoginError("HTTP Error" + res.getStatusLine().getStatusCode());
                         }
                     }
                 } catch (Exception ex) {
                     SGLog.logInfo(TAG, "Failed to fetch metrics ID");
                     ex.printStackTrace();
                     if (listener != null) {
                         listener.onLoginError("HTTP Error" + ex.getLocalizedMessage());
                     }
                 }
             }
         }).start();

    }


    /**
     * showAlert : shows Dialog and takes 3 param as input, context, title ,message which needs to be put in alert dialog
     *
     * @param ctx Context of the app
     * @param title String title of the dialogbox
     * @param message String message of the alert
     */

    public static void showAlert(Context ctx, String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message)
                .setTitle(title)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        final AlertDialog alertDialog= builder.create();
        alertDialog.show();
    }
    /*
     *
     *
     * Purpose: for showing alert dialog alert.
     * Parameters : context, title, message
     *
     */


    public static void showAlertForLoginAndLogout(Context ctx, String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message)
                .setTitle(title)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        final AlertDialog alertDialog= builder.create();
        alertDialog.show();
    }



    /**
     * getResponse : Getting response after executing the url
     *
     * @param url  Url to request
     * @return String response of the url
     */

    public static String getResponse(String url)
    {
        String response = null;

        try {
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Content-Type", "application/json");
            HttpResponse res = SGHttpUtil.execute(httpGet);
            String body = EntityUtils.toString(res.getEntity());
            if (res.getStatusLine().getStatusCode() != 200)
                throw new IOException("HTTP Error" + res.getStatusLine().getStatusCode());
            JSONObject obj = Util.parseJson(body);

            response = obj.optString("message");
        } catch (FacebookError e) {
            SGLog.logError(TAG, "error while parsing facebook response:");
        } catch (Exception e) {
            SGLog.logError(TAG, "" + e.getMessage());
        }

        return response;

    }

    /**
     * checkSegaIdHostAvailability : check for the identity host availability
     *
     * @param host  the host name of the identity server
     * @return boolean true or false depending upon the availability of the host
     */

    public static boolean checkSegaIdHostAvailability(String host) {

        boolean isHostAvailable = false;
        Socket sock = new Socket();
        try {
            int port = 80;

            SocketAddress sockaddr = new InetSocketAddress(host, port);
            int timeoutMs = 5000;
            sock.connect(sockaddr, timeoutMs);
            isHostAvailable = sock.isConnected();

        } catch (IOException e) {
            SGLog.logError(TAG, "Exception in Host avaialability check");

        } finally {
            try {
                sock.close();
            } catch (IOException e) {

            }
        }
        return  isHostAvailable ;
    }
}
