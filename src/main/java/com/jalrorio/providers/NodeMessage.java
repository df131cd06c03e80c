/*
 * Carries one notification from a node to its observers. It holds a NodeMessageType naming what
 * changed or which step a login, load, transfer or backup reached, plus the source node, a
 * finished flag and optional error text. NodeYoutube, for instance, builds one after setChanged
 * and passes it to notifyObservers when a video load ends or fails to start.
 */
package com.jalrorio.providers;

public class NodeMessage {
	public enum NodeMessageType
	{
		None,
		MusicListUpdated,
		VideoListUpdated,
		PictureListUpdated,
		MusicPlayListsUpdated,
		VideoPlayListsUpdated,
		AlbumCoversUpdated,
		AlbumListUpdated,
		ArtistArtUpdated,
		DocumentListUpdated,
		GenreListUpdated,
		MusicAlbumListUpdated,
		ArtistListUpdated,
		PhotoAlbumListUpdated,
		LoginStarted,
		LoginFailed,
		LoginDone,
		LoadStarted,
		LoadFailed,
		LoadDone,
		TransferStarted,
		TransferFailed,
		TransferDone,
        VaultStorageDataUpdated,
		BackupQueueUpdated,
		BackupListPrepared,
		BackupLoginDone,
		BackupLoginFailed,
		BackupProgress,
		BackupCanelled,
        UserBackupFinished,
        UserBackupReset,
        SmartBackupFinished,
		BackupFailed,
		ContentStatusUpdated,
		OnlineAuthenticationSuccess,
		OnlineAuthenticationFail,
		NodeDisconnected,
		DeviceNameUpdated
	};
	public NodeMessageType messageType;
	public NodeBase sourceNode;
	public boolean finished;
	public boolean error;
	public String errorMsg;
	/**
	 * Set true only through the four-argument constructor; NodeYoutube does so when it posts
	 * VideoListUpdated at the end of its load task.
	 */
	public boolean finalUpdateAfterLoadingNode;

	public NodeMessage(NodeMessageType type, NodeBase node, boolean finished)
	{
		messageType = type;
		sourceNode = node;
		this.finished = finished;
		finalUpdateAfterLoadingNode = false;
		error = false;
		errorMsg = "";
	}

	public NodeMessage(NodeMessageType type, NodeBase node, boolean finished, boolean finalUpdateAfterLoadingNode)
	{
		messageType = type;
		sourceNode = node;
		this.finished = finished;
		this.finalUpdateAfterLoadingNode = finalUpdateAfterLoadingNode;
		error = false;
		errorMsg = "";
	}
	/**
	 * error stays false and errorMsg empty unless this is called.
	 */
	public void SetError(String sError)
	{
		error = true;
		errorMsg = sError;
	}
}
