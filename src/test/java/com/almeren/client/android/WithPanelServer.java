package com.almeren.client.android;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import panelserver.PanelServer;

/**
 * A fresh app run against the panel server stand-in, which serves the files in data.
 */
public abstract class WithPanelServer {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    protected PanelServer server;
    protected Host host;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, which tests read through server.port().
        server = PanelServer.start(0, data.getRoot());
        host = new Host(server);
        context = host.context;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void write(String name, String content) throws Exception {
        File file = new File(data.getRoot(), name);
        // Parent directories are created so names like geo/seattle.json work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
    }

    /**
     * The sync the daemons run, run now.
     */
    protected boolean syncNow() {
        return SyncDaemon.getInstance(host.context, null).syncData(false);
    }
}
