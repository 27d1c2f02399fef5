/*
 * Plain holder of one string key and value, with a changed flag.
 */
package com.dalnolix.hr;

public class WebView_StorageContent {
    public boolean changed;
    public String key;
    public String value;
}
