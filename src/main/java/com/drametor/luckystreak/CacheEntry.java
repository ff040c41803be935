package com.drametor.luckystreak;

// one cached game file, as CacheReaderDbHelper stores it
public class CacheEntry {
    public String mimeType;
    public String encoding;
    public byte[] data;
}
