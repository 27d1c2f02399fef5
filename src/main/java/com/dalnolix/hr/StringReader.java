/*
 * A Reader over an in-memory String that copies characters from a cursor into the caller's buffer
 * and reports -1 once everything has been read.
 */
package com.dalnolix.hr;

import java.io.IOException;
import java.io.Reader;

public class StringReader extends Reader {
    private String content;
    int slen;
    int position;
    public StringReader(String _content) {
        this.content = _content;
        this.position = 0;
        this.slen = this.content.length();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        // Clamps the end to the string length: with 10 chars, position 8 and len 5, it copies 2;
        // len 0 also returns -1, because the end then equals position.
        int endPos = this.position + len;
        if (endPos > this.slen) endPos = this.slen;
        if (endPos == this.position) return -1;
        int result = 0;
        while (this.position < endPos) {
            cbuf[off + result] = this.content.charAt(this.position);
            this.position++;
            result++;
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        // nothing..
    }
}
