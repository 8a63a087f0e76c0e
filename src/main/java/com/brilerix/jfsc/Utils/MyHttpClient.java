/*
 * Creates one shared AsyncHttpClient lazily on first call; synchronized so racing first calls
 * still get the same instance.
 */
package com.brilerix.jfsc.Utils;

import com.loopj.android.http.AsyncHttpClient;

public class MyHttpClient {
    // 全应用共用一个客户端，所有请求共享cookie（会话）
    private static AsyncHttpClient client;

    public static synchronized AsyncHttpClient getHttpClient() {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        return client;
    }
}
