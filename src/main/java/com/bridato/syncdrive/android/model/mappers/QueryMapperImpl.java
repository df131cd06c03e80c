/*
 * Turns the screen layer's query objects into request parameter objects for the storage API:
 * search, playlist definition, folder detail and file detail. The list mappers ask PageCountHelper
 * for a page size and turn the DTO's start item into a 1-based page with divideRoundUp. They then
 * build a filter string from the item type string. toFolderDetailQueryParameters is the largest
 * path: it picks a base query by type, then adds path or share details. For a SearchQueryDto with
 * a query name, it puts the user's text search in front, joined by the configured AND operator.
 * Values inside filters are URL-encoded, so quotes appear as %22 and square brackets as %5B and
 * %5D.
 */
package com.bridato.syncdrive.android.model.mappers;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.SearchQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.query.SearchQueryItem;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.PathListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SongGroupsQueryDto;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance per injector; every field is final and set once by the constructor, so calls share
 * only the injected collaborators and keep no per-call state in the object.
 */
@Singleton
public class QueryMapperImpl implements QueryMapper {

    /**
     * Used as the literal right-hand side of "said:" in the MOVIE filter, where the videos-only
     * case asks for items whose said field is the word null.
     */
    private static final String NULL = "null";
	private final ApiConfigManager apiConfigManager;
	private final Log log;
	private final Converter converter;
	private final PageCountHelper pageCountHelper;

	/**
	 * Collaborators come in through constructor injection: ApiConfigManager supplies field names
	 * and boolean operators, Converter does the URL encoding, and PageCountHelper decides the page
	 * size for each DTO.
	 */
	@Inject
	public QueryMapperImpl(ApiConfigManager apiConfigManager, Log log, Converter converter, PageCountHelper pageCountHelper) {
		this.apiConfigManager = apiConfigManager;
		this.log = log;
		this.converter = converter;
		this.pageCountHelper = pageCountHelper;
	}
	
	/**
	 * The artist name picks one of three query shapes. A null name gives just the content-type
	 * query. A name that is blank after trimming gives "(-artist:[* TO *] AND type)", meaning
	 * items with no artist. Any other name gives an exact quoted artist match ANDed with the type.
	 */
	@Override
	public final SearchQueryParameters toSearchQueryParameters(ListQueryDto data) {
		int pageCount = pageCountHelper.pageCountFor(data);
		SearchQueryParameters result = new SearchQueryParameters();
		// Rounds the start item up to a page number. With startItem 41 and pageCount 20 this gives
		// 3, and startItem 40 gives 2. pageCountFor must not return 0, because divideRoundUp
		// divides by it.
		int startPage = divideRoundUp(data.getStartItem(), pageCount);
		if (null != data.getArtistName()) {
			String artistName = data.getArtistName().trim();
			if (!TextUtils.isEmpty(artistName)) {
				StringBuilder sb = new StringBuilder();
				sb.append("(artist:%22");
				sb.append(converter.encodeUrlSimple(artistName));
				sb.append("%22 AND ");
				sb.append(typeToContentQuery(data.getTypeOfItem()));
				sb.append(")");
				result.setQuery(sb.toString());
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("(-artist:");
				sb.append("%5B* TO *%5D AND ");
				sb.append(typeToContentQuery(data.getTypeOfItem()));
				sb.append(")");
				result.setQuery(sb.toString());
			}
		} else {
			result.setQuery(typeToContentQuery(data.getTypeOfItem()));
		}
		// ALBUMS, ARTISTS and GENRES become the field names album, artist and genre here; for most
		// other types the field comes back empty.
		result.setField(resolveSummaryField(data.getTypeOfItem(), data.getSummaryField()));
		result.setRange(data.getRangeInfo());
		result.setSort(data.getSorting());
		result.setCount(pageCount);
		result.setStart(startPage);
		return result;
	}

	/**
	 * Create PlaylistDefinitionParameters from the specified data.
	 */
	@Override
	public final PlaylistDefinitionParameters toPlaylistDefinitionParameters(ListQueryDto data) {
		int pageCount = pageCountHelper.pageCountFor(data);
		PlaylistDefinitionParameters result = new PlaylistDefinitionParameters();
		if ("PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(data.getTypeOfItem())
				|| "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(data.getTypeOfItem())
				|| "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(data.getTypeOfItem())
				|| "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(data.getTypeOfItem())
				|| "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(data.getTypeOfItem())
				|| "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(data.getTypeOfItem())) {
			result.setServer(((ShareResourcesQueryDto)data).getServer());
			result.setDvServer(((ShareResourcesQueryDto)data).getDvServer());
			result.setShareUid(((ShareResourcesQueryDto)data).getShareUid());
			result.setShareLocation(((ShareResourcesQueryDto)data).getShareLocation());
			result.setMediaServer(((ShareResourcesQueryDto)data).getMediaServer());
			result.setCount(pageCount);
			result.setStart(1);
		} else if ("MOVIES_WITH_SPECIFIC_COLLECTION".equals(data.getTypeOfItem()) ||
			             "MOVIES_WITH_SPECIFIC_TIMELINE".equals(data.getTypeOfItem()) ||
						 "SONG_WITH_SPECIFIC_PLAYLIST".equals(data.getTypeOfItem()) ||
						 "PICTURES_WITH_SPECIFIC_ALBUM".equals(data.getTypeOfItem()) ||
						 "PICTURES_WITH_SPECIFIC_TIMELINE".equals(data.getTypeOfItem()) ||
						 "PICTURE_ITEM_FROM_PLAYLIST".equals(data.getTypeOfItem()) ||
						 "GALLERY_WITH_SPECIFIC_ALBUM".equals(data.getTypeOfItem()) ||
        		 		 "GALLERY_WITH_SPECIFIC_TIMELINE".equals(data.getTypeOfItem())) {
			// A specific collection is looked up by the UID held in collectionName and always
			// starts at page 1, whatever startItem is; only the page size comes from the helper.
			result.setSpecificPlaylistUID(data.getCollectionName());
            result.setCount(pageCount);
			result.setStart(1);
		} else {
			int page = divideRoundUp(data.getStartItem(), pageCount);
			result.setCount(pageCount);
			result.setStart(page);
			//when there is only one field (e.g. album, artist, genre) it is passed as a "type"
			result.setType(resolveSummaryField(data.getTypeOfItem(), data.getSummaryField()));
		}
		// Sorting is copied in all three branches, so the playlist request always keeps the
		// caller's order.
		result.setSort(data.getSorting());
		return result;
	}

	/**
	 * Returns the bare content-type filter for the timeline and music group types and null for
	 * every other type. The caller in toSearchQueryParameters appends that result as it is.
	 */
	private static String typeToContentQuery(String typeOfItem) {
		String result = null;

		if ("MONTH_TIMELINE_IMAGES".equals(typeOfItem)) {
			result = "contentType:image/*";
		} else if ("MONTH_TIMELINE_VIDEOS".equals(typeOfItem)) {
			result = "contentType:video/*";
		} else if ("MONTH_TIMELINE_GALLERY".equals(typeOfItem)) {
			result = "(contentType:image/* OR contentType:video/*)";
		} else if ("ALBUMS".equals(typeOfItem)
				|| "ARTISTS".equals(typeOfItem)
				|| "GENRES".equals(typeOfItem)) {
			result = "contentType:audio/*";
		}

		return result;
	}

	/**
	 * Group types replace the caller's field with a fixed name; for example ("ARTISTS", anything)
	 * gives "artist". The three month-timeline types keep the caller's field and fall back to
	 * "timelineDate" only when it is null or empty. Every type not listed returns "", so a
	 * summaryField passed with, say, "SONG" is dropped.
	 */
	private static String resolveSummaryField(String typeOfItem,
			String summaryField) {
		String result = summaryField;
		if ("ALBUMS".equals(typeOfItem)) {
			result = "album";
		} else if ("ARTISTS".equals(typeOfItem)) {
			result = "artist";
		} else if ("GENRES".equals(typeOfItem)) {
			result = "genre";
		} else if ("PLAYLISTS".equals(typeOfItem)) {
			result = "music";
		} else if ("COLLECTIONS".equals(typeOfItem)) {
			result = "video";
		} else if ("PICTURE_ALBUMS".equals(typeOfItem)) {
			result = "image";
		} else if ("GALLERY_ALBUMS".equals(typeOfItem)) {
			result = "image-video";
		} else if ("MONTH_TIMELINE_IMAGES".equals(typeOfItem) ||
				   "MONTH_TIMELINE_GALLERY".equals(typeOfItem) ||
				   "MONTH_TIMELINE_VIDEOS".equals(typeOfItem)) {
			if (TextUtils.isEmpty(summaryField)) {
				result = "timelineDate";
			}
		} else {
			result = "";
		}
		return result;
	}

	@Override
	public final FolderDetailQueryParameters toFolderDetailQueryParameters(ListQueryDto data) {
		int pageCount = pageCountHelper.pageCountFor(data);

		FolderDetailQueryParameters result = new FolderDetailQueryParameters();
		result.setRepoName(data.getRepoName());
		result.setTypeOfItem(data.getTypeOfItem());

		// Same rounding as the other mappers: startItem 0 gives page 0 and startItem 21 with
		// pageCount 20 gives page 2.
		int pageIndex = divideRoundUp(data.getStartItem(), pageCount);

		// Stays null when no branch below matches the type. The query is read back right after the
		// branches for logging, so a type that reaches this method needs a matching branch.
		SearchQueryItem searchQuery = null;
		log.verboseFormat("QueryMapper", "[toSearchQuery()] typeOfItem=%s", data.getTypeOfItem());

		// Encoded once here and reused by the timeline, album and artist branches; the album and
		// artist branches pass it through encodeUrlSimple again before quoting it.
		String collectionName = converter.encodeUrl(data.getCollectionName(), true);

		if ("DOCUMENT".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem("file:true");
		} else if ("DOCUMENT_FAVORITES".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem("file:true AND favorite:true");
		} else if ("ALL".equals(data.getTypeOfItem()) ||
				"FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(data.getTypeOfItem()) ||
				"FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(data.getTypeOfItem()) ||
				"FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem("file:true");
		} else if ("RECENT".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem("file:true");
		} else if ("MOVIE".equals(data.getTypeOfItem())) {
			// The two flags pick a filter on the said field. Videos only gives said:null, saved
			// stories only gives said:notnull, and both or neither give all videos.
			if (data.isVideosFilter() && !data.isSavedStoriesFilter()) {
				searchQuery = new SearchQueryItem("contentType:video/* AND said:" + NULL);
			} else if (!data.isVideosFilter() && data.isSavedStoriesFilter()) {
				searchQuery = new SearchQueryItem("contentType:video/* AND said:notnull");
			} else {
				searchQuery = new SearchQueryItem("contentType:video/*");
			}
		} else if ("VIDEO_FAVORITES".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem("contentType:video/* AND favorite:true");
		} else if ("PICTURE".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem("contentType:image/*");
		} else if ("PICTURE_FAVORITES".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem("contentType:image/* AND favorite:true");
		} else if ("PICTURE_ITEM".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem("contentType:image/*");
		} else if ("MONTH_TIMELINE_IMAGES".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem("contentType:image/*");
		} else if ("GALLERY".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem("(contentType:image/* OR contentType:video/*)");
		} else if ("GALLERY_FAVORITES".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem("(contentType:image/* OR contentType:video/*) AND favorite:true");
		} else if ("MONTH_TIMELINE_GALLERY".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem("(contentType:image/* OR contentType:video/*)");
		} else if ("GALLERY".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem("(contentType:image/* OR contentType:video/*)");
		} else if ("MONTH_TIMELINE_VIDEOS".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem("contentType:video/*");
		} else if ("PICTURES_WITH_SPECIFIC_TIMELINE".equals(data.getTypeOfItem())) {
			if (TextUtils.isEmpty(data.getDateRange())) {
				StringBuilder sb = new StringBuilder();
				sb.append("contentType:image/* AND ");
				sb.append(TextUtils.isEmpty(data.getSummaryField()) ? "timelineDate" : data.getSummaryField());
				sb.append(":[");
				sb.append(collectionName);
				sb.append(" TO ");
				sb.append(collectionName);
				sb.append("+1MONTH]");
				searchQuery = new SearchQueryItem(converter.encodeUrlStrict(sb.toString()));
			} else {
				searchQuery = new SearchQueryItem(data.getDateRange());
			}
		} else if ("GALLERY_WITH_SPECIFIC_TIMELINE".equals(data.getTypeOfItem())) {
			if (TextUtils.isEmpty(data.getDateRange())) {
				StringBuilder sb = new StringBuilder();
				sb.append("(contentType:image/* OR contentType:video/*) AND ");
				sb.append(TextUtils.isEmpty(data.getSummaryField()) ? "timelineDate" : data.getSummaryField());
				sb.append(":[");
				sb.append(collectionName);
				sb.append(" TO ");
				sb.append(collectionName);
				sb.append("+1MONTH]");
				searchQuery = new SearchQueryItem(converter.encodeUrlStrict(sb.toString()));
			} else {
				searchQuery = new SearchQueryItem(data.getDateRange());
			}
		} else if ("MOVIES_WITH_SPECIFIC_TIMELINE".equals(data.getTypeOfItem())) {
			if (TextUtils.isEmpty(data.getDateRange())) {
				StringBuilder sb = new StringBuilder();
				sb.append("contentType:video/* AND ");
				sb.append(TextUtils.isEmpty(data.getSummaryField()) ? "timelineDate" : data.getSummaryField());
				sb.append(":[");
				sb.append(collectionName);
				sb.append(" TO ");
				sb.append(collectionName);
				sb.append("+1MONTH]");
				searchQuery = new SearchQueryItem(converter.encodeUrlStrict(sb.toString()));
			} else {
				searchQuery = new SearchQueryItem(data.getDateRange());
			}
		} else if ("SONG".equals(data.getTypeOfItem())) {
			// A null title means all songs, an empty title means songs with no title field at all,
			// and any other title is matched exactly inside %22 quotes.
			if (data.getTitle() == null) {
				searchQuery = new SearchQueryItem("contentType:audio/*");
			} else if (TextUtils.isEmpty(data.getTitle())) {
				StringBuilder sb = new StringBuilder();
				sb.append("(-title:");
				sb.append("%5B* TO *%5D AND ");
				sb.append("contentType:audio/*)");
				searchQuery = new SearchQueryItem(sb.toString());
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("(title:%22");
				sb.append(converter.encodeUrlSimple(data.getTitle()));
				sb.append("%22 AND ");
				sb.append("contentType:audio/*)");
				searchQuery = new SearchQueryItem(sb.toString());
			}
		} else if ("SONG_FAVORITES".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem("contentType:audio/* AND favorite:true");
		} else if ("SONG_WITH_SPECIFIC_ALBUM".equals(data.getTypeOfItem())) {
			// The instanceof checks run before the artist and album checks. A group DTO asks for
			// an OR over its album names, and a search DTO gets only the audio filter here,
			// because its text search is put in front further down.
			if (data instanceof SongGroupsQueryDto) {
				searchQuery = new SearchQueryItem(buildGroupsQuery(data, "album"));
			} else if (data instanceof SearchQueryDto) {
				searchQuery = new SearchQueryItem("(contentType:audio/*)");
			} else if (data.getArtistName() == null) {
				if (TextUtils.isEmpty(collectionName)) {
					StringBuilder sb = new StringBuilder();
					sb.append("(-album:");
					sb.append("%5B* TO *%5D AND ");
					sb.append("contentType:audio/*)");
					searchQuery = new SearchQueryItem(sb.toString());
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append("(album:%22");
					sb.append(converter.encodeUrlSimple(collectionName));
					sb.append("%22 AND ");
					sb.append("contentType:audio/*)");
					searchQuery = new SearchQueryItem(sb.toString());
				}
			} else {
				StringBuilder sb = new StringBuilder();
				if (TextUtils.isEmpty(collectionName) && TextUtils.isEmpty(data.getArtistName())) {
					sb.append("(-album:");
					sb.append("%5B* TO *%5D AND ");
					sb.append("-artist:");
					sb.append("%5B* TO *%5D AND ");
					sb.append("contentType:audio/*)");
					searchQuery = new SearchQueryItem(sb.toString());
				} else if (TextUtils.isEmpty(collectionName) && !TextUtils.isEmpty(data.getArtistName())) {
					sb.append("(-album:");
					sb.append("%5B* TO *%5D AND ");
					sb.append("artist:%22");
					// The artist name has its double quotes replaced by encodeArtistName before
					// URL encoding, so a quote in the name cannot close the %22 pair around it.
					sb.append(converter.encodeUrlSimple(encodeArtistName(data)));
					sb.append("%22 AND ");
					sb.append("contentType:audio/*)");
					searchQuery = new SearchQueryItem(sb.toString());
				} else if (!TextUtils.isEmpty(collectionName) && TextUtils.isEmpty(data.getArtistName())) {
					sb.append("(album:");
					sb.append("%22");
					sb.append(converter.encodeUrlSimple(collectionName));
					sb.append("%22 AND ");
					sb.append("-artist:");
					sb.append("%5B* TO *%5D AND ");
					sb.append("contentType:audio/*)");
					searchQuery = new SearchQueryItem(sb.toString());
				} else {
					sb.append("(album:");
					sb.append("%22");
					sb.append(converter.encodeUrlSimple(collectionName));
					sb.append("%22 AND ");
					sb.append("artist:%22");
					sb.append(converter.encodeUrlSimple(encodeArtistName(data)));
					sb.append("%22 AND ");
					sb.append("contentType:audio/*)");
					searchQuery = new SearchQueryItem(sb.toString());
				}
			}
		} else if ("ALBUMS".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem(buildGroupsQuery(data, "album"));
		} else if ("ARTISTS".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem(buildGroupsQuery(data, "artist"));
		} else if ("GENRES".equals(data.getTypeOfItem())) {
			searchQuery = new SearchQueryItem(buildGroupsQuery(data, "genre"));
		} else if ("SONG_WITH_SPECIFIC_GENRE".equals(data.getTypeOfItem())) {
			if (data instanceof SongGroupsQueryDto) {
				searchQuery = new SearchQueryItem(buildGroupsQuery(data, "genre"));
			} else if (data instanceof SearchQueryDto) {
				searchQuery = new SearchQueryItem("(contentType:audio/*)");
			} else if (TextUtils.isEmpty(data.getGenreName())) {
				StringBuilder sb = new StringBuilder();
				sb.append("(-genre:");
				sb.append("%5B* TO *%5D AND ");
				sb.append("contentType:audio/*)");
				searchQuery = new SearchQueryItem(sb.toString());
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("(genre:%22");
				sb.append(converter.encodeUrlSimple(data.getGenreName()));
				sb.append("%22 AND ");
				sb.append("contentType:audio/*)");
				searchQuery = new SearchQueryItem(sb.toString());
			}
		} else if ("SONG_WITH_SPECIFIC_ARTIST".equals(data.getTypeOfItem())) {
			if (data instanceof SongGroupsQueryDto) {
				searchQuery = new SearchQueryItem(buildGroupsQuery(data, "artist"));
			} else {
				// The collection name wins when present. Only when it is empty and an artist name
				// exists does the quote-replaced artist name stand in. If both are empty, the
				// query selects songs that have no artist.
				String artist = collectionName;
				if (TextUtils.isEmpty(artist) && data.getArtistName() != null) {
					artist = encodeArtistName(data);
				}

				if (TextUtils.isEmpty(artist)) {
					searchQuery = new SearchQueryItem("(-artist:%5B* TO *%5D AND contentType:audio/*)");
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append("(artist:%22");
					sb.append(converter.encodeUrlSimple(artist));
					sb.append("%22 AND ");
					sb.append("contentType:audio/*)");
					searchQuery = new SearchQueryItem(sb.toString());
				}
			}
		}

		result.setSearchQuery(searchQuery);
		log.verboseFormat("QueryMapper", "[searchQuery] %s", result.getSearchQuery().getQuery());
		result.setSort(data.getSorting());

		//If data is of type PathListQueryDto then set a ListOfBranches holding its encoded path
		if (data instanceof PathListQueryDto) {
			PathListQueryDto currentData = (PathListQueryDto) data;

			List<Path> pathList = new ArrayList<Path>();
			// The folder path is URL-encoded and sent as the only branch in the list.
			pathList.add(new Path(converter.encodeUrlSimple(currentData.getPath())));
			result.setListOfBranches(pathList);
		} else if (data instanceof ShareResourcesQueryDto) {
			ShareResourcesQueryDto currentData = (ShareResourcesQueryDto) data;

			result.setShareUid(currentData.getShareUid());
			result.setShareLocation(currentData.getShareLocation());
			result.setServer(currentData.getServer());
			result.setSubFolderLinks(currentData.getSubFolderLink());
			result.setMediaServer(currentData.getMediaServer());
		}

		result.setCount(pageCount);
		result.setPage(pageIndex);

		if (data instanceof SearchQueryDto) {
			SearchQueryDto searchData = (SearchQueryDto) data;
			if (searchData.getQueryName() != null) {
				StringBuilder sb = new StringBuilder(buildSearchString(searchData));
				sb.append(apiConfigManager.getAndOperator());
				sb.append(result.getSearchQuery().getQuery());
				result.getSearchQuery().setQuery(sb.toString());
			}
		}
		log.verboseFormat("QueryMapper", "[searchQuery] %s", result.getSearchQuery().getQuery());
		return result;
	}

	private static String encodeArtistName(ListQueryDto data) {
		// Replaces every double quote with ^2Q; the caller still URL-encodes the result
		// afterwards.
		return data.getArtistName().replace("\"","^2Q");
	}

	/**
	 * Trims the query name, strips trailing asterisks, URL-encodes it, then ORs prefix matches
	 * over a list of fields chosen by type. The album and genre types return early with their own
	 * pair: a prefix match and an exact quoted match on that one field.
	 */
	private String buildSearchString(SearchQueryDto data) {
		log.verboseFormat("QueryMapper", "[buildSearchStringFromFields] %s", data.getQueryName());

		String queryName = data.getQueryName().trim();

		StringBuilder queryNameBuilder = new StringBuilder(queryName);

		//Trim the trailing '*' since it's not needed.
		while (queryNameBuilder.length() > 0 &&
				'*' == queryNameBuilder.charAt(queryNameBuilder.length()-1)) {
			queryNameBuilder.deleteCharAt(queryNameBuilder.length()-1);
		}

		queryName = converter.encodeUrl(queryNameBuilder.toString(), true);

		String[] params;
		switch (data.getTypeOfItem()) {
			case "DOCUMENT":
			case "DOCUMENT_FAVORITES":
				// Both entries are the name field, so the loop below produces one prefix match and
				// one exact match on name.
				params = new String[] { apiConfigManager.getNameParam(), apiConfigManager.getNameParam() };
				break;

			case "PICTURE":
			case "PICTURE_FAVORITES":
			case "PICTURES_WITH_SPECIFIC_ALBUM":
			case "MOVIE":
			case "VIDEO_FAVORITES":
			case "MOVIES_WITH_SPECIFIC_COLLECTION":
			case "GALLERY":
			case "GALLERY_FAVORITES":
			case "GALLERY_WITH_SPECIFIC_ALBUM":
				params = new String[] { apiConfigManager.getNameParam(), apiConfigManager.getNameParam() };
				break;

			case "PICTURES_WITH_SPECIFIC_TIMELINE":
			case "GALLERY_WITH_SPECIFIC_TIMELINE":
			case "MOVIES_WITH_SPECIFIC_TIMELINE":
				// Here the first name-field entry is the last in the list, so both fields get only
				// prefix matches and no exact clause is added.
				params = new String[] { apiConfigManager.getTitleParam(), "name" };
				break;

			case "SONG":
				//intentional fall through
			case "SONG_WITH_SPECIFIC_PLAYLIST":
				//intentional fall through
			case "SONG_WITH_SPECIFIC_ARTIST":
				params = new String[] { apiConfigManager.getNameParam(),
										apiConfigManager.getNameParam(),
										apiConfigManager.getTitleParam() };
				break;

			case "SONG_WITH_SPECIFIC_ALBUM":
				StringBuilder sb = new StringBuilder();
				sb.append("(album:");
				sb.append(queryName);
				sb.append("*");
				sb.append(apiConfigManager.getOrOperator());
				sb.append("album:%22");
				sb.append(queryName);
				sb.append("%22)");
				// For a query q this gives "(album:q* OR album:%22q%22)", with the OR operator
				// taken from ApiConfigManager.
				return sb.toString();

			case "SONG_WITH_SPECIFIC_GENRE":
				StringBuilder sb2 = new StringBuilder();
				sb2.append("(genre:");
				sb2.append(queryName);
				sb2.append("*");
				sb2.append(apiConfigManager.getOrOperator());
				sb2.append("genre:%22");
				sb2.append(queryName);
				sb2.append("%22)");
				return sb2.toString();

			default:
				params = new String[] { apiConfigManager.getTitleParam(), apiConfigManager.getNameParam(), apiConfigManager.getNameParam() };
				break;
		}

		StringBuilder result = new StringBuilder();

		// Every list set above has two or three fields, so the clauses are always wrapped in
		// parentheses before the caller ANDs them with the type filter.
		if (1 < params.length) {
			result.append("(");
		}
		// The asterisk marks a prefix match; the exact-match branch cuts it off again before
		// quoting.
		queryName = queryName + "*";
		final int length = params.length;
		// 0: no name parameter seen yet, 1: next name parameter gets the exact query, 2: exact query already added
		int nameParamState = 0;
	    // For [name, name, title] and query foo: the first name gets "name:foo*" and moves the
	    // state to 1. The second name gets "name:%22foo%22" and moves it to 2. The title then
	    // falls into the else branch and gets "title:foo*". The OR operator goes between each
	    // pair.
	    for (int i = 0, size = params.length; i < size; i++) {
	    	final String param = params[i];

			if (1 == nameParamState) {
	    		if (param.equals(apiConfigManager.getNameParam())) {
	    			// Cuts off the asterisk added above and wraps the rest in %22, so "foo*"
	    			// becomes "%22foo%22".
	    			String exactQueryName = "%22" + queryName.substring(0, queryName.length() - 1) + "%22";
	    			result.append(param).append(":").append(exactQueryName);
	    			nameParamState++;
				}
			} else {
				if (nameParamState == 0 && param.equals(apiConfigManager.getNameParam())) {
					nameParamState++;
				}
	    		result.append(param).append(":").append(queryName);
			}
	        // The separator is added after every position except the last, even when state 1 skips
	        // a field that is not the name field.
	        if (i + 1 < length) {
	        	result.append(apiConfigManager.getOrOperator());
	        }

	    }
		if (1 < params.length) {
			result.append(")");
		}

	    return result.toString();
	}

    /**
     * For a group DTO, each group name becomes one clause, and the clauses are joined with a
     * literal " OR " rather than the configured operator. An empty name becomes a "field missing"
     * clause; any other name is encoded with encodeUrl and then encodeUrlSimple. Any other DTO
     * adds no group clauses.
     */
    private String buildGroupsQuery(ListQueryDto data, String groupName) {
        SongGroupsQueryDto songGroupsData;
        StringBuilder sb = new StringBuilder();
        if (data instanceof SongGroupsQueryDto) {
            songGroupsData = (SongGroupsQueryDto) data;
            ArrayList<String> genres = songGroupsData.getSongGroupNames();
            for (int index = 0; index < genres.size(); index++) {
                String genre = genres.get(index);
                if (TextUtils.isEmpty(genre)) {
                    sb.append("(-");
                    sb.append(groupName);
                    sb.append(":");
                    sb.append("%5B* TO *%5D AND ");
                    sb.append("contentType:audio/*");
                    sb.append(")");
                } else {
                    sb.append("(");
                    sb.append(groupName);
                    sb.append(":%22");
                    sb.append(converter.encodeUrlSimple(converter.encodeUrl(genre, true)));
                    sb.append("%22 AND ");
                    sb.append("contentType:audio/*");
                    sb.append(")");
                }

                if (index != genres.size() - 1) {
                    sb.append(" OR ");
                }
            }
        }

		// Only album grouping is narrowed by artist. The artist condition is ANDed with the whole
		// parenthesised OR list.
		if ("album".equals(groupName) && !TextUtils.isEmpty(data.getArtistName())) {
			if (sb.length() > 0) {
				sb.insert(0, "(").append(")");
			}
			sb.append(" AND artist:%22");
			// The artist name is URL-encoded directly here, without the quote replacement that
			// encodeArtistName applies.
			sb.append(converter.encodeUrlSimple(data.getArtistName()));
			sb.append("%22");
		}
        return sb.toString();
    }

    /**
     * Ceiling division for a positive denominator: (41, 20) gives 3 and (40, 20) gives 2. A zero
     * denominator makes the remainder operator throw ArithmeticException.
     */
    private static int divideRoundUp(int numerator, int denominator) {
		return numerator % denominator == 0 ?
				(numerator / denominator) :
				(numerator / denominator + 1);
	}

	/**
	 * Copies the share id, server and share-by-me flag. The item's file path becomes a one-element
	 * branch list and is passed as given; unlike the folder path above, it is not URL-encoded
	 * here.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final FileDetailQueryParameters toFileDetailQueryParameters(
			ItemQueryDto data) {
		FileDetailQueryParameters result = new FileDetailQueryParameters();

        List<Path> pathList = new ArrayList<Path>();

        result.setShareUid(data.getShareUid());
        result.setServer(data.getServer());
        result.setPlaylistItemShareByMe(data.isPlaylistItemShareByMe());

        pathList.add(new Path(data.getPath().getFilePath()));
        result.setListOfBranches(pathList);
		return result;
	}

}
