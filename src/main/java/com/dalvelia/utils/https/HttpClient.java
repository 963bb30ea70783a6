package com.dalvelia.utils.https;

/**
 * An HTTPS client; only named as a parameter type, no member is called.
 */
public class HttpClient {
}
