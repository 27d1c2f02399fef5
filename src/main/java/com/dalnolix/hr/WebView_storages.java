/*
 * Keeps a string key-value store for one name in memory and in app-private files:
 * 'storage_<name>.data' holds the entry count and each 'storage_<name>_<i>.data' holds page i, up
 * to 4096 entries written as key then value. open checks the name and the constructor loads every
 * page; write updates a key in place or appends it, marking its page changed, and save rewrites
 * the count and the changed pages. Entries are packed in order across pages, so a running counter
 * t compared with count finds the end.
 */
package com.dalnolix.hr;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WebView_storages {
	private int count;
	private int pageCount;
	private int pageIndex;
	private Context context;
	private String name;
	private WebView_StoragePack[] data;

	public int count() {return count;}
	// Reads a 32-bit little-endian value
	private static int readlong(FileInputStream stream) {
		int[] a = new int[4];
		int ret;
		for (int i=0; i<4; i++) {
			try {a[i] = stream.read();} catch (IOException e) {a[i] = 0;}
			// At end of stream read() gives -1, made 255 here, so four missing bytes decode as -1
			// and readstring then returns an empty string; bytes 01 02 00 00 give 2*256+1 = 513.
			if (a[i]<0) a[i]+=256;
		}
		ret = 0;
		for (int i=3; i>=0; i--) {
			ret = ret*256+a[i];
		}
		return ret;
	}
	private static void writelong(FileOutputStream stream, int value) {
		byte[] a=new byte[4];
		int b;
		for (int i=0; i<4; i++) {
			// For 513 this yields bytes 1, 2, 0, 0; a remainder of 128 or more is folded into the
			// signed byte range.
			b = value%256; value>>=8;
			if (b>=128) b-=256;
			a[i] = (byte) b;
		}
		try {
			stream.write(a);
		} catch (IOException e) {
		}
	}
	private static String readstring(FileInputStream stream) {
		String ret = "";
		int size;
		size = readlong(stream);
		for (int i=0; i<size; i++) {
			ret += (char) readlong(stream);
		}
		return ret;
	}
	private static void writestring(FileOutputStream stream, String value) {
		int size;
		size = value.length();
		writelong(stream, size);
		for (int i=0; i<size; i++) {
			// Each character is stored whole, as readstring reads it back.
			writelong(stream, value.charAt(i));
		}
	}
	public String read(String key) {
		for (int i=0, t=0; i<pageCount; i++) {
			for (int j=0; j<4096; j++) {
				if (t==count) return null;
				// The identity test lets a null key match an entry stored with a null key.
				if (data[i].data[j].key==key || (key!=null && key.equals(data[i].data[j].key))) return data[i].data[j].value;
				t++;
			}
		}
		return null;
	}
	public void write(String key, String value) {
		if (data==null) {
			data = new WebView_StoragePack[1024];
		}
		int i = 0, j = 0, t;
		for (t=0; i<pageCount && t!=count; ++i) {
			for (j=0; j<4096 && t!=count; ++j, ++t) {
				if (data[i].data[j].key.equals(key)) {
					data[i].data[j].value = value;
					data[i].data[j].changed = true;
					data[i].changed = true;
					return;
				}
			}
			if (t==count) break;
		}
		// After the search, i and j point just past the last entry: with count 5 that is page 0
		// slot 5, and with count 4096 the inner loop ends at j 4096, so the new entry goes to page
		// 1 slot 0.
		if (j==4096) {
			++i; j=0;
		}
		// Pages beyond those loaded at open start out null and are made on first use.
		if (data[i]==null) data[i] = new WebView_StoragePack();
		if (data[i].data==null) data[i].data = new WebView_StorageContent[4096];
		if (data[i].data[j]==null) data[i].data[j] = new WebView_StorageContent();
		data[i].data[j].key = key;
		data[i].data[j].value = value;
		data[i].data[j].changed = true;
		data[i].changed = true;
		count++;
	}
	public void save() {
		FileOutputStream stream;
		String name = "storage_" + this.name + ".data";
		try {
			stream = context.openFileOutput(name, Context.MODE_PRIVATE);
			writelong(stream, count);
			stream.close();
			int t = 0;
			for (int i=0; i<pageCount; i++) {
				name = "storage_" + this.name + "_" + new Integer(i).toString() + ".data";
				if (t>=count) return;
				if (data[i].changed) {
					stream = context.openFileOutput(name, Context.MODE_PRIVATE);
					for (int j=0; j<4096; j++) {
						if (t>=count) break;
						if (data[i].data[j]==null) break;
						writestring(stream, data[i].data[j].key);
						writestring(stream, data[i].data[j].value);
						data[i].data[j].changed = false;
						t++;
					}
					stream.close();
					data[i].changed = false;
				}
				else {
					// An unchanged page is taken as full, which holds for every page before the
					// last; for the last one t passes count and the next turn returns.
					t += 4096;
				}
			}
		} catch (Exception e) {
			// An error ends the save here, leaving later pages unwritten and their changed flags
			// still set.
			e.printStackTrace();
		}
	}
	public WebView_StorageContent[] getContent() {
		WebView_StorageContent[] a = new WebView_StorageContent[count];
		for (int i=0, t=0; i<pageCount; i++) {
			for (int j=0; j<4096; j++) {
				if (t==count) return a;
				// Hands out the live entry objects, so edits to them change the store.
				a[t++] = data[i].data[j];
			}
		}
		return a;
	}
	@Override
	public String toString() {
		commonObject objList = new commonObject();
		for (int i=0, t=0; i<pageCount; i++) {
			for (int j=0; j<4096; j++) {
				if (t==count) break;
				objList.setS(data[i].data[j].key, data[i].data[j].value);
				t++;
			}
		}
		return objList.toString();
	}

	// Private
	private WebView_storages(Context context, String name) {
		FileInputStream stream = null;
		int a,b;
		String s = "storage_" + name + ".data";
		try {
			stream = context.openFileInput(s);
			if (stream.available()>=4) count = readlong(stream); else count = 0;
			stream.close();
		} catch (Exception e) {
			count = 0;
		}
		// Twice the pages needed, but never fewer than 1024: 10000 entries need 3 pages, doubled
		// to 6, so 1024 is used.
		pageCount = count/4096 + 1; pageCount*=2;
		if (pageCount<1024) pageCount = 1024;
		data = new WebView_StoragePack[pageCount];
		try {
			for (pageIndex=0, b=0; pageIndex<pageCount; pageIndex++) {
				if (b>=count) break;
				data[pageIndex] = new WebView_StoragePack();
				data[pageIndex].changed = false;
				data[pageIndex].data = new WebView_StorageContent[4096];
				stream = context.openFileInput("storage_" + name + "_" + new Integer(pageIndex).toString() + ".data");
				for (a=0; a<4096; a++, b++) {
					if (b==count) break;
					data[pageIndex].data[a] = new WebView_StorageContent();
					data[pageIndex].data[a].key = readstring(stream);
					data[pageIndex].data[a].value = readstring(stream);
					data[pageIndex].data[a].changed = false;
				}
				stream.close();
			}
		} catch (Exception e) {
			// A missing or unreadable page leaves the entries unread: open() answers null.
			try { if (stream != null) stream.close(); } catch (IOException e1) {}
			throw new RuntimeException(e);
		}
		this.name = name;
		this.context = context;
	}

	public static WebView_storages open(Context context, String name) {
		// A name with '_' could reuse another store's file: store 'a_0' would keep its count in
		// 'storage_a_0.data', which is page 0 of store 'a'.
		if (name.indexOf("_")>=0) return null;
		if (name.indexOf("/")>=0) return null;
		if (name.equals("..")) return null;
		try {
			return new WebView_storages(context, name);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
