/*
 * Declares one callback for each kind of detail description item: collection, movie, picture,
 * document, folder, song and an unsupported kind. Every method receives a Converter and a
 * CsDaoOperation along with the item, so an implementation gets both helpers from the caller on
 * each call instead of keeping them itself.
 */
package com.bridato.syncdrive.android.model.visitor;

import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.CollectionDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DocumentDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.FolderDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.MovieDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.NotSupportedDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.PictureDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.SongDetailDescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;

public interface DetailDescriptionVisitor {
     /**
      * The arguments come in the same order in every method: the converter first, then the DAO
      * operation, then the item.
      */
     public void visitCollectionDetail(
             Converter converter, CsDaoOperation daoOperation, CollectionDetailDescriptionItem collection);

     public void visitMovieDetail(
             Converter converter, CsDaoOperation daoOperation,
             MovieDetailDescriptionItem movieDetailDescriptionItem);

     public void visitPictureDetail(
             Converter converter, CsDaoOperation daoOperation,
             PictureDetailDescriptionItem pictureDetailDescriptionItem);

     public void visitDocumentDetail(
             Converter converter, CsDaoOperation daoOperation,
             DocumentDetailDescriptionItem documentDetailDescriptionItem);

    public void visitFolderDetail(
             Converter converter, CsDaoOperation daoOperation,
             FolderDetailDescriptionItem folderDetailDescriptionItem);

    /**
     * The unsupported kind receives the same converter and DAO arguments as the supported kinds.
     */
    public void visitNotSupportedDetail(
            Converter converter, CsDaoOperation daoOperation,
            NotSupportedDetailDescriptionItem notSupportedDetailDescriptionItem);

    public void visitSongDetail(
            Converter converter, CsDaoOperation daoOperation,
            SongDetailDescriptionItem songDetailDescriptionItem);

}
