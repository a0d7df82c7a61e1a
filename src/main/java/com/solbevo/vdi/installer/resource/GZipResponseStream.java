/*
 * Compresses a servlet response body into memory and sends it only when the stream is closed, so
 * the compressed length can be put in Content-Length before any byte goes out. Each write feeds a
 * GZIPOutputStream that fills the in-memory buffer. On the first close() the gzip trailer is
 * written, then the headers are set, then the buffer is copied to the wrapped response's own
 * stream. Writing after close() fails, and a second close() does nothing.
 */
package com.solbevo.vdi.installer.resource;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Gzips the body into a buffer; close() sends it to the wrapped response with Content-Encoding:
 * gzip and the compressed length.
 */
public class GZipResponseStream extends ServletOutputStream {

    private final HttpServletResponse response;
    /**
     * Holds the whole compressed body, so its size is known before the wrapped response is
     * written.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final GZIPOutputStream gzip;
    private boolean closed = false;

    public GZipResponseStream(HttpServletResponse response) throws IOException {
        this.response = response;
        this.gzip = new GZIPOutputStream(bytes);
    }

    @Override
    public void write(int b) throws IOException {
        // Goes through the array write so the closed check applies to single bytes too.
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Cannot write to a closed output stream");
        }
        gzip.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before the work below, so a close() that fails part way is not repeated.
        closed = true;
        // finish() writes the gzip trailer into the buffer, so bytes.size() below is the full
        // compressed length.
        gzip.finish();
        // The headers must be set before any body byte reaches the wrapped stream, because the
        // response may be committed once it is written.
        response.setContentLength(bytes.size());
        response.setHeader("Content-Encoding", "gzip");
        ServletOutputStream output = response.getOutputStream();
        bytes.writeTo(output);
        output.flush();
        output.close();
    }

    @Override
    public boolean isReady() {
        // Writes only fill memory and never block, so the stream always reports itself ready.
        return true;
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
    }
}
