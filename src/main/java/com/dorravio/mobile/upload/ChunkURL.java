/*
 * Contract for setting a URL string, plus a getURL call.
 */
package com.dorravio.mobile.upload;

public interface ChunkURL {

    public void setURL(String url);

    public void getURL();
}
