/*
 * Bridges a WebView page to native Android features. The instance registers itself as the
 * JavaScript object androidHost and also runs a loopback NanoHTTPD server whose only route,
 * getFiles, returns a finished file read as one binary blob. The page mostly works by handle and
 * polling: calls such as openStorage, readFiles and writeFiles return an integer index that later
 * calls pass back. Key presses, tasks and location fixes are stored in instance fields by native
 * callbacks, and the page drains or reads them through getter calls. File paths from the page are
 * resolved under the app data directory and checked with isInsideDataDir before WebView_files or
 * MyFile see them.
 */
package com.dalnolix.hr;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Logger;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

/**
 * Extends NanoHTTPD so that one object serves both the JavaScript bridge and the loopback HTTP
 * route; constructing it both binds the port and registers the bridge.
 */
public class WebViewJavaScriptInterface extends NanoHTTPD {
    private MainActivity context;
    private DownloadHelper downloadHelper;
    /**
     * Reported to the page by getVer: 1 after construction, raised to 2 only when the HTTP server
     * starts without throwing.
     */
    public int ver;
    /**
     * Storage handles from openStorage. A handle is its slot index, and release nulls the slot
     * without shrinking the list, so other handles keep their positions.
     */
    private commonObject savedObject;
    /**
     * Key codes queued by keyEvent and drained by getButtonsQueue.
     */
    private commonObject buttonsObject;
    private commonObject handleList;
    /**
     * Items queued by setTask and drained by getTaskList.
     */
    private commonObject taskList;
    /**
     * Public, and read by getParamsList without being cleared.
     */
    public commonObject paramsList;
    private WebView webView;
    private WebView_Bundle codeBundle;
    private MyFirebaseMessagingService firebaseMessagingService;
    /**
     * Returned by getAppStatus; starts as active and changes only through setAppStatus.
     */
    private String appStatus;
    public boolean is_storage_enabled;
    public boolean is_file_enabled;
    private static final Logger LOG = Logger.getLogger(WebViewJavaScriptInterface.class.getName());

    // 위치에 대한 콜백 ////////////////
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Non-null while a location subscription is active. requestLocation creates it, and the
     * callback clears it after a real fix, so the next request subscribes again.
     */
    private LocationCallback locationCallback;

    /**
     * Cleared by each requestLocation and set by the callback on a non-mock fix; getLocationValue
     * reports notready# until then.
     */
    private boolean lastLocationReceived;
    private Location lastLocationValue;
    //////////////////////

    public WebViewJavaScriptInterface(MainActivity context, MyFirebaseMessagingService firebaseMessagingService, WebView webViewIn, int port) {

        super("127.0.0.1", port); // this device alone: no network peer reaches the files
        ver = 1;
        this.context = context;

        downloadHelper = new DownloadHelper(context);

        // init
        is_file_enabled = false;
        is_storage_enabled = true;

        savedObject = new commonObject();
        buttonsObject = new commonObject();
        handleList = new commonObject();
        paramsList = new commonObject();
        taskList = new commonObject();

        webView = webViewIn;

        // The bundle reads its stored version from bundle_app_ver.txt during construction.
        codeBundle = new WebView_Bundle(context, "app");

        // firebase interface
        this.firebaseMessagingService = firebaseMessagingService;


        appStatus = "active";

        fusedLocationClient = null;
        lastLocationReceived = false;

        // Makes the @JavascriptInterface methods of this object callable from page scripts under
        // the name androidHost.
        webView.addJavascriptInterface(this, "androidHost");

        try {
            // start(timeout, daemon) uses a 5000 ms socket read timeout and a non-daemon thread.
            // If it throws, the exception is swallowed and ver stays 1, which is what getVer then
            // reports.
            this.start(5000, false);
            ver = 2; //nanoHttpd enabled
        } catch (Exception e) {
        }
    }

    //static정보 추가
    public static class writeDataClass{
        String name;
        String[] content;
        int part;
    }

    /**
     * Singly linked node walked by makeReturnBuffer; a node with a null buffer contributes nothing
     * to the output.
     */
    static class returnClass{
        public byte[] buffer;
        public returnClass next;

        returnClass(byte[] data) {
            buffer = data;
            next = null;
        }
    }

    /**
     * Walks the list twice: first to size the output, then to copy each non-null buffer after a
     * 4-byte big-endian length (ByteBuffer's default order, unlike intBuffer). Example: buffers of
     * 3 and 0 bytes give 4+3+4+0 = 11 bytes. A list with no buffers returns an empty array.
     */
    private static byte[] makeReturnBuffer(returnClass item) {
        int maxBufferCount = 0;
        returnClass emptyItem = item;

        while(emptyItem != null) {
            if (emptyItem.buffer != null) maxBufferCount += (emptyItem.buffer.length + 4);
            emptyItem = emptyItem.next;
        }
        if (maxBufferCount == 0) return new byte[0];

        byte[] retBuffer = new byte[maxBufferCount];
        int segCount = 0;

        while(item != null) {
            if (item.buffer != null) {

                int lenBufferCount = item.buffer.length;
                byte[] lenBuffer = ByteBuffer.allocate(4).putInt(lenBufferCount).array();
                System.arraycopy(lenBuffer, 0, retBuffer, segCount, 4); segCount += 4;
                System.arraycopy(item.buffer, 0, retBuffer, segCount, lenBufferCount); segCount += lenBufferCount;
            }

            item = item.next;
        }

        return retBuffer;
    }

    /**
     * Canonicalizes both paths, resolving .. and symlinks, then requires the target to equal the
     * base or to start with the base plus a separator, so /data/x2 is not taken as inside /data/x.
     * Below API 24 the base is the root, so any absolute path passes. A path equal to the base
     * counts as inside, so an empty name resolves to the data directory itself. Any IOException
     * during canonicalization yields false.
     */
    private boolean isInsideDataDir(String path) {
        String base = "/";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            base = context.getDataDir().getPath();
        }
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            if (targetPath.equals(basePath)) return true;
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Four-byte little-endian encoding; intBuffer(0) is the default answer the HTTP route sends.
     */
    private static byte[] intBuffer(int val) {
        final ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(val);
        return bb.array();
    }

    /**
     * Builds the body for /getFiles/<index>. For each entry of the finished read it writes a
     * little-endian int length and then the bytes, or -1 and no bytes for a null entry. Example:
     * entries of 2 bytes and null give 4+2+4 = 10 bytes. A path without an index returns four zero
     * bytes, and a non-numeric index makes parseInt throw.
     */
    private static byte[] webResponse_getFilesContent(String[] args) {
        if (args.length < 2) return intBuffer(0);
        int readIndex = Integer.parseInt(args[1]);

        byte[][] content = WebView_files.getReadContent(readIndex);

        int totalSize = 0;
        for (int i=0; i<content.length; i++) {
            if (content[i] != null) totalSize += (4 + content[i].length);
            else totalSize += 4;
        }

        ByteBuffer headerBuffer = ByteBuffer.allocate(totalSize);
        headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i=0; i<content.length; i++) {
             if (content[i] != null) {
                headerBuffer.putInt(content[i].length);
                if (content[i].length > 0) headerBuffer.put(content[i]);
             }
             else {
                 headerBuffer.putInt(-1);
             }
        }

        // The read slot is handed to deleteReadContent only after its bytes have been copied into
        // the buffer.
        WebView_files.deleteReadContent(readIndex);

        return headerBuffer.array();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // A URI of /getFiles/3 splits into getFiles and 3. Any other first segment leaves the
        // four-zero-byte answer.
        String[] args = uri.substring(1).split("/");

        byte[] dataBytes = intBuffer(0);
        if (args[0].equals("getFiles")) {
            dataBytes = webResponse_getFilesContent(args);
        }

        Response ret = Response.newFixedLengthResponse(Status.OK, "application/octet-stream", dataBytes);
        // Only the app's own page may read the answer: file:///android_asset, whose Origin is file://
        // since MainActivity allows file access from file URLs.
        ret.addHeader("Access-Control-Allow-Origin", "file://");
        // These three headers tell browsers and proxies not to cache, so each fetch of the same
        // index reaches the server again.
        ret.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        ret.addHeader("Pragma", "no-cache");
        ret.addHeader("Expires", "0");

        return ret;
    }

    public void setAppStatus(String stat) {
        appStatus = stat;
    }

    public boolean keyEvent(int keyCode, KeyEvent event) {
        // Queues the key for the page to collect through getButtonsQueue; the method always
        // returns false.
        buttonsObject.pushI(keyCode);

        return false;
    }

    @JavascriptInterface
    public void openStore() {
        final String appName = context.getPackageName();

        try {
            // Tries the Play Store app's market scheme first and falls back to the web page when
            // no activity handles it.
            Uri uri = Uri.parse("market://details?id=" + appName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }catch (ActivityNotFoundException anfe) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
    }

    @JavascriptInterface
    public int openFile(String path) {
        // The constructor sets is_file_enabled to false, so this returns -1 until the public field
        // is set to true.
        if (is_file_enabled) return WebView_files.openFile(path);
        else return -1;
    }

    @JavascriptInterface
    public int openStorage(String name) {
        WebView_storages items = WebView_storages.open(context, name);

        // The handle is the list length before the push, so handles count up from 0 and are never
        // reused.
        int ret = savedObject.length();
        savedObject.push(items);

        return ret;
    }

    @JavascriptInterface
    public String getStorageContent(int index) {
        // index must be a live handle from openStorage; after release, the slot holds null.
        WebView_storages items = (WebView_storages)savedObject.get(index);
        return items.toString();
    }

    @JavascriptInterface
    public void writeStorageContent(int index, String key, String value) {
        WebView_storages items = (WebView_storages)savedObject.get(index);
        items.write(key, value);
    }

    @JavascriptInterface
    public void saveStorageContent(int index) {
        WebView_storages items = (WebView_storages)savedObject.get(index);
        items.save();
    }

    @JavascriptInterface
    public void release(int index) {
        savedObject.set(index, null);
    }

    //local
    @JavascriptInterface
    public void backToHome() {
        // Launching the home screen sends the app to the background without finishing the
        // activity.
        Intent i = new Intent();
        i.setAction( Intent.ACTION_MAIN );
        i.addCategory( Intent.CATEGORY_HOME );
        context.startActivity(i);
    }

    @JavascriptInterface
    public String getAppStatus() {
        return appStatus;
    }

    @JavascriptInterface
    public String getDeviceToken() {
        return firebaseMessagingService.token();
    }

    @JavascriptInterface
    public String getFirebaseMessages() {
        return firebaseMessagingService.getContent();
    }

    // back button 설정
    @JavascriptInterface
    public void setKeyHook(String items) {
        StringReader reader = new StringReader(items);
        BufferedReader bReader = new BufferedReader(reader);

        // items is a JSON array of key names. Only back is recognized, and unknown names are
        // dropped.
        commonObject requestItemsObject = JSONconverter.fromJSONBufferedReader(bReader);
        int requestItemsCount = requestItemsObject.length();

        int[] setValue = null;
        if (requestItemsCount != 0) {
            int tempCount = 0;
            int[] tempValue = new int[requestItemsCount];
            for(int i=0; i<requestItemsCount; i++){
                String item = (String) requestItemsObject.get(i);

                switch(item) {
                    case "back":
                        tempValue[tempCount++] = KeyEvent.KEYCODE_BACK;
                    break;
                }
            }

          // Example: [back, menu] gives tempCount 1 of 2, so setValue becomes [KEYCODE_BACK].
          // [menu] or an empty array leaves setValue null. When every name matches, tempValue is
          // used as is.
          if (tempCount != requestItemsCount) {
            if (tempCount != 0) {
                setValue = new int[tempCount];
                for (int i = 0; i < tempCount; i++) setValue[i] = tempValue[i];
            }
          }
          else setValue = tempValue;
        }

        // Passes null when no name was recognized.
        MainActivity.registerKeyHook(setValue);
    }

    @JavascriptInterface
    public static boolean isBackPressed() {
        // Reads and clears the static flag in two steps, so a flagged back press is reported to
        // one call only.
        boolean ret = MainActivity.onBack;
        MainActivity.onBack = false;

        return ret;
    }

    @JavascriptInterface
    public String getButtonsQueue() {
        String temp;

        // Serializes first, then swaps in a fresh list only if something was queued, so each key
        // code is delivered once.
        temp = buttonsObject.toString();
        if (buttonsObject.length() > 0) {
            buttonsObject = new commonObject();
        }

        return temp;
    }

    @JavascriptInterface
    public String getCallbackList() {
        return MyLocalNotification.getCallbackIndexList().toString();
    }

    public void setTask(commonObject item) {
        taskList.push(item);
    }

    @JavascriptInterface
    public String getTaskList() {
        commonObject ret = taskList;

        // Drains the same way as getButtonsQueue, but returns an empty string instead of the
        // serialized empty list when nothing is queued.
        if (taskList.length() > 0) {
            taskList = new commonObject();
        }

        if (ret.length() > 0) {
            return ret.toString();
        }

        return "";
    }

    @JavascriptInterface
    public String getParamsList() {
        return paramsList.toString();
    }
////////////////////////////////////////////////////
    @JavascriptInterface
    public int localStringNotify(String title, String body, int callbackIndex) {
        // Context and channel are set up on every call, before notifying.
        MyLocalNotification.setContext(context);
        MyLocalNotification.createNotificationChannel();
        return MyLocalNotification.notify(title, body, callbackIndex);
    }

    @JavascriptInterface
    public int localObjectNotify(String title, String json, int callbackIndex) {
        MyLocalNotification.setContext(context);
        MyLocalNotification.createNotificationChannel();

        // json is parsed into a commonObject, which is then passed to notifyFromObj together with
        // the callback index.
        StringReader reader = new StringReader(json);
        BufferedReader bReader = new BufferedReader(reader);
        commonObject requestItemObj = JSONconverter.fromJSONBufferedReader(bReader);

        return MyLocalNotification.notifyFromObj(title, requestItemObj, callbackIndex);
    }

    @JavascriptInterface
    public void requestPermission(String json) {
        StringReader reader = new StringReader(json);
        BufferedReader bReader = new BufferedReader(reader);
        commonObject requestItemObj = JSONconverter.fromJSONBufferedReader(bReader);

        // Expects an object with a permissions array of permission names and a numeric
        // callbackIndex.
        commonObject permissions = (commonObject)requestItemObj.get("permissions");
        int callbackIndex = requestItemObj.i("callbackIndex");

        String[] registerPermissions = new String[permissions.length()];

        for (int i=0; i<registerPermissions.length; i++) {
            registerPermissions[i] = permissions.s(i);
        }

        // callbackIndex becomes the request code, so the result reaches the activity's
        // onRequestPermissionsResult under that code. The call returns without waiting for the
        // user.
        ActivityCompat.requestPermissions(context, registerPermissions, callbackIndex);
    }

    @JavascriptInterface
    public boolean checkPermission(String permission) {
        if (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) return true;
        else return false;
    }

    //////////////////////////////
    @JavascriptInterface
    public boolean requestLocation() {
        // Either fine or coarse permission is enough. Without both, nothing is requested and the
        // method returns false.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            // 사용자에게 권한이 없으면 실패

            return false;
        }

        // Reset so that getLocationValue reports notready# until a fresh fix arrives, even if an
        // older one is stored.
        lastLocationReceived = false;

        if (fusedLocationClient == null) fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        // A callback still registered from an earlier call is reused, so repeated calls while
        // waiting add no second subscription and still return true.
        if (locationCallback == null) {
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    // Within each batch, the last non-null, non-mock location wins. Mock fixes are
                    // ignored and leave the flag unchanged.
                    for (Location location : locationResult.getLocations()) {
                        if (location != null) {
                            //// Mock location
                            boolean mockLocation = location.isFromMockProvider();

                            // The above method was deprecated in API level 31.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                mockLocation = mockLocation || location.isMock();
                            }
                            if (!mockLocation) {
                                lastLocationValue = location;
                                lastLocationReceived = true;
                            }
                        }
                    }

                    // After a real fix, updates stop and the callback is nulled, which makes each
                    // request one-shot.
                    if (lastLocationReceived) {
                        fusedLocationClient.removeLocationUpdates(locationCallback);
                        locationCallback = null;
                    }
                }
            };

            LocationRequest locationRequest = LocationRequest.create();

            Log.i("ContentValues", "requestLocation: " + 0L);
            // Requests updates every 5000 ms at high accuracy and accepts faster ones down to 10
            // ms; callbacks run on the main looper.
            locationRequest.setFastestInterval(10L);
            locationRequest.setInterval(5000L);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
        return true;
    }

    @JavascriptInterface
    public String getLocationValue() {
        // Answers with a status prefix ending in #: notready# while waiting, null# when no value
        // is stored, or ok# followed by the JSON fields.
        if (!lastLocationReceived) {
            return "notready#";
        }
        if (lastLocationValue == null) {
            return "null#";
        }

        commonObject result = new commonObject();

        result.setF("latitude", lastLocationValue.getLatitude());
        result.setF("longitude", lastLocationValue.getLongitude());

        // Optional fields are added only when the Location has them; their accuracy companions
        // also need API 26.
        if (lastLocationValue.hasAltitude()) {// getAltitude available?
            result.setF("altitude", lastLocationValue.getAltitude());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // getVerticalAccuracyMeters available?
                if (lastLocationValue.hasVerticalAccuracy()) {
                    result.setF("altitudeAccuracy", lastLocationValue.getVerticalAccuracyMeters());
                }
            }
        }

        if (lastLocationValue.hasAccuracy())
            result.setF("accuracy", lastLocationValue.getAccuracy());

        if (lastLocationValue.hasBearing()) {// getBearing available?
            result.setF("bearing", lastLocationValue.getBearing());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // getBearingAccuracyDegrees available?
                if (lastLocationValue.hasBearingAccuracy()) {
                    result.setF("bearingAccuracy", lastLocationValue.getBearingAccuracyDegrees());
                }
            }
        }

        if (lastLocationValue.hasSpeed()) {// getSpeed available?
            result.setF("speed", lastLocationValue.getSpeed());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // getSpeedAccuracyMetersPerSecond available?
                if (lastLocationValue.hasSpeedAccuracy()) {
                    result.setF("speedAccuracy", lastLocationValue.getSpeedAccuracyMetersPerSecond());
                }
            }
        }

        // getTime is in milliseconds since the epoch. Dividing by 1000 gives whole seconds, so
        // 12345678 ms becomes 12345.
        result.setI("time", (int)(lastLocationValue.getTime()/1000L));

        return "ok#" + result.toString();
    }

    @JavascriptInterface
    public void setUrl(String url) {
        // JavaScript interface calls arrive on a background thread, while loadUrl must run on the
        // WebView's thread, so the call is posted.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void exit() {
        // Ends the whole process at once; nothing after this line runs.
        System.exit(0);

    }

    @JavascriptInterface
    public void saveAs(String fileName, String content) {
        downloadHelper.legacyDownload(fileName, content);
    }

    @JavascriptInterface
    public int getVer() {return ver;}

    //WebView_files.java 응용
    @JavascriptInterface
    public int readFiles(String dir, String names) {
        // names is parsed by commonObject.fromString into a list whose entries are themselves
        // fromStringClass wrappers holding the string names.
        commonObject.fromStringClass temp = commonObject.fromString(names);
        commonObject temp_names = (commonObject) temp.value;

        String[] n_names = new String[temp_names.length()];
        for (int i=0; i<n_names.length; i++) {
            commonObject.fromStringClass c_temp = (commonObject.fromStringClass) temp_names.get(i);
            n_names[i] = (String) c_temp.value;
        }

        // Below API 24 the dir is taken from the filesystem root; on API 24 and above it is
        // relative to the app data directory.
        String _dir = "/" + dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            _dir = context.getDataDir() + "/" + dir;
        }

        // Returns -1 if the dir or any non-null name resolves outside the base, for example a name
        // of ../../x.
        if (!isInsideDataDir(_dir)) return -1;
        for (int i=0; i<n_names.length; i++) {
            if (n_names[i] != null && !isInsideDataDir(_dir + "/" + n_names[i])) return -1;
        }

        // Otherwise returns the read handle from WebView_files. That handle is later passed to
        // readReady, getReadSize, getReadContent, deleteReadContent and the getFiles route.
        return WebView_files.readFiles(context, _dir, n_names);
    }

    @JavascriptInterface
    public boolean readReady(int index) {
        return WebView_files.readReady(index);
    }

    @JavascriptInterface
    public int getReadSize(int index, int i) {
        return WebView_files.getReadSize(index, i);
    }

    @JavascriptInterface
    public String getReadContent(int index, int i, int start, int length) {
        return WebView_files.getReadContent(index, i, start, length);
    }

    @JavascriptInterface
    public void deleteReadContent(int index) { WebView_files.deleteReadContent(index); }

    @JavascriptInterface
    public int writeFiles(String dir, int count) {
        // Resolved and checked like readFiles. Returns -1 outside the base; otherwise returns a
        // write handle for setFileWriteInfo, setFileWriteContent, startWriteFile, writeReady and
        // deleteWriteContent.
        String _dir = "/" + dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            _dir = context.getDataDir() + "/" + dir;
        }

        if (!isInsideDataDir(_dir)) return -1;

        return WebView_files.writeFiles(context, _dir, count);
    }

    @JavascriptInterface
    public void setFileWriteInfo(int index, int i, String name, int count) {
        WebView_files.setFileWriteInfo(index, i, name, count);
    }

    @JavascriptInterface
    public void setFileWriteContent(int index, int i, int part, String data) {
        WebView_files.setFileWriteContent(index, i, part, data);
    }

    @JavascriptInterface
    public void startWriteFile(int index) {
        WebView_files.startWriteFile(index, context);
    }

    @JavascriptInterface
    public boolean writeReady(int index) {
        return WebView_files.writeReady(index);
    }

    @JavascriptInterface
    public void deleteWriteContent(int index) {
        WebView_files.deleteWriteContent(index);
    }

    @JavascriptInterface
    public int mkdir(String dir) {
        // Returns 0 when the path falls outside the base and 1 otherwise, whatever MyFile.mkdir
        // does. The trailing slash is dropped by canonicalization.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String _dir = context.getDataDir() + "/" + dir + "/";
            if (!isInsideDataDir(_dir)) return 0;
            MyFile.mkdir(_dir);
        }
        else {
            String _dir = "/" + dir + "/";
            if (!isInsideDataDir(_dir)) return 0;
            MyFile.mkdir(_dir);
        }

        return 1;
    }

    @JavascriptInterface
    public String readDir(String dir) {
        String _dir = "/" + dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            _dir = context.getDataDir() + "/" + dir;
        }

        if (!isInsideDataDir(_dir)) return null;

        // Each entry becomes a {type, name} object in a JSON array. Returns null for a path
        // outside the base or when the listing itself is null.
        MyFile.dirContentClass[] temp = MyFile.getDirContent(_dir);

        commonObject retObj = new commonObject();

        if (temp != null) {
            for(int i=0; i<temp.length; i++) {
                commonObject tempObj = new commonObject();
                tempObj.setS("type", temp[i].type);
                tempObj.setS("name", temp[i].name);
                retObj.push(tempObj);
            }
            return retObj.toString();
        }
        else {
            return null;
        }
    }

    @JavascriptInterface
    public boolean removeFiles(String file) {
        String _file = "/" + file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            _file = context.getDataDir() + "/" + file;
        }

        if (!isInsideDataDir(_file)) return false;

        // Deletes the target and, for a directory, everything under it; returns false when the
        // path is outside the base.
        return MyFile.deleteRecursive(new File(_file));
    }

    /**
     * Fixed build number reported to the page, alongside the constant false from releaseMode.
     */
    @JavascriptInterface
    public int buildVer() { return 37; }

    @JavascriptInterface
    public boolean releaseMode() { return false; }
}
