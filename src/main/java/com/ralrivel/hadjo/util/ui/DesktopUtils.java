/*
 * Opens URIs and files with the OS default application through java.awt.Desktop. Null input is
 * ignored, and when Desktop is supported each call returns at once because the browse or open runs
 * on a new thread. Failures on that thread are only logged, and for files the fallback callback is
 * also run.
 */
package com.ralrivel.hadjo.util.ui;

import com.ralrivel.hadjo.components.generic.VoidInvokable;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

public final class DesktopUtils {

    private static final Logger log = Logger.getLogger(DesktopUtils.class);

    private DesktopUtils() {
    }

    public static void browseIfDesktopSupported(final String uriStr) {
        if (uriStr == null) {
            return;
        }

        URI uri = null;
        try {
            uri = new URI(uriStr);
        } catch (URISyntaxException e) {
            // A malformed string is rethrown unchecked, unlike null, which is silently ignored.
            throw new RuntimeException("Unable to open native browse OS application due to :" + e.getMessage(), e);
        }

        browseIfDesktopSupported(uri);
    }

    public static void browseIfDesktopSupported(final URI uri) {
        if (uri == null) {
            return;
        }

        if (!Desktop.isDesktopSupported()) {
            DesktopUtils.log.warn("Desktop is NOT supported on " + System.getProperty("os.name"));
            return;
        }

        DesktopUtils.log.debug("Desktop is supported on " + System.getProperty("os.name"));

        // Runs off the caller's thread, e.g. the UI thread, so a slow OS launch does not block it;
        // exceptions never reach the caller.
        new Thread(() -> {
            try {
                Desktop.getDesktop().browse(uri);
            } catch (Exception e) {
                DesktopUtils.log.error("Unable to open default browse app for URI \"" + uri + "\" due to : " + e.getMessage(), e);
            }
        }).start();
    }

    public static void openIfDesktopSupported(final File file, final VoidInvokable noDesktopInvokable) {
        if (file == null) {
            return;
        }

        if (!Desktop.isDesktopSupported()) {
            DesktopUtils.log.warn("Desktop is NOT supported on " + System.getProperty("os.name"));
            // The fallback runs on the calling thread here but on the worker thread when open
            // fails, so it must handle both threads and must not be null.
            noDesktopInvokable.invoke();
            return;
        }

        DesktopUtils.log.debug("Desktop is supported on " + System.getProperty("os.name"));

        new Thread(() -> {
            try {
                Desktop.getDesktop().open(file);
            } catch (Exception e) {
                DesktopUtils.log.error("Unable to open directory \"" + file.getAbsolutePath() + "\" due to : " + e.getMessage(), e);
                noDesktopInvokable.invoke();
            }
        }).start();
    }
}
