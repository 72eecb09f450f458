package com.mivorio.dev230101.app216864;

/**
 * One entry of the audio cache.
 */
public class CacheItem
{
    public enum State
    {
        DOWNLOADED
    }

    final String path;
    boolean downloaded;
    State state;

    CacheItem(String path)
    {
        this.path = path;
    }
}
