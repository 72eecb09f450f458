package com.mivorio.dev230101.app216864;

/**
 * DownloadTask whose flag is set on the main thread and read on the service's worker thread.
 */
public class CancelSignal implements DownloadTask
{
    private volatile boolean cancelled;

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }
}
