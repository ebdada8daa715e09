/*
 * Callback interface receiving long progress values and a finished notification.
 */
package com.almeren.client.android;

public interface EventListener {
    void onProgress(long progress);

    void onFinished();
}
