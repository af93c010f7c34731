/*
 * Serializable pair of a local file path and a size, with equality and hashing over both fields.
 */
package com.cysavik.util.chat;

import java.io.Serializable;

public class ImagePath implements Serializable
{
    private static final long serialVersionUID = 8296673006666932862L;
    private String            mLocalPath;
    private long              mSize;

    public ImagePath(String localPath, long size)
    {
        mLocalPath = localPath;
        mSize = size;
    }

    public long getSize()
    {
        return mSize;
    }

    /**
     * Takes an int that is widened into the long field, so sizes above Integer.MAX_VALUE cannot be
     * set this way.
     */
    public void setSize(int size)
    {
        mSize = size;
    }

    public String getLocalPath()
    {
        return mLocalPath;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ImagePath toCompare = (ImagePath) obj;

        // This object's local path must be non-null; the size comparison is exact.
        return getLocalPath().equals(toCompare.getLocalPath()) && getSize() == toCompare.getSize();
    }


    @Override
    public int hashCode()
    {
        // For example, size 42 with path "/a" hashes the string "42/a".
        String idTimestamp = String.valueOf(mSize) + mLocalPath;

        return idTimestamp.hashCode();
    }
}
