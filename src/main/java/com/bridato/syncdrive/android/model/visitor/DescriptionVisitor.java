/*
 * Declares one callback for each kind of description item, and each callback receives the item
 * together with the ViewHolder it should act on, so an implementation can handle every item kind
 * in its own method. Besides these per-kind methods, the interface has a selection-mode switch, a
 * reset hook and a catch-all method that takes the base DescriptionItem type.
 */
package com.bridato.syncdrive.android.model.visitor;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.RepositoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;

public interface DescriptionVisitor {
    /**
     * Selection mode is set once on the visitor rather than passed with each item, unlike the
     * enabled flag that the song callbacks receive on every call.
     */
    public void setSelectionMode(boolean isSelectionMode);

    /**
     * Takes no arguments, so whatever it clears must be state held by the implementation itself.
     */
    public void reset();

    public void visitVideoCollectionsItem(
            VideoCollectionsDescriptionItem videoCollectionsDescriptionItem, ViewHolder mHolder);

    /**
     * Only the two song callbacks take an extra enabled flag; every other visit method receives
     * just the item and its holder.
     */
    public void visitSongGroupsItem(SongGroupsDescriptionItem songGroupsDescriptionItem, ViewHolder mHolder, boolean enabled);

    public void visitSongItem(SongDescriptionItem songDescriptionItem, ViewHolder mHolder, boolean enabled);

    public void visitRepositoryItem(
            RepositoryDescriptionItem repositoryDescriptionItem, ViewHolder mHolder);

    public void visitPictureItem(
            PictureDescriptionItem pictureDescriptionItem, ViewHolder mHolder);

    public void visitPictureAlbumsItem(
            PictureAlbumsDescriptionItem galleryDescriptionItem, ViewHolder mHolder);

    public void visitMovieItem(
            MovieDescriptionItem movieDescriptionItem, ViewHolder mHolder);

    public void visitGalleryAlbumsItem(GalleryAlbumsDescriptionItem galleryDescriptionItem, ViewHolder mHolder);

    public void visitFolderItem(
                FolderDescriptionItem folderDescriptionItem, ViewHolder mHolder);

    public void visitDocumentItem(
            DocumentDescriptionItem documentDescriptionItem, ViewHolder mHolder);

    public void visitNotSupportedItem(
            NotSupportedDescriptionItem notSupportedDescriptionItem, ViewHolder mHolder);
    /**
     * Accepts the base DescriptionItem type, so any item kind can be passed here, including kinds
     * that have no dedicated method in this interface.
     */
    public void visitDescriptionItem(DescriptionItem descriptionItem, ViewHolder viewHolder);

    public void visitTimeLineItem(
            TimeLineDescriptionItem timeLineDescriptionItem, ViewHolder mHolder);
}
