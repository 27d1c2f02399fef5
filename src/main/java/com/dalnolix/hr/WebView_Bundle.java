/*
 * Tracks a versioned content bundle for one prefix. The constructor reads the current version from
 * bundle_<prefix>_ver.txt, create opens a content file for a newer version, and write and close
 * act on that file. create must succeed before write or close, since both use the file it opens.
 */
package com.dalnolix.hr;

import android.content.Context;

public class WebView_Bundle {
    private MyFile cfile;

    private String prefix;
    private int version;
    private int tempVer;
    private Context context;

    public int getVersion() {
        return version;
    }

    public boolean create(int newVer) {
        // Only a strictly higher version is accepted; tempVer holds it while version keeps the
        // stored value. Example: prefix app with newVer 3 opens bundle_app_content_3.data.
        if (newVer <= version) return false;
        tempVer = newVer;

        cfile = MyFile.open(context, "bundle_" + prefix + "_content_" + tempVer + ".data", MyFile.ModeEnum.write);
        if (cfile == null) return false;

        return true;
    }

    public boolean write(String data) {
        return cfile.writeRawString(data);
    }

    public void close() {
        cfile.close();
    }

    public WebView_Bundle(Context context, String prefix) {
        this.context = context;
        this.prefix = prefix;

        String versionPath = "bundle_"+ prefix +"_ver.txt";

        // A missing or unopenable version file means version 0, so any create with newVer of 1 or
        // more is accepted.
        if (!MyFile.exist(null, versionPath)) version = 0;
        else {
            MyFile file = MyFile.open(context, versionPath, MyFile.ModeEnum.read);
            if (file == null) {
                version = 0;
            } else {
                version = file.readi32();
                file.close();
            }
        }
    }

    public void replace() {}
}
