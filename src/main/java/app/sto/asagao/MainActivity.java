/*
 * Hosts a full-screen WebView that loads the bundled web app from assets and links it to native
 * code both ways. Page script calls the jsObj bridge to store the language and login fields, start
 * a DeviceServer, send values to it or open a navigation app. Messages posted to msghandler are
 * turned back into javascript: calls on the page. A splash image covers the WebView until the
 * first page finishes. The language persists in the private file lepvloginconfig.txt as "1^lang^";
 * onCreate creates that file from the system language if it is absent, then reads it.
 */
package app.sto.asagao;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Set to the running activity in onCreate and null before that.
     */
    public static MainActivity	instance		= null;
    private static final int SCAN_CODE_REQUEST_CODE = 0X03;
    private WebView		    mcontent;
    public Handler			msghandler;
    /**
     * False just after loadUrl in onCreate, and set true once a page finishes loading without an
     * error.
     */
    public boolean 			bIsbegin;
    public JSInterface 		injs;
    private ImageView		mimage;
    private String			userid			= "";
    private String			userpwd			= "";
    /**
     * Codes from getsyslang are "0" for Chinese, "2" for Korean and "1" otherwise, but setLanguage
     * stores any string the page sends.
     */
    private String			userlang		= "1";
    public	String			pubfilepath;
    /**
     * Time of the last back press, used for the press-twice-to-exit check in onKeyDown.
     */
    private long 	 		exitTime		= 0;
    public String			localsn			= "";
    public String			url				= "file:///android_asset/Dist/index.html";
    private ValueCallback<Uri> 	mUploadMessage;
    public String[]			signpicpath		={"","","",};
    /**
     * Starts at launch time; setValue moves it 3000 ms past the moment of the call.
     */
    public long	 			wdate;
    /**
     * Stays null until SearchInv first runs OpenServer.
     */
    private DeviceServer	devser			=null;
    public	String			strurl;
    public boolean			bIsNUll;
    /**
     * strread and strset hold the last payloads forwarded to the page; starting as "," lets the
     * first differing message through.
     */
    public String			strread	= ",";
    public String	    	strset	= ",";
    LocationManager			locationManager;

    // 設定透明狀態列
    public void setTransparentStatusBar() {
        // On Lollipop and later the layout extends under the status bar and the bar takes the
        // viewtitle color; KitKat gets the translucent-status flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.viewtitle));
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
      }
    }

    /**
     * Ends any previous server by setting its bend flag and waiting 2 s, then starts a new one.
     * The sleep blocks the calling thread; for SearchInv that is the bridge thread rather than the
     * UI thread.
     */
    public void OpenServer(){
        if(devser!=null){
            devser.bend=true;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        devser= new DeviceServer();
        devser.start();
    }


    @SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the framework refuses the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        closeAndroidPDialog();
        setTransparentStatusBar();
        wdate=System.currentTimeMillis();
        mimage=findViewById(R.id.imageView);
        mcontent= findViewById(R.id.Webcontent);
        mcontent.getSettings().setDefaultTextEncodingName("utf-8");
        instance=this;
        // IniFile must precede IniData so that the config file exists before GetFileData reads it.
        IniFile();
        IniData();
        bIsNUll=true;
        mcontent.getSettings().setJavaScriptEnabled(true);
         /*设置使支持Javascript */
        mcontent.getSettings().setUseWideViewPort(true);
         /* 设置为使用webview推荐的窗口 */
        mcontent.getSettings().setAllowFileAccess(true);
         /* 设置支持文件流  */
        mcontent.getSettings().setLoadsImagesAutomatically(true);
        mcontent.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Serves cached resources when present, even if they are stale, and uses the network only
        // otherwise.
        mcontent.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mcontent.getSettings().setDomStorageEnabled(true);
        mcontent.getSettings().setDatabaseEnabled(true);
        mcontent.getSettings().setAppCacheEnabled(true);
        mcontent.getSettings().setTextZoom(100);
        mcontent.setWebViewClient(new WebViewClient() {
            private boolean		isSuccess		= false;
            private boolean     isError			= false;
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links go to the phone app, and returning true keeps the WebView from
                // loading them.
                if (url.startsWith("tel:")) {
                    String phone = url.substring(url.lastIndexOf("/") + 1);
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent();
                    // Without the call permission the dialer gets the number instead.
                    intent.setAction(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true; // 返回true,WebView不处理,intent处理.
                }
                // Any link outside the bundled assets, including http(s), is handed to the system
                // and never shown in this WebView.
                if (!url.startsWith("file:///android_asset/")) {
                    // Only the app's own pages get the jsObj bridge; others open in the browser.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return true;
                }
                view.loadUrl(url);// 返回false,WebView处理,intent不处理,直接加载.
                return false;
            }

            public void onPageStarted(WebView view, String url,Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // An error load is skipped once and the flag cleared, so the next load is treated
                // normally.
                if ( isError) {
                    isError=false;
                    return;
                }
                bIsbegin=true;
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // The window leaves full-screen mode once content is ready, so the status bar
                // appears again.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // The splash is hidden only on the first finished load; later loads find it
                // already GONE.
                if(mimage.getVisibility()==View.VISIBLE) {
                    // The splash stays 2 s more, without holding up the main thread.
                    view.postDelayed(new Runnable() {
                        public void run() {
                            mimage.setVisibility(View.GONE);
                            mcontent.setVisibility(View.VISIBLE);
                        }
                    }, 2000);
                }
            }
        });
        mcontent.requestFocus();
        injs=new JSInterface();
        mcontent.addJavascriptInterface(injs, "jsObj");  /* 添加交互接口 */
        // Lets script in file: pages read other file: URLs and any web origin, which asset pages
        // rely on for fetches.
        mcontent.getSettings().setAllowUniversalAccessFromFileURLs(true);
        mcontent.loadUrl(url);
        // Reset after loadUrl, so it turns true only through onPageFinished.
        bIsbegin=false;
        // Created on the main thread and bound to its looper, so handleMessage runs on the UI
        // thread, where WebView calls must happen. For arg1 1 and 2, msg.obj must be a non-null
        // String, or the cast or equals call throws.
        msghandler=new Handler(){
            //重寫接收消息的方法
            @Override
            public void handleMessage(Message msg){
                String tilt =String.format("%d", msg.arg1);
                System.out.println("####gET MESSAGE####"+tilt);
                if(msg.arg1 ==1){
                    System.out.println("getInvData");
                    String strtempt=(String)msg.obj;
                    // A payload equal to the last one forwarded is dropped, so getInvData runs
                    // only when the data changes.
                    if(strtempt.equals(strread)){
                        return;
                    }else {
                        strread=strtempt;
                        // Escaping keeps quotes or backslashes in the payload from ending the
                        // single-quoted JS literal.
                        String strTemp="javascript:getInvData('"+escapeJsString(strtempt)+"')";
                        mcontent.loadUrl(strTemp);
                    }
                }else if(msg.arg1 ==2){
                    System.out.println("getSetData");
                    String strtempt=(String)msg.obj;
                    if(strtempt.equals(strset)){
                        System.out.println("NO"+strtempt);
                        return;
                    }else {
                        strset=strtempt;
                        String strTemp="javascript:getSetData1('"+escapeJsString(strtempt)+"')";
                        mcontent.loadUrl(strTemp);
                        String strTemp2="javascript:getSetData2('"+escapeJsString(strtempt)+"')";
                        mcontent.loadUrl(strTemp2);
                        System.out.println("YES"+strTemp2);
                    }
                }else if(msg.arg1 ==3){
                    System.out.println("setdata");
                    String strTemp="javascript:setSuccess1('"+escapeJsString((String)msg.obj)+"')";
                    mcontent.loadUrl(strTemp);
                    String strTemp1="javascript:setSuccess2('"+escapeJsString((String)msg.obj)+"')";
                    mcontent.loadUrl(strTemp1);
                    System.out.println("************setSuccess**************");
                }
            }
        };
    }

    private void DisplayToast(String meg){
        Toast.makeText(this, meg, Toast.LENGTH_LONG).show();
  }

    private static String escapeJsString(String s) {
        String str = String.valueOf(s);
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ',' || c == '.' || c == ' ' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    @SuppressLint("MissingPermission")
    private void getlocationinfo(){
        locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // Both fine and coarse location permissions must already be granted; this method never
            // asks for them.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // Uses only the last cached GPS fix, so it does nothing when no fix exists yet.
                Location nlocation=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if(nlocation!=null){
                    double ng= nlocation.getLongitude();
                    double na=nlocation.getLatitude();
                    try{
                        JSONObject data=new JSONObject();
                        data.put("long", ng);
                        data.put("lat", na);
                        String mmm= data.toString();
                    }
                    catch(JSONException ie){
                    }
                }
            }
        }
    }


    /**
     * Replaces the whole file with the marker "1" and userlang, e.g. "1^2^". userid and userpwd
     * are not written, so they live only in memory. Write and open errors are ignored.
     */
    private void SaveFile(){
        FileOutputStream out;
        String numsn="1^"+userlang+"^";
        try {
            out = openFileOutput("lepvloginconfig.txt", Context.MODE_PRIVATE);
            try {
                out.write(numsn.getBytes());
                out.close();
            } catch (IOException e) {
            }
        } catch (FileNotFoundException e1) {
        }
    }

    /**
     * Returns false when the file was missing and has just been created with the system language,
     * and true when it already existed.
     */
    private boolean IniFile(){
        pubfilepath=this.getFilesDir().toString()+"/lepvloginconfig.txt";
        File file = new File(pubfilepath);
        if(!file.exists()){
            userlang=getsyslang();
            SaveFile();
            return false;
        }
        return true;
    }

    private void GetFileData(){
        try {
            FileInputStream inStream = this.openFileInput("lepvloginconfig.txt");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Reads in 102-byte chunks until read returns -1, so files of any length are read
            // whole.
            byte[] buffer = new byte[102];
            int b;
            try{
                while ((b = inStream.read(buffer)) > 0) {
                    stream.write(buffer, 0, b);
                }
                String txtstr=stream.toString();
                if(!txtstr.isEmpty()){
                    // "1^2^" splits into ["1","2"] and sets userlang to "2". A first field other
                    // than "1" leaves userlang unchanged.
                    String[] linestr=txtstr.split("\\^");
                    if(linestr[0].equals("1")){
                        userlang=linestr[1];
                    }
                }
                inStream.close();
            } catch (IOException e) {
                // On a read error or a missing file, both login fields are cleared and the
                // language falls back to the system locale.
                userid="";userpwd="";userlang=getsyslang();
            }
        } catch (FileNotFoundException e) {
            userid="";userpwd="";userlang=getsyslang();
        }
    }

    private String getsyslang(){
        Locale locale;
        // From API 24 the first locale in the list is used; older versions read the single
        // deprecated locale field.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        }else{
            locale = getResources().getConfiguration().locale;
        }
        String strlang= locale.getLanguage();
        // A substring test, so "zh" gives "0", "ko" gives "2", and any other language, e.g. "en",
        // gives "1".
        if(strlang.contains("zh")){
            return "0";
        }else if(strlang.contains("ko")){
            return "2";
        }
        return "1";
    }
    private void IniData(){
        GetFileData();
    }


    private void dialog(String msg)
    {
        // Both buttons only dismiss, so the dialog offers no choice and just shows msg.
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setTitle("Error");
        builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dailog,int witch){
                dailog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dailog,int witch){
                dailog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showAlertDialog(String mesg) {
        AlertDialog alertDialog=new AlertDialog.Builder(this).setTitle(R.string.app_name).setPositiveButton(android.R.string.ok,null).create();
        alertDialog.setMessage(mesg);
        // A newly created dialog is never showing, so this check always passes and the dialog is
        // shown.
        if(!alertDialog.isShowing())
        {
            alertDialog.show();
        }
    }

    void setUpGaodeAppByMine(String lat, String lon, String nam){
        try {
            // Latitude, longitude and name are URI-encoded so that spaces or '&' in them cannot
            // break the query string.
            Intent intent = Intent.getIntent("androidamap://route?sourceApplication=softname&sname=我的位置"+"&dlat="+Uri.encode(lat)+"&dlon="+Uri.encode(lon)+"&dname="+Uri.encode(nam)+"&dev=0&m=0&t=1");
            // The intent starts only when the package is detected, so the call does nothing
            // silently otherwise.
            if(isInstallByread("com.autonavi.minimap")){
                startActivity(intent);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private boolean isInstallByread(String packageName) {
        // Detects the package by checking whether its data directory path exists.
        return new File("/data/data/" + packageName).exists();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources here resets a non-default font scale before the superclass handles
        // the change.
        if(newConfig.fontScale != 1)//非默认值
            getResources();
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Resetting to defaults forces fontScale back to 1, so page text keeps its size whatever
        // the system font setting. setToDefaults clears the other configuration fields as well.
        if (res.getConfiguration().fontScale!=1){ // 非默认值
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();// 设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0)
        {
            // A first press, or a press more than 2000 ms after the last, only shows a toast and
            // records the time; a second press within 2000 ms finishes the activity.
            if ((System.currentTimeMillis() - exitTime) > 2000)
            {
                DisplayToast("Click again will exit.");
                exitTime = System.currentTimeMillis();
            } else
            {
                finish();
            }
        }
        // Back is always consumed here, so the default handler never closes the activity directly.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Uses reflection to set ActivityThread's private mHiddenApiWarningShown flag to true, which
     * stops the platform's hidden-API warning dialog. Every reflection failure is printed and
     * ignored, so startup goes on whatever the result.
     */
    private void closeAndroidPDialog()
    {
        try
        {
            Class cls = Class
                    .forName("android.content.pm.PackageParser$Package");
            Constructor constructor = cls.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * 接口类
     */
    private final class JSInterface {
        /**
         * Methods exposed to page script as jsObj; WebView runs them on its bridge thread, not the
         * UI thread.
         */
        @JavascriptInterface
        public void nav(String lat,String lon,String nam) {
            setUpGaodeAppByMine(lat,lon,nam);
        }
        @JavascriptInterface
        public void SearchInv() {
            // Blocks the page's call for 2 s whenever a server is already running.
            OpenServer();
        }
        @JavascriptInterface
        public void setValue(String str1,String str2) {
            // Requires SearchInv to have run first so that devser is not null. Both arguments must
            // parse as integers, or NumberFormatException is thrown.
            wdate=System.currentTimeMillis()+3000;
            devser.SetExpValue(Integer.parseInt(str1),Integer.parseInt(str2));
        }
        @JavascriptInterface
        public void ReadValue(String str1) {

        }
        @JavascriptInterface
        public String getUserInfo() {
            // Reloading the file refreshes only userlang, or clears the login fields if reading
            // fails. Returns "" unless both fields are non-empty, otherwise
            // {"name":…,"password":…}.
            GetFileData();
            if(userid.isEmpty()||userpwd.isEmpty()){
                return "";
            }
            try{
                JSONObject data=new JSONObject();
                data.put("name", userid);
                data.put("password", userpwd);
                return data.toString();
            }
            catch(JSONException ie){
                return "";
            }
        }

        @JavascriptInterface
        public void sendUserInfo(String id, String pwd) {
            // While userid equals this fixed value, new credentials are ignored.
            if("test001".equals(userid)) {
                return;
            }
            userid=id;
            userpwd=pwd;
            SaveFile();
        }

        @JavascriptInterface
        public void setLanguage(String lang) {
            // The value is stored as given and written to the file right away.
            userlang=lang;
            SaveFile();
        }

        @JavascriptInterface
        public String getLanguage() {
            return userlang;
        }

        @JavascriptInterface
        public void logOut() {
            // Clears the in-memory login fields and rewrites the file, which keeps the language.
            userid="";userpwd="";
            SaveFile();
        }

        @JavascriptInterface
        public String getVersion() {
            try {
                // Falls back to "1.0" when the package lookup throws or the version name is null
                // or empty.
                String pName = mcontent.getContext().getPackageManager().getPackageInfo(mcontent.getContext().getPackageName(), 0).versionName;
                if (pName != null && pName.length() > 0) {
                    return pName;
                }
            } catch (Exception e) {

            }
            return "1.0";
        }

    }

}
