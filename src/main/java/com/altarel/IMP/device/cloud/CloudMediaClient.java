/*
 * Fetches media metadata from the cloud service with a signed HTTP GET and chooses a playback URL
 * from its stream profiles. getPlaybackUrl calls requestCloudMedia and checks for a 200 status. It
 * then parses the first element of the JSON "results" array into a MediaInfo2 and asks it for a
 * profile of the wanted delivery type. The nested MediaInfo2 and StreamProfile read their JSON
 * leniently: zero or empty fields are left at their defaults, and an exception thrown while
 * parsing makes fromJson return null.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.server.ServerObject;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CloudMediaClient extends HttpClientBase
{

    /**
     * Key of the top-level JSON array in the response; only its first element is used.
     */
    private static String resultsKey = "results";

    public CloudMediaClient(ServerObject config)
    {
        super(config);
    }

    /**
     * Returns null on every failure path. All but an empty result set also record the cause with
     * setLastError. targetBitrate is handed to selectProfile as the highest profile bitrate
     * allowed.
     */
    public URL getPlaybackUrl(String set, int targetBitrate, RequestType requestType)
    {
        // Stays null unless every step succeeds. An empty results array or a profile without a URL
        // also ends with null, and no error is recorded in those two cases.
        URL playbackUrl = null;
        HttpResponse resHttp = requestCloudMedia(set);

        if (resHttp == null)
        {
            setLastError(new Exception("Failed to obtain playback url!"));
        }
        else
        {
            int statusCode = resHttp.getStatusLine().getStatusCode();
            // Any status other than 200 is treated as failure and the body is not read.
            if (statusCode != HttpStatus.SC_OK)
            {
                setLastError(new Exception("Failed to obtain url, failed with statusCode" + statusCode));
            }
            else
            {
                HttpEntity entity = resHttp.getEntity();
                try
                {
                    // The body is read as UTF-8 regardless of any charset the server declares.
                    String resultStr = EntityUtils.toString(entity, "UTF-8");
                    JSONObject jsonRes = new JSONObject(resultStr);
                    JSONArray results = jsonRes.getJSONArray(resultsKey);
                    if (results.length() > 0)
                    {
                        MediaInfo2 mediaObj = MediaInfo2.fromJson(results.getJSONObject(0));
                        MediaInfo2.StreamProfile profile;
                        // Only CLOUD_HLS selects "hls" profiles; every other request type falls
                        // back to "download" profiles.
                        if (RequestType.CLOUD_HLS == requestType)
                        {
                            profile = mediaObj.selectProfile(targetBitrate, "hls");
                        }
                        else
                        {
                            profile = mediaObj.selectProfile(targetBitrate, "download");
                        }
                        String profileUrl = profile.getUrl();
                        // url is only set on a profile when the JSON held a non-empty "url", so
                        // this check covers profiles that came without one.
                        if (profileUrl != null)
                        {
                            playbackUrl = new URL(profileUrl);
                        }
                    }
                }
                catch (Exception e)
                {
                    setLastError(e);
                } finally
                {
                    // Runs on success and on failure alike, so the response content is consumed
                    // even when parsing stopped part way.
                    if (entity != null)
                    {
                        try
                        {
                            entity.consumeContent();
                        } catch (IOException e)
                        {
                            // exception is ignored.
                        }
                    }
                }
            }
        }
        return playbackUrl;
    }

    /**
     * Builds the cloud_media GET for one set, signs it and returns the raw response. The response
     * may be null, and getPlaybackUrl treats null as a failure.
     */
    public HttpResponse requestCloudMedia(String set)
    {
        StringBuilder queryString = new StringBuilder();
        String baseUrl = config.getBaseUrl();
        // Language of the JVM default locale, for example "en", so the server can localise its
        // reply.
        String lang = Locale.getDefault().getLanguage();
        String reqUri = config.getPath() + "/system/cloud_media";
        queryString.append("locale=").append(lang);
        // With lang "en" and set "abc" the query becomes "locale=en&set=abc". The same string is
        // used in the URL and in the signing values, so the two agree.
        queryString.append("&set").append("=").append(set);

        String urlPath = baseUrl + reqUri + "?" + queryString.toString();
        final HttpGet get = new HttpGet(urlPath);
        get.setHeader("Accept", "application/json");
        get.setHeader("Content-Type", "application/json; charset=utf-8");
        // These inherited slots are overwritten on each request and must be filled before
        // signRequest reads them. The URI and query are passed without the base URL.
        headerValues[0] = "GET";
        headerValues[1] = config.getHost2();
        headerValues[2] = reqUri;
        headerValues[3] = queryString.toString();
        headerValues[5] = CloudEnvironment.getCurrent().getCloudId();
        signRequest(headerValues, get, getRpcToken(), null);
        return executeRequest(get, null);
    }

    /**
     * Parsed form of one media entry; only its stream profiles are kept for later selection.
     */
    private static class MediaInfo2
    {
        /**
         * Null until setProfiles is called, which fromJson does only when the JSON has a
         * "profiles" array.
         */
        private List<StreamProfile> profiles;

        public void setProfiles(List<StreamProfile> profiles)
        {
            this.profiles = profiles;
        }

        /**
         * Returns the matching profile with the highest bitrate not above targetBitrate, or null
         * if none fits. For example, with hls bitrates 500, 1200 and 2500 and a target of 2000,
         * 500 is taken first, then replaced by 1200, and 2500 is rejected.
         */
        public StreamProfile selectProfile(int targetBitrate, String deliveryType)
        {
            StreamProfile foundProfile = null;
            // Starts at 0 with a strict greater-than test, so a profile whose bitrate is 0 or was
            // never set is never chosen. Between two profiles with equal bitrate, the first in
            // list order wins.
            int betterBitrate = 0;
            for (StreamProfile profile : profiles)
            {
                if (deliveryType.equals(profile.getDeliveryType()))
                {
                    int bitrate = profile.getBitrate();
                    if ((bitrate > betterBitrate) && (bitrate <= targetBitrate))
                    {
                        betterBitrate = bitrate;
                        foundProfile = profile;
                    }
                }
            }
            return foundProfile;
        }

        /**
         * Returns null for null input or when any exception is thrown while parsing, so one bad
         * nested value discards the whole entry.
         */
        public static MediaInfo2 fromJson(JSONObject jsonObject)
        {
            MediaInfo2 mediaInfo = null;

            if (jsonObject != null)
            {
                try
                {
                    mediaInfo = new MediaInfo2();
                    MediaItem mi = new MediaItem();

                    String s = jsonObject.optString("title");
                    if (IMPUtil.isNonEmpty(s))
                    {
                        mi.setTitle(s);
                    }

                    long duration = jsonObject.optLong("duration");
                    if (duration != 0)
                    {
                        // Duration is given in msec; convert to seconds
                        mi.setPlaybackDuration(duration / 1000);
                    }

                    s = jsonObject.optString("file_name");
                    if (IMPUtil.isNonEmpty(s))
                    {
                        mi.setFileName(s);
                    }

                    long lastPlayedPosition = jsonObject.optLong("resume_offset");
                    if (lastPlayedPosition != 0)
                    {
                        mi.setLastPlayedPosition(lastPlayedPosition / 1000);
                    }

                    // A missing "profiles" key leaves profiles null rather than an empty list.
                    JSONArray jsonArray = jsonObject.optJSONArray("profiles");
                    if (jsonArray != null)
                    {
                        List<StreamProfile> streamList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject entry = jsonArray.getJSONObject(i);
                            StreamProfile profile = StreamProfile.fromJson(entry);
                            // Entries whose own parsing failed come back null and are dropped, so
                            // the list holds only successfully parsed profiles in their JSON
                            // order.
                            if (profile != null)
                            {
                                streamList.add(profile);
                            }
                        }
                        mediaInfo.setProfiles(streamList);
                    }
                }
                catch (Exception dE)
                {
                    mediaInfo = null;
                }
            }

            return mediaInfo;
        }


        /**
         * One encoded variant of the media: its size, bitrate, format, delivery type and URL.
         */
        private static class StreamProfile
        {
            private int height;
            private int width;
            private int bitrate;
            private String profile;
            private String status;
            private String url;
            private long fileSize;
            private String fileFormat;
            private String audioFormat;
            private String deliveryType;
            private String videoProfile;


            public void setHeight(int height)
            {
                this.height = height;
            }

            public void setWidth(int width)
            {
                this.width = width;
            }

            public int getBitrate()
            {
                return bitrate;
            }

            public void setBitrate(int bitrate)
            {
                this.bitrate = bitrate;
            }

            public void setProfile(String profile)
            {
                this.profile = profile;
            }

            public void setStatus(String status)
            {
                this.status = status;
            }

            public String getUrl()
            {
                return url;
            }

            public void setUrl(String url)
            {
                this.url = url;
            }

            public void setFileSize(long fileSize)
            {
                this.fileSize = fileSize;
            }

            public void setFileFormat(String fileFormat)
            {
                this.fileFormat = fileFormat;
            }

            public void setAudioFormat(String audioFormat)
            {
                this.audioFormat = audioFormat;
            }

            public String getDeliveryType()
            {
                return deliveryType;
            }

            public void setDeliveryType(String deliveryType)
            {
                this.deliveryType = deliveryType;
            }

            public void setVideoProfile(String videoProfile)
            {
                this.videoProfile = videoProfile;
            }

            /**
             * Copies each JSON field only when it is non-zero or non-empty, so absent fields keep
             * the defaults 0 or null. An exception thrown while reading any field makes the whole
             * profile null.
             */
            public static StreamProfile fromJson(JSONObject jsonObject)
            {
                StreamProfile streamProfile = null;

                if (jsonObject != null)
                {
                    try
                    {
                        streamProfile = new StreamProfile();
                        String s;
                        int intValue = jsonObject.optInt("height");
                        if (intValue != 0)
                        {
                            streamProfile.setHeight(intValue);
                        }

                        // width is read with getInt, while the other numeric fields use the opt
                        // variants.
                        intValue = jsonObject.getInt("width");
                        if (intValue != 0)
                        {
                            streamProfile.setWidth(intValue);
                        }

                        intValue = jsonObject.optInt("bitrate");
                        if (intValue != 0)
                        {
                            streamProfile.setBitrate(intValue);
                        }

                        s = jsonObject.optString("profile");
                        if (IMPUtil.isNonEmpty(s))
                        {
                            streamProfile.setProfile(s);
                        }

                        s = jsonObject.optString("status");
                        if (IMPUtil.isNonEmpty(s))
                        {
                            streamProfile.setStatus(s);
                        }

                        s = jsonObject.optString("url");
                        if (IMPUtil.isNonEmpty(s))
                        {
                            streamProfile.setUrl(s);
                        }

                        long longValue = jsonObject.optLong("file_size");
                        if (longValue != 0)
                        {
                            streamProfile.setFileSize(longValue);
                        }

                        s = jsonObject.optString("file_format");
                        if (IMPUtil.isNonEmpty(s))
                        {
                            streamProfile.setFileFormat(s);
                        }

                        s = jsonObject.optString("audio_format");
                        if (IMPUtil.isNonEmpty(s))
                        {
                            streamProfile.setAudioFormat(s);
                        }

                        // selectProfile compares this value exactly, for example "hls" or
                        // "download", so a profile without it is never selected.
                        s = jsonObject.optString("delivery_type");
                        if (IMPUtil.isNonEmpty(s))
                        {
                            streamProfile.setDeliveryType(s);
                        }

                        s = jsonObject.optString("video_profile");
                        if (IMPUtil.isNonEmpty(s))
                        {
                            streamProfile.setVideoProfile(s);
                        }

                    }
                    catch (Exception dE)
                    {
                        streamProfile = null;
                    }
                }
                return streamProfile;
            }


        }
    }

}
