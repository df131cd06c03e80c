/*
 * Folder entry in a file tree that extends FileNode with lists of child folders and files plus an
 * item count. Because subFolders holds FolderNode objects, one node can describe a nested
 * hierarchy of any depth.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;

import java.util.List;

public class FolderNode extends FileNode {

    /**
     * Both lists stay null until their setters are called, so callers must handle null as well as
     * empty.
     */
    private List<FolderNode> subFolders;

    private List<FileNode> files;
    
    /**
     * Set independently of the two lists and never computed from their sizes, so it may differ
     * from subFolders.size() plus files.size().
     */
    private int count;

    /**
     * These overrides read and write the links, fileName and path fields inherited from FileNode,
     * and being final they stop any subclass of FolderNode from changing them again.
     */
    @Override
    public final List<Link> getLinks() {
        return links;
    }

    @Override
    public final void setLinks(List<Link> links) {
        this.links = links;
    }

    @Override
    public final String getFileName() {
        return fileName;
    }

    @Override
    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public final Path getPath() {
        return path;
    }

    @Override
    public final void setPath(Path path) {
        this.path = path;
    }

	/**
	 * @return the subFolders
	 */
	public final List<FolderNode> getSubFolders() {
		return subFolders;
	}

	/**
	 * @param subFolders the subFolders to set
	 */
	public final void setSubFolders(final List<FolderNode> subFolders) {
		this.subFolders = subFolders;
	}

	/**
	 * @return the files
	 */
	public final List<FileNode> getFiles() {
		return files;
	}

	/**
	 * @param files the files to set
	 */
	public final void setFiles(final List<FileNode> files) {
		this.files = files;
	}

	public final int getCount() {
		return count;
	}

	public final void setCount(final int count) {
		this.count = count;
	}
    
}
