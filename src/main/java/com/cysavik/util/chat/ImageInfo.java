/*
 * Serializable description of a chat image, keyed by a numeric id with an optional URL, decoded
 * file path and uid. Equality and hashCode use only the id and the decoded path, so two instances
 * that differ only in URL or uid match.
 */
package com.cysavik.util.chat;

import java.io.Serializable;

public class ImageInfo implements Serializable
{
    private static final long serialVersionUID = 7296673007777932862L;
    private Long mId;
    private String mUrl;
    private String mDecodedPath;
    private String mUid;

    public ImageInfo(Long id)
    {
        mId = id;
    }

    public ImageInfo(String uri)
    {
        mUrl = uri;
        // The id is the URI string's hashCode widened to long, so two different URIs can end up
        // with the same id.
        mId = (long) uri.hashCode();
    }

    public ImageInfo(Long id, String decodedPath, String uid)
    {
        mId = id;
        mDecodedPath = decodedPath;
        mUid = uid;
    }

    public Long getId()
    {
        return mId;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public void setId(Long id)
    {
        mId = id;
    }

    public String getDecodedPath()
    {
        return mDecodedPath;
    }

    public void setDecodedPath(String decodedPath)
    {
        mDecodedPath = decodedPath;
    }

    public String getUid()
    {
        return mUid;
    }

    public void setUid(String uid)
    {
        mUid = uid;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ImageInfo toCompare = (ImageInfo) obj;

        // getId() must be non-null here; decoded paths are compared null-safely, and two nulls
        // count as equal.
        return getId().equals(toCompare.getId())
                && (getDecodedPath() == null
                    ? toCompare.getDecodedPath() == null
                    : getDecodedPath().equals(toCompare.getDecodedPath()));
    }


    @Override
    public int hashCode()
    {
        // Joins both equality fields, so hashCode stays consistent with equals; for example, id 5
        // with a null path hashes the string "5null".
        String idTimestamp = getId() + mDecodedPath;

        return idTimestamp.hashCode();
    }
}
