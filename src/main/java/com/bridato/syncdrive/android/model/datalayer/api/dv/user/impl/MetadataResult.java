package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

/**
 * The description of a file to create, as MetaDataXMLGenerator wrote it: the path of the XML file
 * and the checksum of the file it describes. The upload sends it, and the file's content, as
 * parts of one multipart request.
 */
public class MetadataResult {

    private String xmlPath;

    private String checksum;

    /**
     * The path of the XML file.
     */
    public final String getFilePath() {
        return xmlPath;
    }

    public final void setXmlPath(String xmlPath) {
        this.xmlPath = xmlPath;
    }

    public final String getChecksum() {
        return checksum;
    }

    public final void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * The name of the multipart part that carries the file's content.
     */
    public final String getFieldName() {
        return "file";
    }
}
