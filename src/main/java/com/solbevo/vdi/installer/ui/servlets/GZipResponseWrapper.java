/*
 * Wraps a servlet response so that body output goes through a GZipResponseStream built on the
 * wrapped response, and ETag headers are dropped. Callers may use either the byte stream or the
 * writer but not both, and each is created lazily on first use and then reused. finishResponse
 * closes whichever was opened. The writer takes precedence because closing it also closes the
 * stream beneath it.
 */
package com.solbevo.vdi.installer.ui.servlets;

import com.solbevo.vdi.installer.resource.GZipResponseStream;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class GZipResponseWrapper extends HttpServletResponseWrapper {

    protected HttpServletResponse response;

    protected GZipResponseStream gzipRS;

    protected PrintWriter pw;

    private final static Logger logger = Logger
            .getLogger(GZipResponseWrapper.class);


    public GZipResponseWrapper(HttpServletResponse response) {

        super(response);

        this.response = response;
    }

    public ServletOutputStream getOutputStream() throws IOException {

        if (this.pw != null)
        {
            throw new IllegalStateException("getWriter() has already been called!");
        }
        
        if (this.gzipRS == null)
        {
            this.gzipRS = new GZipResponseStream(this.response);
        }

        return this.gzipRS;
    }
    
    public PrintWriter getWriter() throws IOException {

        if (this.pw != null)
        {
            return this.pw;
        }

        if (this.gzipRS != null)
        {
            throw new IllegalStateException("getOutputStream() has already been called!");
        }

        this.gzipRS = new GZipResponseStream(this.response);

        // The writer encodes characters as UTF-8 before they reach the compressing stream. It
        // shares gzipRS, which is why getOutputStream rejects calls once pw is set.
        this.pw = new PrintWriter(new OutputStreamWriter(gzipRS, "UTF-8"));

        return this.pw;
    }

    @Override
    public void addHeader(String name, String value)
    {
        // Header names are matched case-insensitively, here and in setHeader, so no ETag reaches
        // the client.
        if (name.equalsIgnoreCase("etag"))
        {
            return;
        }

        super.addHeader(name, value);
    }

    @Override
    public void setHeader(String name, String value)
    {
        if (name.equalsIgnoreCase("etag"))
        {
            return;
        }

        super.setHeader(name, value);
    }

    public void finishResponse() {
        try {
            if (pw != null)
            {
                pw.close();
            }
            else if (gzipRS != null) {
                gzipRS.close();
            }
        } catch (IOException e) {
            // A close failure is only logged, so the caller never sees the IOException.
            logger.info("Failed to close output stream.");
        }
    }
}
