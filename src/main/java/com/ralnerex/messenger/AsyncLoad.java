package com.ralnerex.messenger;

import app.ui.AlertSource;
import app.ui.RecordStoreUtil;
import app.ui.UiEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import lib.Connector;

/**
 * Downloads an emoticon pack from EmoticonLoader.emoticonPath, stores it in the record store under
 * its file name, loads it and lists it among the data files loaded at start. Reports 31 when done,
 * 32 when the download fails, 33 when the record store has no room and 35 when the server has no
 * such pack.
 */
final class AsyncLoad extends Thread {
    private final EmoticonLoader owner;
    private final String file;
    private final AlertSource source;

    AsyncLoad(EmoticonLoader owner, String file, AlertSource source) {
        this.owner = owner;
        this.file = file;
        this.source = source;
    }

    public void run() {
        // One pack at a time; a request made while another loads is dropped.
        synchronized (owner) {
            if (EmoticonLoader.isLoading(owner)) {
                return;
            }
            EmoticonLoader.setLoading(owner, true);
        }
        try {
            source.onEvent(new UiEvent(null, load(), null));
        } finally {
            EmoticonLoader.setLoading(owner, false);
        }
    }

    private int load() {
        if (file == null) {
            return 35;
        }
        HttpConnection conn = null;
        InputStream in = null;
        byte[] data;
        try {
            conn = (HttpConnection) Connector.open(EmoticonLoader.getEmoticonPath() + file);
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                return 35;
            }
            if (conn.getLength() > RecordStoreUtil.probeFreeSpace()) {
                return 33;
            }
            in = conn.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            while ((n = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            return 32;
        } catch (SecurityException e) {
            return 32;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException e) {
            }
        }
        if (!RecordStoreUtil.saveBytes(file, data)) {
            return 33;
        }
        DataFileLoader.load(file, true);
        Config settings = MessengerApp.getInstance().getSettings();
        Vector files = settings.getDataFiles();
        if (!files.contains(file)) {
            settings.addDataFile(file);
            settings.saveSettings();
        }
        return 31;
    }
}
