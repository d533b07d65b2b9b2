/*
 * Holds any object as its resource; FileChunkUploader expects that object to be a java.io.File.
 */
package com.dorravio.mobile.upload;

public class FileResource implements ChunkResource {

    private Object resource;


    @Override
    public void setResource(Object resource) {
        this.resource = resource;
    }

    @Override
    public Object getResource() {
        return resource;
    }
}
