/*
 * Plain holder of a WebView_StorageContent array, a count n and a changed flag.
 */
package com.dalnolix.hr;

public class WebView_StoragePack {
    public boolean changed;
    public WebView_StorageContent[] data;
    public int n;
}
