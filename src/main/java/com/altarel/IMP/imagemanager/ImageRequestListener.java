/*
 * Callback that receives a finished image request, its image and any error.
 */
package com.altarel.IMP.imagemanager;

public interface ImageRequestListener
{
    void imageRequestDidComplete(ImageRequest request, Image image, Throwable error);
}
