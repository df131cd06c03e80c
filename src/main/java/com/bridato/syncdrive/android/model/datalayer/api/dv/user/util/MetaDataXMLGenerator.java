/*
 * Builds the XML metadata document that describes a local file for upload, writes it into the
 * upload cache and returns the file's path together with the checksum. generateMetaData collects
 * the optional capture date and curation data (turned into JSON by ImageInfoJsonizer), the size
 * and checksum, an optional value decoded from the file name, an optional title from a sidecar
 * JSON file and the content tokens. It serializes them under element names supplied by
 * ApiConfigManager. writeMetaDataToFile then stores the text, retrying once after a storage
 * fallback. Failures reach the caller as ModelException.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.MetadataResult;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.FileRequestItemMetadata;
import com.bridato.syncdrive.android.model.stories.imageAnalysis.ImageAnalyzer;
import com.bridato.syncdrive.android.model.stories.imageAnalysis.MimeTypeUtils;
import com.bridato.syncdrive.android.model.timeline.DateHelper;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileOutputStream;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactory;
import com.bridato.syncdrive.android.model.util.IOUtils;
import com.bridato.syncdrive.android.model.util.Security;
import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaType;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.util.Base64Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Time;
import java.util.Date;
import java.util.Iterator;

import javax.inject.Inject;

import org.xmlpull.v1.XmlSerializer;

public class MetaDataXMLGenerator {
    
    private static final String TAG = MetaDataXMLGenerator.class.getSimpleName();
    
    /**
     * Supplies the upload cache path, the root path for the sidecar title file and the storage
     * fallback used when a write fails.
     */
    private DataStorage dataStorage;

    private Log log;

    private final DateHelper dateHelper;

    private Security security;

    private final FileOutputStreamFactory outputStreamFactory;

    private final ImageAnalyzer imageAnalyzer;

    private final Base64Util base64Util;

	private final ImageInfoJsonizer imageInfoJsonizer;

    @Inject
    public MetaDataXMLGenerator(DataStorage dataStorage, Log log, final DateHelper dateHelper,
                                Security security, final FileOutputStreamFactory outputStreamFactory,
                                final ImageAnalyzer imageAnalyzer, final Base64Util base64Util,
                                final ImageInfoJsonizer imageInfoJsonizer) {
        this.dataStorage = dataStorage;
        this.log = log;
        this.dateHelper = dateHelper;
        this.security = security;
        this.outputStreamFactory = outputStreamFactory;
        this.imageAnalyzer = imageAnalyzer;
        this.base64Util = base64Util;
		this.imageInfoJsonizer = imageInfoJsonizer;
	}

    /**
     * Names the XML file after the resource name and the source file's last-modified time, so
     * metadata generated again for an unchanged file reuses the same name. On the first
     * IOException it releases the stream, asks dataStorage to re-detect storage and writes once
     * more. A second failure becomes ModelException "err_io". Returns the path that was written.
     */
    private String writeMetaDataToFile(StringWriter stringWriter, File metadataFile, String resourceFilename) throws ModelException {
    	// lastModified() is 0 when the file cannot be read, which produces a time taken from the
    	// epoch.
    	Date date = new Date(metadataFile.lastModified());
        Time curTime = new Time(date.getTime());
        FileOutputStream outputStream = null;
        String metaDataPath = dataStorage.getUploadCachePath();
        (new File(metaDataPath)).mkdirs();
        String xmlFileName = buildXmlFileName(resourceFilename, curTime, metaDataPath);
        log.verboseFormat(TAG, "generateMetaData xmlFileName: %s", xmlFileName);
        try {
            outputStream = outputStreamFactory.create(xmlFileName);
            byte[] bytes = stringWriter.toString().getBytes();
            outputStream.write(bytes);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            // re-detect the storage and try the write once more
            log.verboseFormat(TAG, "writeMetaDataToFile - first IOException: %s", e);
            // Closes the partly opened stream before retrying, since the first close may have been
            // skipped.
            IOUtils.closeQuietly(outputStream);
            dataStorage.storageFallBack(TAG, HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS);
            xmlFileName = buildXmlFileName(resourceFilename, curTime, metaDataPath);
            log.verboseFormat(TAG, "generateMetaData xmlFileName after fallback: %s", xmlFileName);
            try {
                outputStream = outputStreamFactory.create(xmlFileName);
                byte[] bytes = stringWriter.toString().getBytes();
                outputStream.write(bytes);
                outputStream.flush();
                outputStream.close();
            } catch (IOException e1) {
                log.verboseFormat(TAG, "writeMetaDataToFile - second IOException: %s", e1);
                log.verboseFormat(TAG, "throwing ModelException", new Object[]{});
                throw new ModelException("err_io", e1.getMessage());
            } finally {
                // Runs after the retry succeeds or fails, and releases the stream if a write or
                // flush threw before close.
                IOUtils.closeQuietly(outputStream);
            }
        }
        return xmlFileName;
    }

    /**
     * Returns a result whose xmlPath and checksum are both "" when the path is not an existing
     * regular file. Curation still runs first in that case, but no XML is written. For an existing
     * file it also stores the size and checksum on fileRequestItemMetadata, so the caller's item
     * is changed.
     */
    public final MetadataResult generateMetaData(FileRequestItemMetadata fileRequestItemMetadata,
                                           String uri, ApiConfigManager apiConfigManager,
                                           boolean metaDataChecksumForServer,
                                           String defaultChecksum,
                                           String defaultMetaDataTokens,
                                           boolean extractCaptureDate)
            throws ModelException {

        final MetadataResult result = new MetadataResult();
        final String resourceFilename = fileRequestItemMetadata.getFilePath();
        File file = new File(resourceFilename);
        // A non-null resume info marks a continued upload. That case forces a real checksum and
        // leaves out the content tokens.
        final boolean isResume = fileRequestItemMetadata.getResumeInfo() != null;
        String dateTaken = null;
        // When extractCaptureDate is false, dateTaken stays null and both date attributes below
        // are skipped.
        if (extractCaptureDate) {
            dateTaken = dateHelper.getVideoDate(resourceFilename);
        }

        // Query Curation Engine for image signatures...
        CurationInfo curationInfo = imageAnalyzer.curateFile(fileRequestItemMetadata, dateTaken);
        String imageAnalyzerJson = null;
        // imageAnalyzerJson remains null when there is no curation info, or when the media type is
        // neither photo nor video.
        if (null != curationInfo) {
            MediaType mediaType = MimeTypeUtils.getMediaType(fileRequestItemMetadata);
            imageAnalyzerJson = imageInfoJsonizer.buildInfoJson(mediaType, curationInfo);
        }

        String xmlPath = "";
        long fileSizeBytes = 0;
        String fileCheckSum = "";

        if (file.exists() && file.isFile()) {
            fileSizeBytes = file.length();
            try {
                // calculate the checksum when resuming or when the server needs it,
                // otherwise use the default one
                if (isResume || metaDataChecksumForServer) {
                    fileCheckSum = security.hashFile(resourceFilename);
                } else {
                    fileCheckSum = defaultChecksum;
                }

                // Written back onto the request item so later upload steps see the same size and
                // checksum that the XML reports.
                fileRequestItemMetadata.setSize(fileSizeBytes);
                fileRequestItemMetadata.setChecksum(fileCheckSum);

                String filename = file.getName();

                // The session token is prefixed to the uri and a "/" is added in front at
                // serialization. For example, token "abc" and uri "/photos" give the parent path
                // "/abc/photos".
                final String remoteDirectoryPath = apiConfigManager.getSessionToken()
                        + uri;

                //Build XML
                XmlSerializer serializer = Xml.newSerializer();
                StringWriter stringWriter = new StringWriter();
                serializer.setOutput(stringWriter);
                serializer.startDocument("UTF-8", true);
                serializer.startTag("", apiConfigManager.getFilesParam());
                serializer.attribute("", apiConfigManager.getXmlnsAttribute(),
                        apiConfigManager.getDvNamespaceUri());
                serializer.startTag("", apiConfigManager.getFileParam());
                serializer.startTag("", apiConfigManager.getFileNameParam());
                serializer.text(filename);
                serializer.endTag("", apiConfigManager.getFileNameParam());
                serializer.startTag("", apiConfigManager.getParentPathParam());
                serializer.text("/" + remoteDirectoryPath);
                serializer.endTag("", apiConfigManager.getParentPathParam());
                serializer.startTag("", apiConfigManager.getSizeParam());
                serializer.text(String.valueOf(fileSizeBytes));
                serializer.endTag("", apiConfigManager.getSizeParam());
                serializer.startTag("", apiConfigManager.getChecksumParam());

                serializer.text(fileCheckSum);
                serializer.endTag("", apiConfigManager.getChecksumParam());

                // The MIME type attribute is written only when both the content type and its type
                // string are non-null.
                if (fileRequestItemMetadata.getContentType() != null
                        && fileRequestItemMetadata.getContentType().getType() != null) {
                    serializer.startTag("",
                            apiConfigManager.getSystemAttributeParam());
                    serializer.attribute("", apiConfigManager.getNameParam(),
                            apiConfigManager.getMimeTypeHeader());
                    serializer.text(fileRequestItemMetadata.getContentType().getType());
                    serializer.endTag("",
                            apiConfigManager.getSystemAttributeParam());

                }

                // The same dateTaken value is written twice, once as Creation-Date and once as
                // Capture-Date.
                if (extractCaptureDate && !TextUtils.isEmpty(dateTaken)) {
                    serializer.startTag("", apiConfigManager.getSystemAttributeParam());
                    serializer.attribute("", apiConfigManager.getNameParam(), "Creation-Date");
                    serializer.text(dateTaken);
                    serializer.endTag("", apiConfigManager.getSystemAttributeParam());

                    serializer.startTag("",
                            apiConfigManager.getSystemAttributeParam());
                    serializer.attribute("", apiConfigManager.getNameParam(),
                            "Capture-Date");
                    serializer.text(dateTaken);
                    serializer.endTag("",
                            apiConfigManager.getSystemAttributeParam());

                }

                if (null != curationInfo) {
                    serializer.startTag("",
                            apiConfigManager.getSystemAttributeParam());
                    serializer.attribute("", apiConfigManager.getNameParam(),
                            "Real-Network-Image-Quality");
                    serializer.text(imageAnalyzerJson);
                    serializer.endTag("",
                            apiConfigManager.getSystemAttributeParam());

                }

                String base64Said = null;
                // Only paths containing "realtimes" carry this value. The last
                // underscore-separated piece of the file name, with its extension removed, is
                // Base64-decoded. For example, "a_b_TOKEN.mp4" gives "TOKEN" before decoding, and
                // a name without "_" is used whole.
                if (resourceFilename.contains("realtimes")) {
                    // extract filename on last underscore
                    String[] tokenized = filename.split("_");
                    String filenameSansUrl = tokenized[tokenized.length - 1];
                    String filenameSansExt = stripExtension(filenameSansUrl);
                    log.verboseFormat(TAG, "The base encoded file name is --" + filenameSansExt);
                    base64Said = Base64Util.decode(filenameSansExt);
                }

                String noMediaTitle = null;
                // Looks for a sidecar file named after the media file with ".json" in place of its
                // extension, inside the fixed DCIM subfolder. For "pic.jpg" that is "pic.json".
                final String noMediaFilename = stripExtension(filename) + ".json";
                File noMediaFile = new File(dataStorage.getRootPath()
                                                                           + "/" + Environment.DIRECTORY_DCIM
                                                                           + "/ExampleSavedNoMediaFile/" + noMediaFilename);

                // If the sidecar is missing, noMediaTitle stays null and no Title attribute is
                // emitted. An unreadable sidecar yields "" and then a null title.
                if (noMediaFile.exists()) {
                    String noMediaJsonStr = readFileContent(noMediaFile.getAbsolutePath());
                    noMediaTitle = imageInfoJsonizer.extractTitle(noMediaJsonStr);
                }

                // Written as a client attribute, unlike the other named attributes, which are
                // system attributes.
                if (null != base64Said && !base64Said.isEmpty()) {
                    serializer.startTag("",
                            apiConfigManager.getClientAttributeParam());
                    serializer.attribute("", apiConfigManager.getNameParam(),
                            "Real-Network-SAID");
                    serializer.text(base64Said);
                    serializer.endTag("",
                            apiConfigManager.getClientAttributeParam());
                }

                if (null != noMediaTitle && !noMediaTitle.isEmpty()) {
                    serializer.startTag("",
                            apiConfigManager.getSystemAttributeParam());
                    serializer.attribute("", apiConfigManager.getNameParam(), "Title");
                    serializer.text(noMediaTitle);
                    serializer.endTag("",
                            apiConfigManager.getSystemAttributeParam());
                }

                // We need to write the tags or labels for new files only.
                if (!isResume) {
                    serializer.startTag("",
                            apiConfigManager.getContentTokenParam());

                    String contentTokens = buildContentTokens(fileRequestItemMetadata, metaDataChecksumForServer, defaultMetaDataTokens);

                    if (apiConfigManager.isInDebugMode()) {
                        log.info(TAG, "Content tokens: %s", contentTokens);
                    }

                    serializer.text(contentTokens);
                    serializer.endTag("",
                            apiConfigManager.getContentTokenParam());
                }

                serializer.endTag("", apiConfigManager.getFileParam());
                serializer.endTag("", apiConfigManager.getFilesParam());
                serializer.endDocument();

                // Passes the original File for its last-modified time and the bare file name for
                // naming. The cache file is therefore named from the name alone, not the full
                // path.
                String xmlFileName = writeMetaDataToFile(stringWriter, file, filename);

                xmlPath = xmlFileName;
            } catch (IllegalArgumentException e) {
                throw new ModelException("err_illegalargument",
                        e.getMessage(), e);
            } catch (FileNotFoundException e) {
                throw new ModelException("err_filenotfound",
                        e.getMessage());
            } catch (IOException e) {
                throw new ModelException("err_io", e.getMessage());
            }
        }
        // Runs for missing files as well, which gives the empty-string defaults set above.
        result.setXmlPath(xmlPath);
        result.setChecksum(fileCheckSum);

        return result;
    }

    /**
     * Joins all lines with their line breaks removed, so multi-line JSON becomes one line. Returns
     * "" if the file cannot be opened or read.
     */
    private static String readFileContent(String filename) {
        String content = "";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(filename));
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            line = br.readLine();
            while (line != null) {
                stringBuilder.append(line);
                line = br.readLine();
            }
            content = stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    /**
     * Cuts at the last '.', so "a.b.jpg" becomes "a.b". A name whose only dot is at index 0, such
     * as ".json", or a name with no dot, is returned unchanged.
     */
    private static String stripExtension(final String filenameSansUrl) {
        final String filnameSansExt;
        final int index = filenameSansUrl.lastIndexOf('.');
        if (index > 0) {
            filnameSansExt = filenameSansUrl.substring(0, index);
        } else {
            filnameSansExt = filenameSansUrl;
        }
        return filnameSansExt;
    }

    private static String buildContentTokens(FileRequestItemMetadata fileRequestItemMetadata, boolean metaDataChecksumForServer, String defaultMetaDataTokens) {
        // join the item's own content tokens when requested,
        // otherwise use the default tokens
        final String contentTokens;
        // Labels are joined with commas and no trailing separator. ["x","y"] gives "x,y", and an
        // empty label collection gives "".
        if (metaDataChecksumForServer) {
            final StringBuilder builder = new StringBuilder();
            Iterator<String> itr = fileRequestItemMetadata.getLabels().iterator();
            while (itr.hasNext()) {
                builder.append(itr.next());
                if (itr.hasNext()) {
                    builder.append(',');
                }
            }
            contentTokens = builder.toString();
        } else {
            contentTokens = defaultMetaDataTokens;
        }

        return contentTokens;
    }

    /**
     * The cache path and the resource name are joined without adding a separator, so metaDataPath
     * must end with one for the file to land inside it. The time parts are not zero-padded:
     * "/cache/", "img.jpg" and 14:05:09 give "/cache/img.jpg_14_5_9.xml".
     */
    private static String buildXmlFileName(final String resourceFilename, final Time curTime,
                                           final String metaDataPath) {
        return metaDataPath + resourceFilename + "_" + curTime.getHours() + "_"
                + curTime.getMinutes() + "_" + curTime.getSeconds()
                + ".xml";
    }
}
