/*
 * Cordova plugin that answers JavaScript actions: echo a string, share text through the system
 * chooser, store notification toggles, and register the device with a server. Registration reads a
 * JSON string from the default shared preferences, builds one pipe-separated line of Base64 fields
 * ending in an MD5 of the earlier fields, and posts it as a single form field. The "exec_reg"
 * action saves its id in the private preferences file, and setNotification registers with that
 * saved id, or with an empty id if none was saved. Both registering actions run on Cordova's
 * thread pool.
 */
package com.welmeno.plugin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.util.Log;

import com.welmeno.R;
import com.squareup.okhttp.internal.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FdKingPlugin extends CordovaPlugin {

    public static final String TAG = "com.live4dresut";
    private Context getApplicationContext() {
       return this.cordova.getActivity().getApplicationContext();
    }

    /**
     * Used both as the name of the private preferences file and as the key of the JSON entry that
     * exec_reg reads from the default preferences.
     */
    private static final String FDKING_PREF_KEY = "com.welmeno.prefs";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
     boolean retVal = true;
     if (action.equals("echo")) {
         // getString throws JSONException when args has no first element, and that exception
         // leaves execute.
         String message = args.getString(0);
         this.echo(message, callbackContext);
     }

     else if(action.equals("exec_reg")){
       final String arg = args.getString(0);
       // Kept as the id that setNotification registers with.
       getApplicationContext().getSharedPreferences(FDKING_PREF_KEY,Context.MODE_PRIVATE).edit().putString("regid", arg).commit();

       cordova.getThreadPool().execute(new Runnable() {
         @Override
         public void run() {
          exec_reg(arg); 
        }
      });
     }
     
     else if (action.equals("setNotification")) {
      final String arg = args.getString(0);
      // It registers too, so it runs off the calling thread like exec_reg.
      cordova.getThreadPool().execute(new Runnable() {
        @Override
        public void run() {
      if(setNotification(arg)){
         callbackContext.success();
     } else {
         callbackContext.error("");
     }
        }
      });
 }

 else if (action.equals("share")) {
    String arg = args.getString(0);
    this.share(arg);
}

else {
   retVal = false;
}

return retVal;
}

/**
 * Sends a fixed subject and the given text as the body of a plain-text ACTION_SEND intent.
 */
private void share (String msg){
    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);  
            sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "4D Results powered by draws.example\n");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
        cordova.getActivity().startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    private float getCorrectDpi(float dmDensityDpi, float dp)
    {
      // Scales by density over 3: dp 30 at density 480 gives 30 / 3 * 480 = 4800.
      return dp / 3f * dmDensityDpi ;
    }


    /**
     * Expects "name,value" pairs joined by "|". Returns exec_reg's result, or false when any step
     * throws.
     */
    private boolean setNotification(String msg){
        Boolean exec_reg = false;
        try{
           String arr[] = msg.split("\\|") ;
           SharedPreferences sp = this.getApplicationContext().getSharedPreferences(FDKING_PREF_KEY,Context.MODE_PRIVATE);
           Editor edit = sp.edit();
           Boolean notify_on = true;
           for (int i = 0; i < arr.length ; i++) {
             // A pair with no comma makes childArr[1] throw, which leads to a false return; pairs
             // handled earlier stay committed.
             String childArr[] = arr[i].split(",");
             String noty_name = childArr[0];
             String noty_value = childArr[1];
             // Once "notify_on,0" is among the pairs, every value is stored as "0", wherever it
             // stands: "a,1|notify_on,0|b,1" stores a=0, notify_on=0, b=0.
             if(noty_name.equalsIgnoreCase("notify_on")){
               if(noty_value.equalsIgnoreCase("0")){
                 notify_on = false;
             }
         }
       edit.putString(noty_name, noty_value );           
       edit.commit(); 
   }
   // A second pass is needed because pairs stored before "notify_on,0" was reached still hold
   // their own values.
   if(!notify_on){
     for (int i = 0; i < arr.length ; i++) {
       edit.putString(arr[i].split(",")[0], "0");
     }
     edit.commit();
   }

   exec_reg = this.exec_reg(sp.getString("regid", ""));

}catch(Exception e){
 e.printStackTrace();
}
return exec_reg;
}

/**
 * Returns false when the default preferences have no entry under FDKING_PREF_KEY; otherwise it
 * posts and returns true unless the post step throws.
 */
private boolean exec_reg(String regid){
  SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
  String pv = null;
  Object val = defaultPref.getAll().get(FDKING_PREF_KEY);
  Log.d(TAG, "regid > " + regid);
  pv = (String) val;
  Log.d(TAG,"pref_val > " + pv);
  if(pv == null){
   return false; 
}

String options = "";
String lang = "";
try{
  // Expects {"notificationSettings": {name: bool, ...}, "languageList": [{"code": ..., "selected":
  // bool}, ...]}. If parsing fails partway, the options and lang built so far are still sent.
  JSONObject jObject = new JSONObject(pv);
  JSONObject settings = jObject.optJSONObject("notificationSettings");
  JSONArray langlist = jObject.optJSONArray("languageList");
  boolean notify = settings.optBoolean("notify");
  Iterator<String> iter = settings.keys();
  // With notify true, {"notify":true,"finish":false} yields "notify,1|finish,0|" in the
  // JSONObject's key order. With notify false, every key gets ",0".
  while(iter.hasNext()){
     String key = iter.next();
     boolean bval = settings.getBoolean(key);
     if(notify){
        options += key + "," + ((bval) ? "1" : "0") + "|";
    }else{
        options += key + "," +  "0" + "|";
    }
}

// The first entry marked selected sets the language; later selected entries are ignored.
for(int i=0; i< langlist.length(); i++){
  JSONObject thislang = langlist.getJSONObject(i);
  if(thislang.getBoolean("selected")){
     lang = thislang.getString("code");
     break;
 }
}

Log.d(TAG,"options > " + options);
}catch(Exception e){
  e.printStackTrace();
}
// A chosen language also becomes the process default locale and the activity's resource locale.
if(!lang.isEmpty()){
    Locale locale = new Locale(lang); 
    Locale.setDefault(locale); 
    Configuration config = new Configuration(); 
    config.locale = locale; 
    cordova.getActivity().getBaseContext().getResources().updateConfiguration(config, cordova.getActivity().getBaseContext().getResources().getDisplayMetrics() );
}



HttpClient httpclient = new DefaultHttpClient();
// The target URL comes from the reg_add string resource.
HttpPost httppost = new HttpPost(getApplicationContext().getString(R.string.reg_add));
PackageManager pm = cordova.getActivity().getPackageManager();
String deviceId = Secure.getString(cordova.getActivity().getContentResolver(), Secure.ANDROID_ID);
String osVer = android.os.Build.VERSION.RELEASE;
try{
 // Field order: regid, options, account email, app version name, ANDROID_ID, device name, OS
 // release, language. Base64 output never contains "|", so the separators stay unambiguous.
 String data = encode(regid) + "|";
 
 data += encode(options) + "|";
 
 data += encode(getEmailId()) + "|";
 data += encode( pm.getPackageInfo(cordova.getActivity().getPackageName(), 0).versionName) + "|";
 data += encode(deviceId) + "|";
 data += encode(getDeviceName()) + "|";
 data += encode(osVer) + "|";
 data += encode(lang) + "|";
 // The digest covers every earlier field together with its trailing "|".
 data += encode(md5(data)); 

 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
 nameValuePairs.add(new BasicNameValuePair("deviceid", data));

 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
 // The response is only logged, so any status counts as success if execute does not throw.
 HttpResponse response = httpclient.execute(httppost);
 HttpEntity entity = response.getEntity();
 String responseString = EntityUtils.toString(entity, "UTF-8");
 Log.d(TAG,"responseString : " + responseString);
 return true;
}catch(Exception e){
  e.printStackTrace();
  return false;
}
}

/**
 * Returns the digest as 32 lowercase hex characters, or "" when MD5 is unavailable. The input
 * bytes use the platform default charset.
 */
private String md5(String s) {
    MessageDigest digest;
    try {
        digest = MessageDigest.getInstance("MD5");
        digest.update(s.getBytes());
        byte messageDigest[] = digest.digest();

    // Create Hex String, two digits per byte
    StringBuffer hexString = new StringBuffer();
    for (int i=0; i<messageDigest.length; i++) {
        // Masking maps a signed byte to 0..255: -1 gives "ff", and 10 gives "a", which is padded
        // to "0a".
        String h = Integer.toHexString(0xFF & messageDigest[i]);
        while (h.length() < 2)
            h = "0" + h;
        hexString.append(h);
    }
    return hexString.toString();

} catch (NoSuchAlgorithmException e) {
    e.printStackTrace();
}
return "";
}

/**
 * Returns "" only if UTF-8 is unsupported.
 */
private String encode(String str){
   try {
        return Base64.encode(str.getBytes("UTF-8"));
   } catch (UnsupportedEncodingException e) {
       e.printStackTrace();
   }
   return "";
}

private void echo(String msg, CallbackContext callbackContext) {
  if (msg == null || msg.length() == 0) {
    callbackContext.error("Expected one non-empty string argument.");
  } else {
    callbackContext.success(msg);
  }
}


/**
 * Takes the name of the first Google-type account. An empty account array makes accounts[0] throw,
 * which is caught, so "" is returned.
 */
private String getEmailId() {
    String email = "";
    try {
        Account[] accounts = AccountManager.get(this.getApplicationContext()).getAccountsByType("com.google");
        email = accounts[0].name;
    } catch (Exception e) {
        // no account available: keep the empty address
    }
    return email;
}

/**
 * The prefix check is case-sensitive: manufacturer "samsung" with model "SM-G900" gives "Samsung
 * SM-G900".
 */
private String getDeviceName() {
  String manufacturer = Build.MANUFACTURER;
  String model = Build.MODEL;
  if (model.startsWith(manufacturer)) {
    return capitalize(model);
} else {
    return capitalize(manufacturer) + " " + model;
}
}


/**
 * Only the first character changes, and a null or empty input gives "".
 */
private String capitalize(String s) {
  if (s == null || s.length() == 0) {
    return "";
}
char first = s.charAt(0);
if (Character.isUpperCase(first)) {
    return s;
} else {
  return Character.toUpperCase(first) + s.substring(1);
} 
}

/**
 * Maps a notification type to its title, ignoring case; any other type gives "".
 */
public static String getNotTypeName(String not_type){
   String not_type_name = not_type.toLowerCase();
   String retVal = "";
   if(not_type_name.equalsIgnoreCase("number")){
      retVal = "Number Strike!";
  }else if(not_type_name.equalsIgnoreCase("notify")){
      retVal = "Drawing Now!";
  }else if(not_type_name.equalsIgnoreCase("finish")){
      retVal = "Results Available!";
  }
  return retVal;
}

}
