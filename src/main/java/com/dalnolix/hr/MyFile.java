/*
 * Wraps one input or output stream per instance, chosen by open from a ModeEnum, and reads or
 * writes small binary values and strings through it; static helpers check, list, create and delete
 * files and directories. Most readers catch IOException and return 0, and most writers return
 * false, so callers learn of failure only from return values. Two-byte values are little-endian,
 * readi32 and writei32 move a single byte, and readString4 and writeString4 form a matched pair.
 * Each instance has to be closed with close, which picks the stream by mode.
 */
package com.dalnolix.hr;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MyFile {

    /**
     * One entry from getDirContent: type is "directory" or "file", and name is the bare entry name
     * without the path.
     */
    public static class dirContentClass {
        String type;
        String name;
    }

    /**
     * Decides which stream close shuts; read instances hold only fi, and write and append
     * instances hold only fo.
     */
    private ModeEnum mode;

    public enum ModeEnum {
        read,
        write,
        append
    }

    private FileInputStream fi;
    private FileOutputStream fo;

    // Construct a read file variable.
    private MyFile(FileInputStream fi) {
        this.fi = fi;
        this.mode = ModeEnum.read;
    }

    // Construct a write file variable.
    private MyFile(FileOutputStream fo, ModeEnum mode) {
        this.fo = fo;
        this.mode = mode;
    }

    // Check whether a file exists.
    public static boolean exist(String path, String filename)
    {
        // A null path makes filename resolve on its own, whether relative or absolute.
        File fd = null;
        if (path == null)
            fd = new File(filename);
        else
            fd = new File(path, filename);
        return fd.exists();
    }

    // Check whether a directory exists.
    public static boolean dirExist(String path)
    {
        File fd = new File(path);
        // Returns false both for a missing path and for a regular file.
        return fd.isDirectory();
    }

    // Delete a file or a directory recursively.
    public static boolean deleteRecursive(File fileOrDirectory) {

        // A plain file starts as success; a directory starts as failure in case it cannot be
        // listed, and turns true only once its listing works.
        boolean toReturn = !fileOrDirectory.isDirectory();

        if (fileOrDirectory.isDirectory()) {
            File[] inside = fileOrDirectory.listFiles();
            if (null != inside) {
                toReturn = true;
                for (File visit : inside) {
                    // &= keeps deleting the other children after a failure while remembering it;
                    // the directory's own delete then fails if anything is left.
                    toReturn &= deleteRecursive(visit);
                }
            }
        }
        toReturn &= fileOrDirectory.delete();
        return toReturn;
    }

    // Make directory.
    public static boolean mkdir(String path) {
        // Also succeeds when the path already exists; below Oreo that includes an existing plain
        // file, because only exists() is checked.
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            try {
                Files.createDirectories(Paths.get(path));
                result = true;
            } catch(IOException e) {
                // From Oreo an I/O failure is rethrown unchecked instead of returning false.
                throw new RuntimeException(e);
            }
        } else {
            File fd = new File(path);
            if (!fd.exists())
                result = fd.mkdirs();
            else
                result = true;
        }
        return result;
    }

    // Get Directory's contents.
    public static dirContentClass[] getDirContent(String path) {
        dirContentClass[] result = null;
        File fd = new File(path);
        // Returns null for a missing path, a non-directory or an unlistable directory; an empty
        // directory gives an empty array.
        if ((fd.exists()) && (fd.isDirectory())) {
            String[] list = fd.list();
            if (list == null) return result;
            else {
                result = new dirContentClass[list.length];
                for (int idx = 0; idx < list.length; idx++) {
                    // An entry that is neither a directory nor an existing file when checked, for
                    // example one removed after listing, leaves a null slot.
                    if (dirExist(path + "/" + list[idx])) {
                        result[idx] = new dirContentClass();
                        result[idx].type = "directory";
                        result[idx].name = list[idx];
                    } else if (exist(path, list[idx])) {
                        result[idx] = new dirContentClass();
                        result[idx].type = "file";
                        result[idx].name = list[idx];
                    }
                }
            }
        }
        return result;
    }

    // Get Available file length.
    public int available() {
        int data = 0;
        try {
            data = fi.available();
        } catch(IOException e) {}
        return data;
    }

    // Read a signed byte from read file variable.
    public int readi8() {
        int data = 0;
        // At end of file read returns -1 and leaves buf[0] at 0, so end of file reads as 0; the
        // sign is kept, so byte 0xFF gives -1.
        byte[] buf = new byte[1];
        try {
            fi.read(buf);
            data = buf[0];
        } catch(IOException e) {}
        return data;
    }

    // Read a unsigned char(1byte) data from read file variable.
    public int readu8() {
        int data;
        data = readi8();
        // For example, -1 becomes 255.
        if (data < 0) data += 256;
        return data;
    }

    // Read a little-endian unsigned short(2bytes) data from read file variable.
    public int readu16() {
        int data = 0;
        byte[] buf = new byte[2];
        try {
            fi.read(buf);
            // Counts down from the second byte so that it becomes the high byte: bytes 0x34 then
            // 0x12 give 0x12*256+0x34 = 0x1234; a short read leaves the missing bytes as 0.
            for(int i = 1; i >= 0; i--) {
                int temp = buf[i];
                if (temp < 0) temp += 256;
                data = data * 256 + temp;
            }
        } catch(IOException e) {}
        return data;
    }

    // Read a little-endian short(2bytes) data from read file variable.
    public int readi16() {
        int data;
        data = readu16();
        // For example, 0xFFFE becomes -2.
        if (data >= 0x8000) data -= 0x10000;
        return data;
    }

    // Read a single byte value from read file variable.
    public int readi32() {
        int data = 0;
        try {
            // Returns -1 at end of file, where readi8 gives 0.
            data = fi.read();
        } catch(IOException e) {}
        return data;
    }

    // Read a value with readi32 as unsigned.
    public long readu32() {
        long data;
        data = readi32();
        // -1 at end of file becomes 0xFFFFFFFF; byte values 0 to 255 pass unchanged.
        if (data < 0) data += 0x100000000L;
        return data;
    }

    // Read a length followed by that many characters, as writeString4 wrote them.
    public String readString4() {
        String result = "";
        // The length and every character are single bytes, so each char comes back in 0..255; at
        // end of file -1 ends the loop as a length, or adds char 0xFFFF as a character.
        int len = readi32();
        for (int i=0; i < len; i++) {
            result += (char) readi32();
        }
        return result;
    }

    // Read binary with unlimited length.
    public byte[] read(int len) {
        // Makes one read call, so fewer than len bytes can come back; the array is trimmed to the
        // count read, end of file or an error gives null, and len 0 gives an empty array.
        byte[] result = new byte[len];
        int length = 0;
        try {
            length = fi.read(result);
            if (length < 0) result = null;
            else if (length < len) {
                byte[] shortResult = new byte[length];
                for (int i=0; i < length; i++)
                    shortResult[i] = result[i];
                result = shortResult;
            }
        } catch (IOException err) {
            err.printStackTrace();
            result = null;
        }
        return result;
    }

    // Write a byte to write file variable.
    public boolean writei8(byte data) {
        boolean result = false;
        byte[] buf = new byte[1];
        buf[0] = data;
        try {
            fo.write(buf);
            result = true;
        } catch(IOException e) {}
        return result;
    }

    // Write a unsigned char(1byte) data to write file variable.
    public boolean writeu8(int data) {
        boolean result = false;
        // Reduces to a byte value, so 200 becomes -56 and is written as 0xC8.
        data = data % 256;
        if (data >= 128) data = data - 256;
        result = writei8((byte)data);
        return result;
    }

    // Write a little-endian unsigned short(2bytes) data to write file variable.
    public boolean writeu16(int data) {
        boolean result = false;
        data = data % 0x10000;
        // The low byte goes first, so 0x1234 is written as 0x34 then 0x12, the order readu16 reads
        // back.
        int byte0 = data % 256;
        int byte1 = data / 256;
        if (byte0 >= 0x80) byte0 = byte0 - 0x100;
        if (byte1 >= 0x80) byte1 = byte1 - 0x100;
        byte[] buf = new byte[2];
        buf[0] = (byte)byte0;
        buf[1] = (byte)byte1;
        try {
            fo.write(buf);
            result = true;
        } catch(IOException e) {}
        return result;
    }

    // Write a little-endian short(2bytes) data to write file variable.
    public boolean writei16(int data) {
        boolean result = false;
        // For example, -2 becomes 0xFFFE, which readi16 turns back into -2.
        if (data < 0) data = data + 0x10000;
        result = writeu16(data);
        return result;
    }

    // Write a single byte value to write file variable.
    public boolean writei32(int data) {
        boolean result = false;
        try {
            // OutputStream.write(int) keeps only the low 8 bits, so 300 is stored as 44.
            fo.write(data);
            result = true;
        } catch(IOException e) {}
        return result;
    }

    // Write the length followed by each character with writei32.
    public boolean writeString4(String str) {
        boolean result = false;
        // The length and every char pass through writei32, so only their low bytes are stored;
        // writing stops at the first failure.
        int len = str.length();
        result = writei32(len);
        if (!result) return false;
        for (int i = 0; i < len; i++) {
            result = writei32(str.charAt(i));
            if (!result) return false;
        }
        return true;
    }

    /**
     * The standard JDK charsets that writeString can encode with.
     */
    public static enum CharsetEnum
    {
        ISO_8859_1,
        US_ASCII,
        UTF_8,
        UTF_16,
        UTF_16BE,
        UTF_16LE
    }

    // Write a string data to write file variable with the given charset.
    public boolean writeString(String str, CharsetEnum charsetType) {
        byte[] tempBuf;
        // An empty string writes nothing and returns true; the JDK's UTF_16 encoder puts a
        // byte-order mark before the text.
        if (str.length() > 0) {
            Charset charset;
            switch (charsetType) {
                case ISO_8859_1: charset = StandardCharsets.ISO_8859_1; break;
                case US_ASCII: charset = StandardCharsets.US_ASCII; break;
                case UTF_8: charset = StandardCharsets.UTF_8; break;
                case UTF_16: charset = StandardCharsets.UTF_16; break;
                case UTF_16BE: charset = StandardCharsets.UTF_16BE; break;
                case UTF_16LE: charset = StandardCharsets.UTF_16LE; break;
	            default: charset = StandardCharsets.UTF_8;
            }
            tempBuf = str.getBytes(charset);
            try {
                fo.write(tempBuf);
            } catch (IOException err) {
                err.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public boolean writeRawString(String str) {
        int length = str.length();
        if (length > 0) {
            byte[] buf = new byte[length];
            // One byte per char keeps only its low 8 bits, so char 0x141 is written as 0x41.
            for (int i=0; i < length; i++) {
                int data = str.charAt(i);
                if (data < 0) data += 0x10000;
                data = data & 0xff;
                if (data >= 128) data = data - 256;
                buf[i] = (byte)data;
            }
            try {
                fo.write(buf);
            } catch (IOException err) {
                err.printStackTrace();
                return false;
            }
        }
        return true;
    }

    // Close an open file of read or write file variable.
    public void close() {
        try {
            // Append and write close fo and read closes fi; a failure is printed, not thrown.
            if ((this.mode==ModeEnum.append)||(this.mode==ModeEnum.write))
                fo.close();
            else
                fi.close();
        } catch(IOException err) {
            err.printStackTrace();
        }
    }

    // Open file with read or write or append.
    public static MyFile open(Context context, String filename, ModeEnum mode) {
        // Read tries filename as a plain path first, then as a name in the app's private files;
        // null if neither one opens.
        if (mode == ModeEnum.read) {
            try {
                FileInputStream fi = new FileInputStream(filename);
                return new MyFile(fi);
            } catch(FileNotFoundException e) {
                try {
                    FileInputStream fi = context.openFileInput(filename);
                    return new MyFile(fi);
                } catch(FileNotFoundException|IllegalArgumentException e1) {
                    return null;
                }
            }
        } else if (mode == ModeEnum.write) {
            try {
                // Write does the reverse: the private files come first, and a name with a
                // separator, which openFileOutput rejects, falls back to a plain path that is
                // truncated.
                FileOutputStream fo = context.openFileOutput(filename, Context.MODE_PRIVATE);
                return new MyFile(fo, ModeEnum.write);
            } catch(FileNotFoundException|IllegalArgumentException e) {
                try {
                    FileOutputStream fo = new FileOutputStream(filename, false);
                    return new MyFile(fo, ModeEnum.write);
                } catch(FileNotFoundException e1) {
                    return null;
                }
            }
        }
        else {
            try {
                // Any other mode appends to a plain path and creates the file if it is missing.
                FileOutputStream fo = new FileOutputStream(new File(filename), true);
                return new MyFile(fo, ModeEnum.append);
            } catch(FileNotFoundException e) {
                return null;
            }
        }
    }
}
