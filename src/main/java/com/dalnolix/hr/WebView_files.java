/*
 * Runs batched file reads and writes on background threads, each batch kept in a slot of a
 * 1024-entry static table and known to the caller by its slot number. A read starts with
 * readFiles; a write is set up piece by piece with writeFiles, setFileWriteInfo and
 * setFileWriteContent, then launched with startWriteFile. The caller polls readReady or
 * writeReady, takes the results, and frees the slot with deleteReadContent or deleteWriteContent.
 */
package com.dalnolix.hr;

import android.content.Context;

public class WebView_files {
	private static readRequestClass[] readRequestList;
	private static writeRequestClass[] writeRequestList;

	/**
	 * Keeps a depth count over the segments, ignoring empty and '.' ones, and rejects the path
	 * once '..' would take it below zero: 'a/../../x' goes 1, 0, -1 and fails, while 'a/./b/..'
	 * ends at 1 and passes.
	 */
	private static boolean staysWithinBase(String path) {
		int depth = 0;
		for (String part : path.split("/")) {
			if (part.equals("..")) {
				if (--depth < 0) return false;
			}
			else if (part.length()>0 && !part.equals(".")) depth++;
		}
		return true;
	}

	private static class readRequestThread extends Thread {
		public Context context;
		public readRequestClass content;
		public void run() {
			for (int i=0; i<content.count; i++) {
				String filePath = content.path+"/"+content.fileList[i];
				MyFile f = staysWithinBase(filePath) ? MyFile.open(context, filePath, MyFile.ModeEnum.read) : null;
				// A rejected path or failed open leaves null in both result arrays at this
				// position.
				if (f==null) {content.strings[i] = null; content.bytesList[i] = null;}
				else {
					// The whole file is taken in one read sized by available(), then decoded into
					// a String with the platform default charset.
					int size = f.available();
					content.bytesList[i] = f.read(size);
					content.strings[i] = new String(content.bytesList[i]);
					f.close();
				}
				// Counted only after the results are stored, and volatile so polling threads see
				// each step.
				content.finished++;
			}
		}
	}
	private static class writeRequestThread extends Thread {
		public Context context;
		public writeRequestClass content;
		public void run() {
			for (int i=0; i<content.count; i++) {
				String filePath = content.path+"/"+content.fileList[i].name;
				MyFile f = staysWithinBase(filePath) ? MyFile.open(context, filePath, MyFile.ModeEnum.write) : null;
				if (f!=null) {
					for (int j=0; j<content.fileList[i].part; j++) {
						f.writeRawString(content.fileList[i].content[j]);
						// Dropping each written part lets its String be freed while later files
						// are still being written.
						content.fileList[i].content[j] = null;
					}
					f.close();
				}
				content.finished++;
			}
		}
	}
	private static class readRequestClass {
		int count;
		String path;
		readRequestThread thread;
		String[] fileList;
		byte[][] bytesList;
		String[] strings;
		volatile int finished;
	}
	private static class writeRequestClass {
		int count;
		String path;
		writeRequestThread thread;
		WebViewJavaScriptInterface.writeDataClass[] fileList;
		volatile int finished;
	}

	/**
	 * Claims the lowest free slot and starts the worker at once; the slot stays taken until
	 * deleteReadContent. Returns 0 when all slots are in use.
	 */
	public static int readFiles(Context context, String path, String[] fileList) {
		if (readRequestList==null) readRequestList = new readRequestClass[1024];
		for (int i=0; i<1024; i++) {
			if (readRequestList[i]==null) {
				readRequestList[i] = new readRequestClass();
				readRequestList[i].count = fileList.length;
				readRequestList[i].path = path;
				readRequestList[i].fileList = fileList;
				readRequestList[i].strings = new String[fileList.length];
				readRequestList[i].bytesList = new byte[fileList.length][];
				readRequestList[i].finished = 0;
				readRequestList[i].thread = new readRequestThread();
				readRequestList[i].thread.context = context;
				readRequestList[i].thread.content = readRequestList[i];
				readRequestList[i].thread.start();
				return i;
			}
		}
		return 0;
	}
	public static boolean readReady(int index) {
		return (readRequestList[index].finished==readRequestList[index].count);
	}
	public static int getReadSize(int index, int offset) {
		// -1 marks a file that was not read; a length lets the caller fetch the text in pieces
		// through getReadContent, keeping start+size within it.
		if (readRequestList[index].strings[offset]==null) return -1;
		return readRequestList[index].strings[offset].length();
	}
	public static String getReadContent(int index, int offset, int start, int size) {
		return readRequestList[index].strings[offset].substring(start, start+size);
	}
	public static byte[][] getReadContent(int index) {
		byte[][] re;
		int c=readRequestList[index].strings.length;
		re = new byte[c][];
		for (int i=0; i<c; i++)
			re[i] = readRequestList[index].bytesList[i];
		return re;
	}
	public static void deleteReadContent(int index) {
		readRequestList[index] = null;
	}

	public static int openFile(String path) {
		return 0;
	}

	/**
	 * Reserves a slot without starting a thread; every file index below count must then be set
	 * through setFileWriteInfo, with all its parts filled, before startWriteFile, because the
	 * worker reads each one. Returns -1 when the table is full.
	 */
	public static int writeFiles(Context context, String path, int count) {
		if (writeRequestList==null) writeRequestList = new writeRequestClass[1024];
		for (int i=0; i<1024; i++) {
			if (writeRequestList[i]==null) {
				writeRequestList[i] = new writeRequestClass();
				writeRequestList[i].count = count;
				writeRequestList[i].path = path;
				writeRequestList[i].fileList = new WebViewJavaScriptInterface.writeDataClass[count];
				writeRequestList[i].finished = 0;
				return i;
			}
		}
		return -1;
	}
	public static void setFileWriteInfo(int index, int fileIndex, String fileName, int part) {
		writeRequestList[index].fileList[fileIndex] = new WebViewJavaScriptInterface.writeDataClass();
		writeRequestList[index].fileList[fileIndex].name = fileName;
		writeRequestList[index].fileList[fileIndex].part = part;
		if (part>0)
			writeRequestList[index].fileList[fileIndex].content = new String[part];
	}
	public static void setFileWriteContent(int index, int fileIndex, int part, String content) {
		writeRequestList[index].fileList[fileIndex].content[part] = content;
	}
	public static void startWriteFile(int index, Context context) {
		writeRequestList[index].thread = new writeRequestThread();
		writeRequestList[index].thread.context = context;
		writeRequestList[index].thread.content = writeRequestList[index];
		writeRequestList[index].thread.start();
	}
	public static boolean writeReady(int index) {
		return (writeRequestList[index].finished==writeRequestList[index].count);
	}
	public static void deleteWriteContent(int index) {
		writeRequestList[index] = null;
	}

	public Context context;
}
