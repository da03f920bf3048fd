package com.cyvivik.sync;

import com.dropbox.core.j;

/**
 * Holds the one Dropbox client for the app; it stays null until initClient runs.
 */
public final class DropboxClientHolder {
    private com.dropbox.core.e.a_2 client;

    /**
     * Throws instead of returning null, so a step started before initClient fails immediately.
     */
    com.dropbox.core.e.a_2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized");
        }
        return client;
    }

    void initClient(String token) {
        j config = j.a("TP_Portunes")
                .a(new com.dropbox.core.a.b_2(com.dropbox.core.a.b_2.a()))
                .a();
        client = new com.dropbox.core.e.a_2(config, token);
    }
}
