/*
 * Saves text to shared storage: legacyDownload has MyFile make the public Downloads folder, then
 * opens, writes and closes a handle there, and returns false at the first step that fails.
 */
package com.dalnolix.hr;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DownloadHelper {
    private Context context;

    public DownloadHelper(Context context) {
        this.context = context;
    }

    // Write content as UTF-8 into fileName in the public Downloads folder.
    public boolean legacyDownload(String fileName, String content) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!MyFile.mkdir(dir.getPath())) return false;

        MyFile fo = MyFile.open(context, new File(dir, fileName).getPath(), MyFile.ModeEnum.write);
        if (fo == null) return false;
        boolean result = fo.writeString(content, MyFile.CharsetEnum.UTF_8);
        // Closes even after a failed write, and only then returns the write's result.
        fo.close();
        return result;
    }
}
