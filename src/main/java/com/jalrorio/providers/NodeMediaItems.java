/*
 * Holds one node's media lists, playlists, artist, album and genre browse lists and its selection,
 * all taken by reference from a NodeBase in the constructor. Getters and setters give plain access
 * to each of them. setNodeToItems walks the four content lists and three playlist collections and
 * points each container, and every item or playlist inside it, at a given node. The browse lists
 * and the selection are carried along but are never re-pointed.
 */
package com.jalrorio.providers;

import com.norritix.core.NodeSelectedItems;

public class NodeMediaItems {

    // Node Type
    private NodeFactory.NodeType nodeType = NodeFactory.NodeType.Gallery;

    // Media List
    private ContentList musicList = null;
    /**
     * Any content list may be null; setNodeToContentList skips a null list without error.
     */
    private ContentList photoList = null;
    private ContentList videoList = null;
    private ContentList documentList = null;

    // Playlists
    private ListOfPlaylists musicPlaylists = null;
    /**
     * Playlist collections; a null one is skipped by setNodeToItems, otherwise every Playlist it
     * holds gets the new node.
     */
    private ListOfPlaylists photoAlbums = null;
    private ListOfPlaylists videoPlaylists = null;

    // Music Album/Artist Browsing
    private ArtistAlbumList listOfArtists = null;
    /**
     * Browse lists are only stored and returned; setNodeToItems leaves the node they refer to
     * unchanged.
     */
    private ArtistAlbumList listOfAlbums = null;
    private GenreList listOfGenres = null;

    // Selected Items
    private NodeSelectedItems nodeSelectedItems;

    /**
     * Objects are shared, not copied, so a change to one of these lists through the node or
     * through this holder is seen by both. Media lists and playlists are read from the node's
     * fields, so an overriding getter such as NodeYoutube.getVideoList, which starts a load, is
     * not run. Artists, albums, genres and selection go through getters instead. Every field is
     * assigned here, so the Gallery and null defaults never survive construction.
     */
    public NodeMediaItems(NodeBase node){
        nodeType = node.nodeType;
        musicList = node.musicList;
        photoList = node.photoList;
        videoList = node.videoList;
        documentList = node.documentList;
        musicPlaylists = node.musicPlaylists;
        photoAlbums = node.photoAlbums;
        videoPlaylists = node.videoPlaylists;
        listOfArtists = node.getListOfArtists();
        listOfAlbums = node.getListOfAlbums();
        listOfGenres = node.getListOfGenres();
        nodeSelectedItems = node.getNodeSelectedItems();
    }

    public NodeFactory.NodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(NodeFactory.NodeType nodeType) {
        this.nodeType = nodeType;
    }

    public ContentList getMusicList() {
        return musicList;
    }

    public void setMusicList(ContentList musicList) {
        this.musicList = musicList;
    }

    public ContentList getPhotoList() {
        return photoList;
    }

    public void setPhotoList(ContentList photoList) {
        this.photoList = photoList;
    }

    public ContentList getVideoList() {
        return videoList;
    }

    public void setVideoList(ContentList videoList) {
        this.videoList = videoList;
    }

    public ContentList getDocumentList() {
        return documentList;
    }

    public void setDocumentList(ContentList documentList) {
        this.documentList = documentList;
    }

    public ListOfPlaylists getMusicPlaylists() {
        return musicPlaylists;
    }

    public void setMusicPlaylists(ListOfPlaylists musicPlaylists) {
        this.musicPlaylists = musicPlaylists;
    }

    public ListOfPlaylists getPhotoAlbums() {
        return photoAlbums;
    }

    public void setPhotoAlbums(ListOfPlaylists photoAlbums) {
        this.photoAlbums = photoAlbums;
    }

    public ListOfPlaylists getVideoPlaylists() {
        return videoPlaylists;
    }

    public void setVideoPlaylists(ListOfPlaylists videoPlaylists) {
        this.videoPlaylists = videoPlaylists;
    }

    public ArtistAlbumList getListOfArtists() {
        return listOfArtists;
    }

    public void setListOfArtists(ArtistAlbumList listOfArtists) {
        this.listOfArtists = listOfArtists;
    }

    public ArtistAlbumList getListOfAlbums() {
        return listOfAlbums;
    }

    public void setListOfAlbums(ArtistAlbumList listOfAlbums) {
        this.listOfAlbums = listOfAlbums;
    }

    public GenreList getListOfGenres() {
        return listOfGenres;
    }

    public void setListOfGenres(GenreList listOfGenres) {
        this.listOfGenres = listOfGenres;
    }

    public NodeSelectedItems getNodeSelectedItems() {
        return nodeSelectedItems;
    }

    public void setNodeSelectedItems(NodeSelectedItems nodeSelectedItems) {
        this.nodeSelectedItems = nodeSelectedItems;
    }

    /**
     * Each container is re-pointed before its entries; for example, a music list of 3 items costs
     * 4 setNode(node) calls. The three browse lists and the selection keep whatever node they had.
     */
    public void setNodeToItems(NodeBase node){
        setNodeToContentList(musicList, node);
        setNodeToContentList(photoList, node);
        setNodeToContentList(videoList, node);
        setNodeToContentList(documentList, node);

        setNodeToListOfPlatylist(musicPlaylists, node);
        setNodeToListOfPlatylist(photoAlbums, node);
        setNodeToListOfPlatylist(videoPlaylists, node);
    }

    /**
     * A null list does nothing, and a list whose getList() is null has only its own node set.
     */
    private void setNodeToContentList(ContentList list, NodeBase node){
        if(list != null){
            list.setNode(node);
            if(list.getList() != null) {
                for (ContentItem ci : list.getList()) {
                    ci.setNode(node);
                }
            }
        }
    }

    /**
     * A non-null collection must return a list from getList(), because that list is iterated
     * directly.
     */
    private void setNodeToListOfPlatylist(ListOfPlaylists listOfPlaylists, NodeBase node){
        if(listOfPlaylists != null) {
            listOfPlaylists.setNode(node);
            for (Playlist pl : listOfPlaylists.getList()) {
                pl.setNode(node);
            }
        }
    }
}
