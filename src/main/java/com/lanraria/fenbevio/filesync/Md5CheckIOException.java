package com.lanraria.fenbevio.filesync;

import java.io.IOException;

/**
 * A downloaded file does not match its MD5 check sum.
 */
public class Md5CheckIOException extends IOException {
    private static final long serialVersionUID = 1L;

    public Md5CheckIOException() {
        super("MD5 check failed.");
    }
}
