/*
 * Holds the one Dropbox API client used by the sync code: initClient builds it from an access
 * token with an OkHttp-based requestor, and getClient throws IllegalStateException until
 * initClient has run.
 */
package com.cyvivik.sync;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public final class DropboxClientHolder {
    private DbxClientV2 client;

    DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized");
        }
        return client;
    }

    void initClient(String token) {
        DbxRequestConfig config = DbxRequestConfig.newBuilder("TP_Portunes")
                .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                .build();
        client = new DbxClientV2(config, token);
    }
}
