/*
 * Builds the section index entries shown beside a grouped media list, using one builder per sort
 * key. buildSections picks the builder from the sort descriptor's key. It then drops the whole
 * index when the list is too small, is not grouped, or has too few non-chapter entries. Each
 * builder walks the groups in order, and for each new header it records the title, the index of
 * the group where the section starts, and a rowIndex of -1.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.LocaleDateFormats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Utility class used to generate the set of section headers for a
 * media content query result
 */
public final class MediaContentSectionIndexer {
    public static List<TableView.SectionIndexEntry> buildSections(MediaContentQueryResult data, MediaContentQueryDescriptor descriptor, int minItemsToDisplaySections, int minNonChapterGroupsToDisplaySections) {
        int itemCount = data.getTotalCount();
        List<TableView.SectionIndexEntry> sectionHeaders = null;
        // Returns null rather than an empty list when the total count is below the minimum or the
        // result is not grouped, so callers must handle null.
        if (itemCount < minItemsToDisplaySections || !data.isGrouped()) {
            return null;
        }

        int key = descriptor.getSortDescriptor().getKey();
        // Key 3 sorts by title, 5 by size and 4 by location; every other key, such as 0, 1 or 8,
        // gets date sections.
        if (key == 3) {
        sectionHeaders = buildTitleSections(data);
        } else if (key == 5) {
            sectionHeaders = buildSizeSections(data);
        } else if (key == 4) {
            sectionHeaders = buildLocationSections(data);
        } else {
            sectionHeaders = buildDateSections(data);
        }

        // verify whether enough non-major section headers exist to display section headers
        int spreadCount = 0;
        // Only the date builder marks entries as chapters (its year headers), so with the other
        // builders every entry counts. Example: with a minimum of 3, the headers 2019, JAN and FEB
        // count 2, and the index is dropped.
        for (TableView.SectionIndexEntry sectionHeader : sectionHeaders) {
            if (sectionHeader.isChapter == false) {
                spreadCount++;
            }
        }

        if (spreadCount < minNonChapterGroupsToDisplaySections) {
            sectionHeaders = null;
        }

        return sectionHeaders;
    }

    private static List<TableView.SectionIndexEntry> buildTitleSections(MediaContentQueryResult data) {
        int groupsCount = data.getSectionCount();
        List<TableView.SectionIndexEntry> sectionHeaders = new ArrayList<TableView.SectionIndexEntry>(groupsCount);
        String curShortTitle = null;

        for (int mediaGroupIndex = 0; mediaGroupIndex < groupsCount; mediaGroupIndex++) {
            MediaItemGroup group = data.getGroup(mediaGroupIndex);

            String groupTitle = null;
            boolean isChapter = false;

            // check for chapter group
            if ((group.getCount() == 1)) {
                // A group whose single child isRealTimesGroup takes that child's title. This only
                // changes the letter, not the entry's chapter flag.
                MediaEntity chapter = group.getChild(0);
                if (chapter.isRealTimesGroup()) {
                    groupTitle = chapter.getTitle();
                    isChapter = true;
                }
            }

            if (!isChapter) {
                groupTitle = group.getTitle();
            }

            String title = "";
            if ((groupTitle != null) && groupTitle.length() > 0) {
                // Only the first character is kept, upper-cased, and a null or empty title gives
                // an empty header title.
                title = groupTitle.substring(0, 1).toUpperCase();
            }

            // if the section does not exist...
            if (curShortTitle == null || !curShortTitle.equals(title)) {

                // ...create and add a new section header
                TableView.SectionIndexEntry sectionHeader = new TableView.SectionIndexEntry();

                sectionHeader.title = title;
                sectionHeader.sectionIndex = mediaGroupIndex;
                sectionHeader.rowIndex = -1;

                // A header is added only when the letter differs from the previous group's. For
                // example, "apple", "Avocado", "banana" give "A" at 0 and "B" at 2, while a later
                // "axe" would add a second "A".
                sectionHeaders.add(sectionHeader);
                curShortTitle = title;
            }
        }

        return sectionHeaders;
    }

    private static List<TableView.SectionIndexEntry> buildLocationSections(MediaContentQueryResult data) {
        int groupsCount = data.getSectionCount();

        List<TableView.SectionIndexEntry> sectionHeaders = new ArrayList<TableView.SectionIndexEntry>(groupsCount);

        int mediaGroupIndex = 0;
        // Starts empty, so the first group always opens a section.
        String curSectionName = "";

        while (mediaGroupIndex < groupsCount) {

            MediaItemGroup group = data.getGroup(mediaGroupIndex);
            String locationName = group.getLocationName();

            // add a new section header for the given letter

            TableView.SectionIndexEntry sectionHeader = new TableView.SectionIndexEntry();

            String sectionName;

            if ((locationName != null) && locationName.length() > 0) {
                sectionName = locationName.substring(0, 1).toUpperCase();

            }
            //the location name doesn't exist.
            else {
                // Groups without a location name fall under "#".
                sectionName = "#";
            }

            // An entry is created for every group, but it is kept only when its letter differs
            // from the previous group's.
            if (!sectionName.equals(curSectionName)) {
                curSectionName = sectionName;

                // if the section does not exist...
                sectionHeader.title = curSectionName;
                sectionHeader.sectionIndex = mediaGroupIndex;
                sectionHeader.rowIndex = -1;

                // add the section header to the list of section headers
                sectionHeaders.add(sectionHeader);
            }

            mediaGroupIndex++;

        } // mediaGroupIndex

        return sectionHeaders;
    }

    private static List<TableView.SectionIndexEntry> buildSizeSections(MediaContentQueryResult data) {

        int groupsCount = data.getSectionCount();

        String[] sectionTitles;
        sectionTitles = new String[] { AppContext.getInstance().getString(R.string.afsgr_size_grouping_1), AppContext.getInstance().getString(R.string.afsgr_size_grouping_14), AppContext.getInstance().getString(R.string.afsgr_size_grouping_15) };
        String curShortTitle;

        List<TableView.SectionIndexEntry> sectionHeaders = new ArrayList<TableView.SectionIndexEntry>(groupsCount);

        for (int mediaGroupIndex = 0; mediaGroupIndex < groupsCount; mediaGroupIndex++) {

            curShortTitle = "";

            MediaItemGroup group = data.getGroup(mediaGroupIndex);

            String title = group.getTitle();

            if (title.length() > 0) {
                // A title that starts with a digit is cut at its first space, so "10 MB" gives
                // "10".
                if (Character.isDigit(title.charAt(0))) {
                    curShortTitle = title.substring(0, +title.indexOf(' '));
                } else {
                    // A title without a leading digit gets a short label only when it matches one
                    // of the three named size groupings; any other title gives no header.
                    if (title.equals(sectionTitles[0])) {
                        curShortTitle = AppContext.getInstance().getString(R.string.afsgr_size_grouping_1_short);
                    } else if (title.equals(sectionTitles[1])) {
                        curShortTitle = AppContext.getInstance().getString(R.string.afsgr_size_grouping_14_short);
                    } else if (title.equals(sectionTitles[2])) {
                        curShortTitle = AppContext.getInstance().getString(R.string.afsgr_size_grouping_15_short);
                    }
                }
            }

            // Unlike the other builders, this one does not compare against the previous header, so
            // every group with a short title adds an entry.
            if (curShortTitle.length() > 0) {
                // add a new section header for the given letter
                TableView.SectionIndexEntry sectionHeader = new TableView.SectionIndexEntry();
                sectionHeader.title = curShortTitle;
                sectionHeader.sectionIndex = mediaGroupIndex;
                sectionHeader.rowIndex = -1;
                sectionHeaders.add(sectionHeader);
            }
        } //mediaGroupIndex

        return sectionHeaders;
    }

    private static List<TableView.SectionIndexEntry> buildDateSections(MediaContentQueryResult data) {

        int groupsCount = data.getSectionCount();
        TableView.SectionIndexEntry sectionHeader;

        SimpleDateFormat yearFormat = LocaleDateFormats.getInstance().getYearFormat();
        SimpleDateFormat monthFormat = LocaleDateFormats.getInstance().getMonthAbbrevFormat();

        List<TableView.SectionIndexEntry> sectionHeaders = new ArrayList<TableView.SectionIndexEntry>(groupsCount);

        int mediaGroupIndex = 0;

        Calendar calendar = Calendar.getInstance();
        int curYearInt = -1;
        int curMonthInt = -1;

        String sectionTitle;
        while (mediaGroupIndex < groupsCount) {
            MediaItemGroup group = data.getGroup(mediaGroupIndex);
            // The group's date is its first item's release date. Groups with no first item or no
            // date add no header and leave the current year and month unchanged.
            MediaItem firstItem = group.getFirstItem();

            Date groupDate = null;
            if (firstItem != null) {
                groupDate = firstItem.getReleaseDate();
            }

            if (groupDate != null) {
                calendar.setTime(groupDate);
                int month = calendar.get(Calendar.MONTH);
                int year = calendar.get(Calendar.YEAR);

                if (year != curYearInt) {
                    curYearInt = year;
                    // Resetting the month means the first month of a new year always gets its own
                    // header. For example, December 2019 followed by December 2018 gives the 2018
                    // header and then a month header, even though the month number is the same.
                    curMonthInt = -1;

                    sectionHeader = new TableView.SectionIndexEntry();
                    sectionTitle = yearFormat.format(groupDate);
                    sectionHeader.title = sectionTitle;
                    sectionHeader.sectionIndex = mediaGroupIndex;
                    sectionHeader.rowIndex = -1;
                    // Year headers are the chapters that buildSections leaves out of its count.
                    sectionHeader.isChapter = true;

                    sectionHeaders.add(sectionHeader);
                } // if (year != curYearInt)

                // add month section header
                if (month != curMonthInt) {
                    curMonthInt = month;

                    sectionHeader = new TableView.SectionIndexEntry();

                    sectionTitle = monthFormat.format(groupDate);
                    // Month abbreviations are upper-cased, and their wording comes from the
                    // locale's date formats.
                    sectionTitle = sectionTitle.toUpperCase();
                    sectionHeader.title = sectionTitle;
                    sectionHeader.sectionIndex = mediaGroupIndex;
                    sectionHeader.rowIndex = -1;

                    sectionHeaders.add(sectionHeader);
                }

            } // groupDate != null

            mediaGroupIndex++;

        } // mediaGroupIndex

        return sectionHeaders;
    }

}
