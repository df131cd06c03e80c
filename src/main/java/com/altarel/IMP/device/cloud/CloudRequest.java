package com.altarel.IMP.device.cloud;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;

/**
 * One request the cloud device hands its request worker: the item it is about, the quality or
 * bitrate asked for (type), the kind of URL wanted (requestType), the cloud id of a shared
 * object, extra parameters and headers, and the callback that gets the result.
 */
public class CloudRequest {

    public MediaItem item;
    public int type;
    public HttpClientBase.RequestType requestType;
    public String cloudId;
    public Object callback;
    public final HashMap<String, Object> params = new HashMap<String, Object>();
    public final HashMap<String, String> headers = new HashMap<String, String>();
}
