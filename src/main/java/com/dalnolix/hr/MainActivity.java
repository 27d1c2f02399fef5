/*
 * Hosts the app's only WebView, which loads a bundled HTML page and is paired in onCreate with a
 * WebViewJavaScriptInterface that the other callbacks talk to. String extras from the launch
 * intent and from later intents are passed to that interface. Pause and resume report the app as
 * inactive or active, and key-up events for codes given to registerKeyHook are forwarded to it. A
 * page's upload request starts a picker activity, and its result returns through onActivityResult
 * to whichever saved callback matches the SDK level. The static status field is read by the
 * messaging service when it decides whether to bring this activity forward.
 */
package com.dalnolix.hr;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    public static MainActivity me;
    private static OnBackPressedDispatcher onBackPressedDispatcher;
    /**
     * Set to true by the back callback registered in onCreate; nothing in this class resets it.
     */
    public static boolean onBack;

    /**
     * Request code for the single-Uri picker; onActivityResult checks it only below Lollipop.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * Request code for the multi-Uri picker that onShowFileChooser starts; onActivityResult checks
     * it from Lollipop on.
     */
    public final static int REQUEST_SELECT_FILE = 100;

    private MyFirebaseMessagingService myFirebaseMessagingService;
    private WebViewJavaScriptInterface myInterface;
    /**
     * The page's pending upload callback; at most one is kept, and it is cleared once it has been
     * answered.
     */
    public ValueCallback<Uri[]> uploadMessage;
    private ValueCallback<Uri> mUploadMessage;

    /**
     * 0 until the first resume, then 1 while resumed and 2 after a pause; the messaging service
     * starts this activity for alerts only when the value is not 1.
     */
    public static int status = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebView wv = findViewById(R.id.web_view);
        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setGeolocationEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        ws.setAllowFileAccessFromFileURLs(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setLoadsImagesAutomatically(true);
        wv.setWebViewClient(new WebViewClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ws.setForceDark(WebSettings.FORCE_DARK_OFF);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Page content can be debugged remotely only in debuggable builds, as read from the
        // application flags.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(
                    (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        wv.loadUrl("file:///android_asset/index.html");
        // Must come before the service constructor on the next line, which opens devicetoken.txt
        // through this context.
        MyFirebaseMessagingService.context = this;
        myInterface = new WebViewJavaScriptInterface(this, new MyFirebaseMessagingService(), wv, 8080);
        myInterface.is_file_enabled = true;
        // Extras are copied to the interface before the page can ask for them; getString gives
        // null for non-string values, and those are skipped.
        Bundle launchExtras = getIntent().getExtras();
        if (launchExtras != null) {
            for (String paramName : launchExtras.keySet()) {
                String value = launchExtras.getString(paramName);
                if (value != null) myInterface.paramsList.setS(paramName, value);
            }
        }
        onBackPressedDispatcher = getOnBackPressedDispatcher();
        // An enabled callback takes over the default Back handling, so Back only sets onBack and
        // does not finish the activity here.
        onBackPressedDispatcher.addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBack = true;
            }
        });
        wv.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // Only one chooser may be pending, so an earlier callback is answered with null
                // before the new one is stored.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                Intent intent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent = fileChooserParams.createIntent();
                }
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // If no app can pick files, the callback is dropped and false tells the
                    // WebView that the request was not handled.
                    uploadMessage = null;
                    return false;
                }
                return true;
            }

            // Legacy file chooser callbacks
            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(acceptType);
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            // The capture argument is ignored; this form delegates to the two-argument form.
            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                           String acceptType,
                                           String capture) {
                openFileChooser(uploadMsg, acceptType);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The branch matches the way the picker was started on this SDK level; a different request
        // code or a missing callback leaves the result alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != REQUEST_SELECT_FILE || uploadMessage == null)
                return;
            // parseResult yields null for a cancelled pick, so the page is answered in every case;
            // clearing the field lets the next chooser start.
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
        } else {
            if (requestCode != FILECHOOSER_RESULTCODE || mUploadMessage == null)
                return;
            Uri result = null;
            // A cancelled or empty pick still answers with null, so the page is not left waiting.
            if(intent != null && resultCode == RESULT_OK)
                result = intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Pairs each requested permission with its grant result by index, reading both arrays in
        // step, and queues the list under the request code for the page to collect.
        commonObject result = new commonObject();
        for (int idx=0; idx < permissions.length; idx++) {
            commonObject item = new commonObject();
            item.setS("permissions",permissions[idx]);
            item.setI("result",grantResults[idx]);
            result.set(idx,item);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MyLocalNotification.setCallback(requestCode, result.toString());
    }

    @Override
    protected void onPause() {
        super.onPause();
        status = 2;
        // Relies on myInterface from onCreate, which always runs before onPause and onResume.
        myInterface.setAppStatus("inactive");
    }

    @Override
    protected void onResume() {
        super.onResume();
        status = 1;
        myInterface.setAppStatus("active");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        // An intent whose extras hold no strings still sends an empty object to setTask; an intent
        // with no extras sends nothing.
        commonObject cmd = new commonObject();
        if(extras != null){
            Object[] paramNamesArr = extras.keySet().toArray();
            int count = paramNamesArr.length;
            Log.i("ContentValues", "param values:");
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    String paramName = (String) paramNamesArr[i];
                    String value = extras.getString(paramName);
                    if (value != null) {
                        Log.i("ContentValues", paramName + ": " + value);
                        cmd.setS(paramName,value);
                    }
                }
            }
            myInterface.setTask(cmd);
        } else {
            Log.i("ContentValues", "no param");
        }
    }

    /**
     * Key codes whose key-up goes to the page; while it is null, every key gets the default
     * handling.
     */
    private static int[] keyList;

    /**
     * Stores the caller's array itself, so changes the caller makes to it later take effect.
     */
    public static void registerKeyHook(int[] _keyList) {
        keyList = _keyList;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyList == null)
            return super.onKeyUp(keyCode, event);
        int length = keyList.length;
        for (int i=0; i < length; i++) {
            if (keyList[i] == keyCode) {
                myInterface.keyEvent(keyCode, event);
                // After forwarding, false reports the event as not consumed by this method.
                return false;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
