package com.calvotor.sdk.agent.handler.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvotor.sdk.lib.util.Base64Coder;
import com.calvotor.sdk.util.SGLog;
import com.calvotor.sdk.util.SGSharedUtil;
import com.calvotor.sdk.util.SGSharedVars;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 *
 * SGMetricsHelper
 * Its a metrics helper class, it contains methods for the zipping and the encryption technique.
 */

public final class SGMetricsHelper {


    /**
     * logging tag */
    private static final String TAG = "SG_METRICS_HELPER : ";

    /**
     * compressASGZip : to compress the data to byte array
     *
     * @param data  byte array data
     * @return byte byte array data of the data which is processed for zipping.
     */

    private static byte[] compressASGZip(byte[] data) {

        byte[] compressedData = null;

        if (null == data) {

            throw new IllegalArgumentException();
        }
        try {

            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            GZIPOutputStream zipOut = new GZIPOutputStream(bOut);
            zipOut.write(data);
            zipOut.close();
            compressedData = bOut.toByteArray();
            bOut.close();

        } catch (IOException ioE) {
            SGLog.logError(TAG, ioE.getMessage());
        }
        return compressedData;
    }

    /**
     * encryptAsAES : to encrypt the AES string
     *
     * @param segaAesKey  key used for the AES encryption
     * @param aesString aesString
     * @return String aesString after encryption.
     */


    private static String encryptAsAES(String segaAesKey, String aesString) {
        byte[] enc = null;
        String aesNonce = null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(getMD5(segaAesKey), "AES");

            // Instantiate the cipher

            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            enc = cipher.doFinal(aesString.getBytes());

        } catch (Exception ex) {
            SGLog.logError(TAG, ex.getMessage());
        }
        if (enc != null) {
            aesNonce = SGSharedUtil.convertToHex(enc);
        }
        return aesNonce;

    }



    /**
     * getMD5 : to fatch the md5 string
     *
     * @param input  input string
     * @return byte MD5 byte array
     */

    private static byte[] getMD5(String input) {
        byte[] md5Hash = null;
        try {
            byte[] bytesOfMessage = input.getBytes("UTF-8");

            MessageDigest md = MessageDigest.getInstance("MD5");

            md5Hash = md.digest(bytesOfMessage);

        } catch (Exception e) {

        }

        return md5Hash;
    }


    /**
     * constructHttpPost : to construct the http post
     *
     * @param params  params passed in the method
     * @param sharedVars  sharedVars for this package
     * @return HttpPost used to post the data to url.
     */


    public static HttpPost constructHttpPost(JSONObject params, SGSharedVars sharedVars) {
        String sigParamString = params.toString().replace("\\/", "/");
        HttpPost post = null;
        if (sigParamString != null && sigParamString.length() != 0) {
            post = new HttpPost("https://data.example/mtrs");
            post.setHeader("Content-Type", "application/x-www-form-urlencoded");

            String encodedParams = new String(Base64Coder.encode(compressASGZip(sigParamString.getBytes())));
            String metricsId = sharedVars.getKey("mat_id");

            String hashString = String.format("%s%s1.0android%d%s", metricsId, sharedVars.getSegaGameId(),
                    encodedParams.length(), sharedVars.getSegaAPIKey());
            String aesString = String.format("%s||%s||1.0||android||%d", metricsId, sharedVars.getSegaGameId(),
                    encodedParams.length());

            String requestString = String.format("l=%s&h=%s&p=%s",
                    URLEncoder.encode(encodedParams), SGSharedUtil.getSHA1(hashString), encryptAsAES("YOUR_METRICS_AES_KEY", aesString));

            try {
                post.setEntity(new StringEntity(requestString));
            } catch (UnsupportedEncodingException e) {
                SGLog.logError(TAG, "Unsupported Encoding" + e.getMessage());
            }
        }
        return post;
    }

    /**
     * getUserNetworkType : to check the user network type
     *
     * @param ctx  context of the application
     * @return byte network type: 0 for wifi, 1 for mobile, -1 when not connected.
     */

    public static byte getUserNetworkType(Context ctx) {

        byte userNetworkType = -1;
        boolean wifiConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check for wifi connection
        NetworkInfo activeNetInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (activeNetInfo != null && activeNetInfo.isAvailable()
                && activeNetInfo.isConnectedOrConnecting()) {
            wifiConnected = true;
            userNetworkType = 0;
        }

        if (!wifiConnected) {
            activeNetInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (activeNetInfo != null && activeNetInfo.isAvailable()
                    && activeNetInfo.isConnectedOrConnecting()) {
                userNetworkType = 1;
            }
        }

        return userNetworkType;
    }


}
