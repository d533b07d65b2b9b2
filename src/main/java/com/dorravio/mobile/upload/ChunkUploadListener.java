/*
 * Callbacks for chunk upload progress, failure, and completion with an OkHttp response.
 */
package com.dorravio.mobile.upload;

import okhttp3.Response;

public interface ChunkUploadListener {

    public void onProgress(int chunkNumber,int totalChunk);
    public void onFailed(Exception e);
    public void onComplete(Response response);
}
