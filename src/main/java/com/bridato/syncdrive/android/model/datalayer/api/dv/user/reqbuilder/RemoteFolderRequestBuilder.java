/*
 * Builds HttpRequestData for deleting a folder and for listing folder contents through the
 * injected factory. Both methods use buildDeleteUrl to form host+prefix+id+optional repository
 * segment+folder suffix. Listing can also address shared folders, either from a stored subfolder
 * link or from the share server and location. It then adds paging, show-deleted, version and sort
 * parameters, the last through addSortParameter.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.reqbuilder;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.DeleteQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.util.MetaDataXMLGenerator;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.util.Converter;

import java.util.List;

import javax.inject.Inject;

public class RemoteFolderRequestBuilder {

    private final Converter converter;

    private final MetaDataXMLGenerator metaDataXMLGenerator;

    private final HttpRequestDataFactory requestDataFactory;

    @Inject
    public RemoteFolderRequestBuilder(HttpRequestDataFactory requestDataFactory, MetaDataXMLGenerator metaDataXMLGenerator, Converter converter) {
        this.requestDataFactory = requestDataFactory;
        this.metaDataXMLGenerator = metaDataXMLGenerator;
        this.converter = converter;
    }

    /**
     * Only the first branch is sent. Its file path is used, falling back to its plain path when
     * the file path is null or empty. The purge flag is always added.
     */
    public final HttpRequestData createDeleteRequest(ItemRepositoryQuery params, ApiConfigManager apiConfigManager,
            DeleteQueryParameters deleteQueryParms, String userUniqueId) {

        String urlFinal = buildDeleteUrl(params, apiConfigManager, userUniqueId);

        HttpRequestData reqData = requestDataFactory.create(urlFinal);
        String acceptheader = apiConfigManager.getAcceptHeader();
        reqData.addElement(acceptheader, apiConfigManager.getContentTypeV111());

        List<Path> filePaths = deleteQueryParms.getListOfBranches();

        if (filePaths != null && !filePaths.isEmpty()) {
            Path path = filePaths.get(0);
            String toDelete = path.getFilePath();
            if (toDelete == null || toDelete.isEmpty()) {
                toDelete = path.getPath();
            }
            reqData.addParam(apiConfigManager.getPathParam(), toDelete);
        }
        reqData.addBooleanParam(apiConfigManager.getPurgeParam(), deleteQueryParms.isPurge());
        return reqData;
    }

    /**
     * The URL comes from one of three sources: a shared subfolder's stored link, the shared root's
     * list endpoint, or buildDeleteUrl with transId for non-shared folders. Show-deleted, start
     * and count are then always added, with the page value sent as the start parameter.
     */
    public final HttpRequestData createFolderDetailRequest(ItemRepositoryQuery params,
            ApiConfigManager apiConfigManager, FolderDetailQueryParameters folderDetailQueryParms, String userUniqueId,
            String transId) throws ModelException {
        HttpRequestData reqData = null;

        if (folderDetailQueryParms.isShareItem()) {
            if (folderDetailQueryParms.isSharedSubFolder()) {
                String location = folderDetailQueryParms.getSubFolderLinks();
                // calculate the size of the first section
                int i = location.indexOf('?');
                // The stored link must contain '?'.
                if (i < 0) {
                    throw new ModelException("err_url", "invalid [2]url, " + location);
                }
                String url = location.substring(0, i);

                int j = location.indexOf('=');
                // The first '=' must come after the first '?'. "srv/list?uri=abc" splits into URL
                // "srv/list", name "uri" and value "abc", and anything after that '=', including
                // '&', stays in the value.
                if (j <= i) {
                    throw new ModelException("err_url", "invalid [1]url, " + location);
                }

                i++;

                String paramName = location.substring(i, j); // uri,dt,href etc

                j++;

                String paramVal = location.substring(j);
                reqData = requestDataFactory.create(url);
                reqData.addParam(paramName, paramVal);
            } else {
                String urlFinal = String.format("%s%s/list", folderDetailQueryParms.getServer(),
                        apiConfigManager.getFolderPathSuffix());
                reqData = requestDataFactory.create(urlFinal);
                // After RFC 3986 encoding, any remaining '/' is replaced with %2F, so the share
                // location is sent as a single value.
                String enc = Converter.encodeRfc3986(folderDetailQueryParms.getShareLocation());
                enc = enc.replaceAll("/", "%2F");
                reqData.addParam("uri", enc);
            }
        } else {
            String urlFinal = buildDeleteUrl(params, apiConfigManager, transId);
            reqData = requestDataFactory.create(urlFinal);
        }

        if (folderDetailQueryParms.isShareItem()) {
            reqData.setPayload(userUniqueId);
        }

        // The transformation header is added only when its value is non-null and non-empty.
        if (!(folderDetailQueryParms.getHeaderXTrans() == null || folderDetailQueryParms.getHeaderXTrans().isEmpty())) {
            reqData.addElement("X-Vault-Response-Transformation", folderDetailQueryParms.getHeaderXTrans());
        }

        String acceptheader = apiConfigManager.getAcceptHeader();
        reqData.addElement(acceptheader, apiConfigManager.getContentTypeV111());
        if (folderDetailQueryParms.getListOfBranches() != null && !folderDetailQueryParms.getListOfBranches().isEmpty()) {
            String pathVal = folderDetailQueryParms.getListOfBranches().get(0).getPath();
            reqData.addParam(apiConfigManager.getPathParam(), pathVal);
        }

        // The version uid parameter is sent only when non-null and non-empty.
        if (folderDetailQueryParms.getVersionUid() != null && !folderDetailQueryParms.getVersionUid().isEmpty()) {
            String versionUid = folderDetailQueryParms.getVersionUid();
            reqData.addParam(apiConfigManager.getVersionUidParam(), versionUid);
        }
        reqData.addBooleanParam(apiConfigManager.getShowDeletedParam(), folderDetailQueryParms.isShowDeleted());

        addSortParameter(apiConfigManager, folderDetailQueryParms, reqData);

        reqData.addIntParam(apiConfigManager.getStartParam(), folderDetailQueryParms.getPage());
        reqData.addIntParam(apiConfigManager.getCountParam(), folderDetailQueryParms.getCount());

        return reqData;
    }

    /**
     * Also serves the listing URL for non-shared folders. A repository segment is inserted only
     * for a non-empty repository name.
     */
    private static String buildDeleteUrl(ItemRepositoryQuery params, ApiConfigManager apiConfigManager,
            String userUniqueId) {
        String urlFinal;
        if (params == null || params.getRepository() == null || params.getRepository().isEmpty()) {
            urlFinal = apiConfigManager.getServerHost() + apiConfigManager.getUserPathPrefix() + userUniqueId
                    + apiConfigManager.getFolderPathSuffix();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(apiConfigManager.getServerHost());
            sb.append(apiConfigManager.getUserPathPrefix());
            sb.append(userUniqueId);
            sb.append(apiConfigManager.getRepositoryBasePath());
            sb.append(params.getRepository());
            sb.append(apiConfigManager.getFolderPathSuffix());
            urlFinal = sb.toString();
        }
        return urlFinal;
    }

    /**
     * Nothing is added when no sort is set. A set sort needs a non-null field string, because
     * indexOf is called on it.
     */
    private static void addSortParameter(ApiConfigManager apiConfigManager,
            FolderDetailQueryParameters folderDetailQueryParms, HttpRequestData reqData) {
        if (folderDetailQueryParms.getSort() != null) {
            String fields = folderDetailQueryParms.getSort().getField();
            // Multi-field only when a comma sits at index 1 or later. "name,size" with "asc,desc"
            // gives "name+asc,size+desc"; a field without a sort type is sent alone.
            int idx = 1 > fields.indexOf(",") ? -1 : 1;
            if (idx == -1) {
                reqData.addParam(apiConfigManager.getSortParam(), folderDetailQueryParms.getSort().getField() + "+"
                        + folderDetailQueryParms.getSort().getSortType());
            } else {
                String[] fieldsArray = fields.split(",");
                String sortingTypes = folderDetailQueryParms.getSort().getSortType();
                String[] sorttypesArray = sortingTypes.split(",");
                StringBuilder sortbuilder = new StringBuilder();
                // incr pairs the n-th field with the n-th sort type. Sort types beyond the number
                // of fields are ignored.
                int incr = 0;
                for (String field : fieldsArray) {
                    sortbuilder.append(field);
                    if (incr < sorttypesArray.length) {
                        sortbuilder.append("+");
                        sortbuilder.append(sorttypesArray[incr]);
                    }
                    ++incr;
                    sortbuilder.append(",");
                }
                String retvalue = sortbuilder.toString();
                // remove the last "," from string
                retvalue = retvalue.substring(0, retvalue.lastIndexOf(","));
                reqData.addParam(apiConfigManager.getSortParam(), retvalue);
            }
        }
    }
}
