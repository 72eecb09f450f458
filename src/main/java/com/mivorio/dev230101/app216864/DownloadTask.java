package com.mivorio.dev230101.app216864;

/**
 * A running verify or save that can be told to stop early.
 */
public interface DownloadTask
{
    void cancel();

    boolean isCancelled();
}
