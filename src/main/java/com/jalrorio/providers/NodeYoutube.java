/*
 * Adapts the video service to the app's node model as a video-only, HTTP-based, asynchronous node
 * whose capabilities are declared by the overridden flags. getVideoList, once logged in, creates
 * an empty ContentList and starts LoadVideosTask. That task fetches the user's uploads feed, turns
 * each Atom entry into a VideoItem added to that list, and then notifies observers with
 * VideoListUpdated. saveItem uploads a file with an XML metadata entry and builds a new VideoItem
 * from the entry the server returns. QueryStreamingUri fetches one video's entry by token to fill
 * in its streaming address. All three parsers pick the media:content element according to
 * isFlashAvailable().
 */
package com.jalrorio.providers;

import android.content.Context;
import android.text.TextUtils;

import com.norritix.R;
import com.norritix.core.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * HTTPGet, MultipartPostFile, m_bLoggedIn, isFlashAvailable, setMediaLoading and the observer
 * calls used below are all inherited.
 */
public class NodeYoutube extends NodeGoogle {

    /** Base addresses of the video service's feeds and of its uploads; a test points them at loopback. */
    static String YOUTUBE_SERVER = "https://gdata.youtube.com/";
    static String YOUTUBE_UPLOAD_SERVER = "https://uploads.gdata.youtube.com/";

    /**
     * Running counter that gives each parsed VideoItem its id. This class never resets it, so a
     * second load continues numbering where the previous one stopped.
     */
    private int videoID = 0;

    /**
     * Passes the YouTube node type to the superclass, then selects eYouTube as mService and fills
     * m_sDeveloperKey.
     */
    public NodeYoutube(Context context)
    {
        super(context, NodeFactory.NodeType.YouTube);
        mService = eGoogleService.eYouTube;
        m_sDeveloperKey = "YOUR_DEVELOPER_KEY";
    }

    @Override
    public int getNodeName() {
        return R.string.node_name_youtube;
    }

    @Override
    public int getNodeIcon() {
        return R.drawable.icon_youtube;
    }

    @Override
    public boolean useStreamMediaPlayer()
    {
        return false;
    }
    /**
     * Only thumbnails are cached; every other image type returns false.
     */
    @Override
    public boolean needCaching(MemoryCache.ImageType type) {
        if (type == MemoryCache.ImageType.THUMBNAIL)
            return true;
        return false;
    }
    @Override
    public boolean isHttpNode()
    {
        return true;
    }
    @Override
    public boolean isAsync() {
        return true;
    }
    /**
     * Browser playback is offered exactly when isFlashAvailable() holds. The feed parsers use the
     * same test to choose the shockwave-flash media:content over the one with yt:format "6".
     */
    @Override
    public boolean playsInBrowser() {return isFlashAvailable(); }

    /**
     * Of the supports* flags, only supportsVideos returns true.
     */
    @Override
    public boolean supportsMusic()
    {
        return false;
    }

    @Override
    public boolean supportsPhotos()
    {
        return false;
    }

    @Override
    public boolean supportsVideos()
    {
        return true;
    }

    @Override
    public boolean supportsDocuments()
    {
        return false;
    }

    @Override
    public boolean supportsMusicPlaylists()
    {
        return false;
    }

    @Override
    public boolean supportsPhotoAlbums()
    {
        return false;
    }

    @Override
    public boolean supportsVideoDownload()
    {
        return false;
    }

    @Override
    public boolean supportsVideoPlaylists()
    {
        return false;
    }

    @Override
    public boolean supportsVideoMultiSelection() {
        return false;
    }

    @Override
    public boolean supportsDeleteItems()
    {
        return false;
    }

    public boolean canMaintainVideoPlaylists()
    {
        return false;
    }
    /**
     * Returns true once the task has started, not once it has loaded anything. Only an exception
     * thrown while creating or executing the task is reported here, as a LoadFailed message.
     * Problems inside the background work still end in onPostExecute and its VideoListUpdated
     * message.
     */
    boolean LoadVideos()
    {
        try {
            LoadVideosTask task = new LoadVideosTask();
            // execute receives this node, null and this node; doInBackground reads only args[0].
            task.execute(this, null, this);
        }  catch(Exception e) {
            e.printStackTrace();
            setChanged();
            notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.LoadFailed, this, true));
            return false;
        }
        return true;
    }
    /**
     * Returns null while logged out. The first call while logged in creates an empty list, starts
     * the load and returns that list at once, so items appear in it as the task adds them. Later
     * calls return the same list without loading again.
     */
    @Override
    public ContentList getVideoList() {
        if(!m_bLoggedIn)
            return null;

        if (videoList == null) {
            videoList = new ContentList(this);
            LoadVideos();
        }

        return videoList;
    }

    @Override
    public boolean doRemove(ContentItem item)
    {
        return false;
    }

    protected class LoadVideosTask extends CustomAsyncTask<Object, Object, Object>
    {
        NodeYoutube node;
        @Override
        protected Boolean doInBackground(Object... args) {
            // Login is checked again on the worker thread, so a logout after getVideoList stops
            // the fetch here.
            if(!m_bLoggedIn)
                return false;
            node = (NodeYoutube)args[0];
            String sQueryURL = YOUTUBE_SERVER + "feeds/api/users/default/uploads";
            String sResult = HTTPGet(sQueryURL);
            // An empty response ends the task with nothing added.
            if (sResult.length() == 0)
                return false;

            // The factory's default is not namespace-aware, so element names keep their prefixes;
            // that is why names such as media:group and yt:format are matched with the prefix
            // included.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try
            {
                InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document dom = builder.parse(is);

                Element root = dom.getDocumentElement();
                // getElementsByTagName searches the whole document, and every node it returns is
                // named entry, so the case-insensitive name check below holds for each.
                NodeList entryList = root.getElementsByTagName("entry");
                for (int j = 0; j < entryList.getLength(); j++)
                {
                    // These values are reset for each entry, so nothing carries over from one
                    // entry to the next.
                    String videoURL = "";
                    String thumbnailURL = "";
                    String title = "";
                    String description = "";
                    String date = "";
                    String sDuration = "";
                    String type = "";
                    String sToken = "";
                    Node entery = entryList.item(j);
                    String sName = entery.getNodeName();

                    // Collect the video details from the entry
                    if (sName.compareToIgnoreCase("entry") == 0)
                    {
                        NodeList children = entery.getChildNodes();
                        for (int k = 0; k < children.getLength(); k++)
                        {
                            Node child = children.item(k);
                            // Whitespace and text nodes are skipped. Only direct children of the
                            // entry are examined, except inside media:group, which is read one
                            // level deeper.
                            if (child.getNodeType() != Node.ELEMENT_NODE)
                                continue;
                            Element element = (Element) child;
                            String sChildName = child.getNodeName();

                            if (sChildName.compareToIgnoreCase("title") == 0)
                            {
                                title = child.getTextContent();
                            }
                            else if (sChildName.compareToIgnoreCase("published") == 0)
                            {
                                date = child.getTextContent();
                            }
                            else if (sChildName.compareToIgnoreCase("media:group") == 0)
                            {
                                NodeList mediaNodes = child.getChildNodes();

                                for(int l = 0; l< mediaNodes.getLength(); l++)
                                {
                                    Node mediaNode = mediaNodes.item(l);
                                    if (mediaNode.getNodeType() != Node.ELEMENT_NODE)
                                        continue;
                                    Element mediaElement = (Element) mediaNode;
                                    String sMediaNodeName = mediaElement.getNodeName();

                                    // When several media:content elements match, the last one wins
                                    // because each overwrites the previous values. With Flash
                                    // available, only the shockwave-flash type is taken and the
                                    // type is fixed to that string. Otherwise only an element
                                    // whose yt:format is "6" is taken, and its own type attribute
                                    // is kept. A missing attribute reads as "" and never matches.
                                    if (sMediaNodeName.compareToIgnoreCase("media:content") == 0)
                                    {
                                        if(isFlashAvailable()){
                                            String sMediaType = mediaElement.getAttribute("type");
                                            if(sMediaType.compareToIgnoreCase("application/x-shockwave-flash") == 0) {
                                                videoURL = mediaElement.getAttribute("url");
                                                sDuration = mediaElement.getAttribute("duration");
                                                type = "application/x-shockwave-flash";
                                            }
                                        }
                                        else {

                                            String sMediaFormat = mediaElement.getAttribute("yt:format");
                                            if (sMediaFormat.compareToIgnoreCase("6") == 0)
                                            {
                                                videoURL = mediaElement.getAttribute("url");
                                                sDuration = mediaElement.getAttribute("duration");
                                                type = mediaElement.getAttribute("type");
                                            }
                                        }

                                    }
                                    else if (sMediaNodeName.compareToIgnoreCase("media:thumbnail") == 0)
                                    {
                                        // Each media:thumbnail overwrites the previous one, so the
                                        // last one in the group becomes the thumbnail.
                                        thumbnailURL = mediaElement.getAttribute("url");
                                    }
                                }
                            }
                            else if (sChildName.equalsIgnoreCase("id"))
                            {
                                // The token comes from the entry's id text through
                                // PathUtils.GetFilename, and QueryStreamingUri later places it in
                                // its per-video address.
                                sToken = PathUtils.GetFilename(child.getTextContent());
                            }
                        }

                        // An entry is dropped only when both the URL and the token are empty. An
                        // entry with a token but no matching media:content is kept with empty
                        // URIs, so QueryStreamingUri can look it up by token later.
                        if (videoURL.length() == 0 && sToken.length() == 0)
                            continue;

                        VideoItem item = new VideoItem(node);
                        item.description = description;
                        item.id = videoID;
                        item.token = sToken;
                        item.mimeType = type;
                        item.thumbnailUri = thumbnailURL;
                        item.title = title;
                        item.setUri(videoURL);
                        item.setStreamingUri(videoURL);
                        item.setExtension(PathUtils.getExtension(title));

                        // Duration is parsed first, so a missing or non-numeric duration (for
                        // example "" when no media:content matched) jumps to the catch, sets 0 and
                        // leaves the date unset. The date pattern requires milliseconds and a
                        // literal trailing Z.
                        try
                        {
                            item.duration = Integer.parseInt(sDuration);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            Date date1 = dateFormat.parse(date);
                            item.setDate(date1);
                        }catch(Exception e){
                            item.duration = 0L;
                        }
                        // This list is the object getVideoList already returned, so items appear
                        // in it while the load is still running.
                        synchronized (videoList)
                        {
                            videoList.add(item);
                        }
                        // The counter advances only for items that are actually added, so their
                        // ids are consecutive.
                        videoID++;
                    }
                }
            }
            catch (ParserConfigurationException e)
            {
                // A parse or read failure ends the task with false, but items added before the
                // failure stay in the list.
                return false;
            }
            catch (SAXException e)
            {
                return false;
            }
            catch (IOException e)
            {
                return false;
            }

            return true;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Marks video loading as under way before the background work starts; onPostExecute
            // clears this mark.
            setMediaLoading(ContentItem.ContentType.Video, true, false);
        }

        @Override
        protected void onProgressUpdate(Object... values)
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            // This runs whatever doInBackground returned. Even an aborted or failed fetch
            // therefore clears the loading mark and announces VideoListUpdated, with
            // finalUpdateAfterLoadingNode set through the four-argument constructor.
            setMediaLoading(ContentItem.ContentType.Video, false, true);

            setChanged();
            notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.VideoListUpdated, node, true, true));
        }

        @Override
        protected void onCancelled()
        {
            // Nothing beyond the superclass call happens on cancel: no loading mark is cleared and
            // no message is posted.
            super.onCancelled();

        }
    }

    // Escapes text for use inside XML element content; null stays null
    private static String escapeXml(String s)
    {
        if (s == null)
            return null;
        return TextUtils.htmlEncode(s);
    }

    /**
     * Uploads the item as a new video and then reads the returned entry to build this node's copy
     * of it. Every failure path calls itemFailedToAdd before returning false. Success calls
     * itemAddedToNode with the new VideoItem and returns true.
     */
    @Override
    public boolean saveItem(ContentItem item, Playlist pl, TransferCallback callback)
    {
        // The file name is the part of the URI after the last slash. An encoded path inside it is
        // decoded and trimmed. For example, get?path=a%2Fb%2Fclip.mp4&x=1 decodes to
        // get?path=a/b/clip.mp4&x=1; the part after the last slash is clip.mp4&x=1, and cutting at
        // & leaves clip.mp4.
        String fName = item.getUri().substring(item.getUri().lastIndexOf('/')+1);
        if ( (fName.contains("%2F")) || (fName.contains("%2f")) ) {
            fName = URLDecoder.decode(fName);
            fName = fName.substring(fName.lastIndexOf('/')+1);
            if (fName.contains("&"))
                fName = fName.substring(0, fName.indexOf("&"));
        }
        // In the metadata entry, the escaped file name becomes the video's title and the item's
        // own title becomes its description, with a fixed category and keywords. Escaping keeps
        // characters such as & or < in either value from breaking the XML.
        String  sXml = "<?xml version=\"1.0\"?>";
        sXml += "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:yt=\"http://gdata.youtube.com/schemas/2007\">";
        sXml += "<media:group><media:title type=\"plain\">" + escapeXml(fName) + "</media:title>";
        sXml += "<media:description type=\"plain\">" + escapeXml(item.getTitle()) + "</media:description>";
        sXml += "<media:category scheme=\"http://gdata.youtube.com/schemas/2007/categories.cat\">People</media:category><media:keywords>video, uploaded</media:keywords>";
        sXml += "</media:group></entry>";

        // A null or empty response counts as failure.
        String sResult = MultipartPostFile(YOUTUBE_UPLOAD_SERVER + "feeds/api/users/default/uploads", sXml, item, callback );
        if (sResult == null || sResult.length() == 0) {
            itemFailedToAdd(item);
            return false;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try
        {
            InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document dom = builder.parse(is);

            Element root = dom.getDocumentElement();
            // The response may be the entry itself or may contain one. In the second case, the
            // first entry found anywhere below the root is used.
            Node entry = root;
            if (entry.getNodeName().compareToIgnoreCase("entry") != 0)
            {
                NodeList entryList = root.getElementsByTagName("entry");
                if (entryList.getLength() == 0) {
                    itemFailedToAdd(item);
                    return false;
                }

                entry = entryList.item(0);
            }
            Element entryElement = (Element)entry;

            NodeList mediaGroupList = entryElement.getElementsByTagName("media:group");
            if (mediaGroupList.getLength() == 0) {
                itemFailedToAdd(item);
                return false;
            }
            Element mediaGroupElement = (Element)mediaGroupList.item(0);
            NodeList xmlList;
            String sStreamingUrl = "";

            // Here the break makes the first matching media:content win, and the comparison is
            // case-sensitive. If nothing matches, sStreamingUrl stays empty.
            xmlList = mediaGroupElement.getElementsByTagName("media:content");
            for(int i = 0; i<xmlList.getLength(); i++){
                Element xmlElement = (Element) xmlList.item(i);
                if(isFlashAvailable() && (xmlElement.getAttribute("type").compareTo("application/x-shockwave-flash") == 0))
                {
                    sStreamingUrl = xmlElement.getAttribute("url");
                    break;
                }
                else if( !isFlashAvailable() && (xmlElement.getAttribute("yt:format").compareTo("6") == 0))
                {
                    sStreamingUrl = xmlElement.getAttribute("url");
                    break;
                }
            }

            // A thumbnail and a media:player element are both required. The id is optional; if it
            // is absent, the token stays empty.
            xmlList = mediaGroupElement.getElementsByTagName("media:thumbnail");
            if (xmlList.getLength() == 0) {
                itemFailedToAdd(item);
                return false;
            }
            Element xmlElement = (Element)xmlList.item(0);
            String sThumbUrl = xmlElement.getAttribute("url");

            String sToken = "";
            xmlList = entryElement.getElementsByTagName("id");
            if (xmlList.getLength() != 0){
                xmlElement = (Element)xmlList.item(0);
                sToken = PathUtils.GetFilename(xmlElement.getTextContent());
            }

            xmlList = mediaGroupElement.getElementsByTagName("media:player");
            if (xmlList.getLength() == 0) {
                itemFailedToAdd(item);
                return false;
            }
            xmlElement = (Element)xmlList.item(0);
            String sUrl = xmlElement.getAttribute("url");

            // With no matching media:content, the player URL from media:player becomes the item's
            // URI, while the streaming URI is still set to the empty string.
            VideoItem videoItem;
            if (sStreamingUrl.length() > 0) {
                videoItem = (VideoItem) ContentItem.createSimilar(item, this, sStreamingUrl, -1);
            }
            else {
                videoItem = (VideoItem) ContentItem.createSimilar(item, this, sUrl, -1);
            }
            videoItem.thumbnailUri = sThumbUrl;
            videoItem.token = sToken;
            videoItem.setStreamingUri(sStreamingUrl);

            itemAddedToNode(videoItem, false);
        }
        catch (ParserConfigurationException e)
        {
            itemFailedToAdd(item);
            return false;
        }
        catch (SAXException e)
        {
            itemFailedToAdd(item);
            return false;
        }
        catch (IOException e)
        {
            itemFailedToAdd(item);
            return false;
        }

        return true;
    }
    @Override
    public void onError(String url){

    }
    @Override
    public boolean onPageFinished(String url){
        return true;
    }

    /**
     * Looks up one video by its token and copies the first matching media:content's url and
     * duration into the item. It uses the same Flash and format test as the feed parser, but
     * without regard to case. It returns true only on a match, even if the duration then falls
     * back to 0. An empty response returns false. Any exception, including a failed parse or an
     * item that is not a VideoItem, is printed and also ends in false.
     */
    @Override
    public Boolean QueryStreamingUri(ContentItem item)
    {
        String sQueryURL = YOUTUBE_SERVER + "feeds/api/videos/" + item.getToken() + "?v=2";

        String sResult = HTTPGet(sQueryURL);
        if (sResult.length() == 0)
            return false;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try
        {
            InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document dom = builder.parse(is);

            Element root = dom.getDocumentElement();

            NodeList xmlList = root.getElementsByTagName("media:content");

            for(int i = 0; i<xmlList.getLength(); i++){
                Element xmlElement = (Element) xmlList.item(i);
                if( (isFlashAvailable() && xmlElement.getAttribute("type").equalsIgnoreCase("application/x-shockwave-flash"))
                        || (!isFlashAvailable() && xmlElement.getAttribute("yt:format").equalsIgnoreCase("6")))
                {
                    VideoItem video = (VideoItem)item;
                    video.setStreamingUri(xmlElement.getAttribute("url"));
                    try {
                        video.duration = Integer.parseInt(xmlElement.getAttribute("duration"));
                    }catch(Exception e){
                        video.duration = 0L;
                    }
                    return true;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
