/*
 * Contract for an object that holds and returns one untyped resource.
 */
package com.dorravio.mobile.upload;

public interface ChunkResource {

    public void setResource(Object obj);

    public Object getResource();
}
