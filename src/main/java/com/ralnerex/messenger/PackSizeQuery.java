package com.ralnerex.messenger;

import app.ui.AlertSource;
import app.ui.RecordStoreUtil;
import app.ui.UiEvent;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

import lib.Connector;

/**
 * Asks the server how large an emoticon pack is, without downloading it, and reports 34 with
 * {bytes needed, bytes free} so the user can confirm the download; 35 when the server has no such
 * pack, 32 when the request fails.
 */
final class PackSizeQuery extends Thread {
    private final EmoticonLoader owner;
    private final String file;
    private final AlertSource source;

    PackSizeQuery(EmoticonLoader owner, String file, AlertSource source) {
        this.owner = owner;
        this.file = file;
        this.source = source;
    }

    public void run() {
        if (EmoticonLoader.isLoading(owner)) {
            return;
        }
        if (file == null) {
            source.onEvent(new UiEvent(null, 35, null));
            return;
        }
        HttpConnection conn = null;
        UiEvent result;
        try {
            conn = (HttpConnection) Connector.open(EmoticonLoader.getEmoticonPath() + file);
            conn.setRequestMethod(HttpConnection.HEAD);
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                result = new UiEvent(null, 35, null);
            } else {
                int[] info = {(int) conn.getLength(), RecordStoreUtil.probeFreeSpace()};
                result = new UiEvent(null, 34, info);
            }
        } catch (IOException e) {
            result = new UiEvent(null, 32, null);
        } catch (SecurityException e) {
            result = new UiEvent(null, 32, null);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException e) {
            }
        }
        source.onEvent(result);
    }
}
