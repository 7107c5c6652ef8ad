/*
 * Subclasses the http-request library's HttpRequest unchanged, so the library signs a request type
 * of its own.
 */
package com.dalsanex.hcnxbase;

import com.github.kevinsawicki.http.HttpRequest;

/**
 * The HTTP request that a client builds, signs with HCNXBase.addHeader and then sends.
 */
public class HNHttpRequest extends HttpRequest {
    public HNHttpRequest(CharSequence url, String method) {
        super(url, method);
    }
}
