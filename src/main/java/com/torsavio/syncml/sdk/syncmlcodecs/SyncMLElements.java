/*
 * Builds the element table for a SyncML codec across three code pages: core SyncML elements, meta
 * information and device information. Each page gets new hashtables, and its elements are then
 * registered through addElement with the page number as the fourth argument. Elements that belong
 * only to version 2 are added when the requested version is 2 or higher, so a version 1 table
 * holds none of them.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.ProtocolElement;

import java.util.Hashtable;

public class SyncMLElements extends ElementsMap {

    /**
     * Each construction creates new tables for every page, filled only by the calls below.
     */
    public SyncMLElements(int syncMlVersion) {

        // The version is stored before any element is registered. It also decides, below, whether
        // the version-2 elements are added.
        this.protocolVersion = syncMlVersion;

        // Code page 0 = SyncML elements
        this.namesPage0 = new Hashtable<>();
        this.codesPage0 = new Hashtable<>();
        // Only page 0 gets a tokens table. Pages 1 and 2 are set up with names, codes and ids
        // tables alone.
        this.tokensPage0 = new Hashtable<>();
        this.idsPage0 = new Hashtable<>();

        // The first argument is distinct across all three pages: page 0 uses 0x01 to 0x28, page 1
        // uses 0x65 to 0x72 and page 2 uses 0xc9 to 0xe9. The second argument is distinct only
        // within a page.
        addElement(new ProtocolElement(0x01, 45, "SyncML", 0));

        addElement(new ProtocolElement(0x02, 44, "SyncHdr", 0));
        addElement(new ProtocolElement(0x03, 49, "VerDTD", 0));
        addElement(new ProtocolElement(0x04, 50, "VerProto", 0));
        addElement(new ProtocolElement(0x05, 37, "SessionID", 0));
        addElement(new ProtocolElement(0x06, 27, "MsgID", 0));
        addElement(new ProtocolElement(0x07, 43, "SyncBody", 0));
        addElement(new ProtocolElement(0x08, 46, "Target", 0));
        addElement(new ProtocolElement(0x09, 39, "Source", 0));
        addElement(new ProtocolElement(0x0a, 23, "LocURI", 0));
        addElement(new ProtocolElement(0x0b, 26, "Meta", 0));
        addElement(new ProtocolElement(0x0c, 41, "Status", 0));
        addElement(new ProtocolElement(0x0d, 11, "CmdID", 0));
        // On this page the five-argument form with true is used only for Final, MoreData and
        // NoResp. Every other page 0 element uses the four-argument form.
        addElement(new ProtocolElement(0x0e, 18, "Final", 0, true));
        addElement(new ProtocolElement(0x0f, 28, "MsgRef", 0));
        addElement(new ProtocolElement(0x10, 12, "CmdRef", 0));
        addElement(new ProtocolElement(0x11, 10, "Cmd", 0));
        // Entries are not added in first-argument order: 0x13 comes before 0x12 here, and 0x21
        // comes before 0x1f below.
        addElement(new ProtocolElement(0x13, 47, "TargetRef", 0));
        addElement(new ProtocolElement(0x12, 40, "SourceRef", 0));
        addElement(new ProtocolElement(0x14, 15, "Data", 0));
        addElement(new ProtocolElement(0x15, 9, "Chal", 0));
        addElement(new ProtocolElement(0x16, 6, "Alert", 0));
        addElement(new ProtocolElement(0x17, 20, "Item", 0));
        addElement(new ProtocolElement(0x18, 14, "Cred", 0));
        addElement(new ProtocolElement(0x19, 22, "LocName", 0));
        addElement(new ProtocolElement(0x1a, 33, "RespURI", 0));
        addElement(new ProtocolElement(0x1b, 19, "Get", 0));
        addElement(new ProtocolElement(0x1c, 34, "Results", 0));
        addElement(new ProtocolElement(0x1d, 42, "Sync", 0));
        addElement(new ProtocolElement(0x1e, 5, "Add", 0));
        addElement(new ProtocolElement(0x21, 51, "NumberOfChanges", 0));
        addElement(new ProtocolElement(0x1f, 24, "Map", 0));
        addElement(new ProtocolElement(0x20, 25, "MapItem", 0));
        addElement(new ProtocolElement(0x22, 32, "Replace", 0));
        addElement(new ProtocolElement(0x23, 16, "Delete", 0));

        addElement(new ProtocolElement(0x25, 52, "MoreData", 0, true));
        addElement(new ProtocolElement(0x28, 29, "NoResp", 0, true));
        // Any version of 2 or more adds these three, filling the 0x24, 0x26 and 0x27 gaps left in
        // page 0. A version 1 table lacks them.
        if (2 <= syncMlVersion) {
            addElement(new ProtocolElement(0x24, 59, "Move", 0));
            addElement(new ProtocolElement(0x26, 57, "SourceParent", 0));
            addElement(new ProtocolElement(0x27, 58, "TargetParent", 0));
        }

        // Code page 1 = Meta information elements
        this.namesPage1 = new Hashtable<>();
        this.codesPage1 = new Hashtable<>();
        this.idsPage1 = new Hashtable<>();

        // Names are kept in per-page tables, so FieldLevel on pages 1 and 2, and VerDTD and
        // SourceRef on pages 0 and 2, are separate entries.
        addElement(new ProtocolElement(0x65, 7, "Format", 1));
        addElement(new ProtocolElement(0x66, 19, "Type", 1));
        addElement(new ProtocolElement(0x67, 12, "MaxMsgSize", 1));
        addElement(new ProtocolElement(0x68, 5, "Anchor", 1));
        addElement(new ProtocolElement(0x69, 10, "Last", 1));
        addElement(new ProtocolElement(0x6a, 15, "Next", 1));
        addElement(new ProtocolElement(0x6b, 16, "NextNonce", 1));
        addElement(new ProtocolElement(0x6d, 18, "Size", 1));
        addElement(new ProtocolElement(0x6e, 6, "EMI", 1));
        addElement(new ProtocolElement(0x6f, 20, "Version", 1));
        addElement(new ProtocolElement(0x71, 13, "Mem", 1));
        addElement(new ProtocolElement(0x72, 8, "FreeID", 1));
        // FieldLevel on this page exists only from version 2 on, so 0x70 stays unassigned in a
        // version 1 table.
        if (2 <= syncMlVersion) {
            addElement(new ProtocolElement(0x70, 22, "FieldLevel", 1, true));
        }

        // Code page 2 = Device information elements
        this.namesPage2 = new Hashtable<>();
        this.codesPage2 = new Hashtable<>();
        this.idsPage2 = new Hashtable<>();

        addElement(new ProtocolElement(0xc9, 10, "DevInf", 2));
        addElement(new ProtocolElement(0xca, 37, "VerDTD", 2));

        addElement(new ProtocolElement(0xcb, 17, "Man", 2));
        addElement(new ProtocolElement(0xcc, 21, "Mod", 2));
        addElement(new ProtocolElement(0xcd, 30, "SwV", 2));
        addElement(new ProtocolElement(0xce, 9, "DevID", 2));
        addElement(new ProtocolElement(0xcf, 11, "DevTyp", 2));
        // SupportLargeObjs and SupportNumberOfChanges, like UTC below, use the five-argument form
        // with true.
        addElement(new ProtocolElement(0xd0, 42, "SupportLargeObjs", 2, true));
        addElement(new ProtocolElement(0xd1, 41, "SupportNumberOfChanges", 2, true));
        // DataStore matches the name that SyncMLDevInfoDatastore reports as its command name.
        addElement(new ProtocolElement(0xd2, 7, "DataStore", 2));
        addElement(new ProtocolElement(0xd3, 29, "SourceRef", 2));
        addElement(new ProtocolElement(0xd4, 18, "MaxGUIDSize", 2));
        addElement(new ProtocolElement(0xd5, 26, "Rx-Pref", 2));
        // Rx and Tx take the first arguments 0xe7 and 0xe6, out of sequence with their -Pref
        // neighbours.
        addElement(new ProtocolElement(0xe7, 25, "Rx", 2));
        addElement(new ProtocolElement(0xd6, 6, "CTType", 2));
        addElement(new ProtocolElement(0xd7, 34, "Tx-Pref", 2));
        addElement(new ProtocolElement(0xe6, 33, "Tx", 2));
        addElement(new ProtocolElement(0xd8, 31, "SyncCap", 2));
        addElement(new ProtocolElement(0xd9, 32, "SyncType", 2));
        addElement(new ProtocolElement(0xda, 5, "CTCap", 2));
        addElement(new ProtocolElement(0xdb, 24, "PropName", 2));
        addElement(new ProtocolElement(0xdc, 23, "ParamName", 2));
        addElement(new ProtocolElement(0xdd, 36, "VerCT", 2));
        addElement(new ProtocolElement(0xe0, 35, "ValEnum", 2));
        addElement(new ProtocolElement(0xe2, 16, "HwV", 2));
        addElement(new ProtocolElement(0xe8, 40, "UTC", 2, true));
        // Seven device information elements exist only from version 2 on. Of these, FieldLevel,
        // NoTruncate and SupportHierarchicalSync use the five-argument form with true.
        if (2 <= syncMlVersion) {
            addElement(new ProtocolElement(0xde, 43, "Property", 2));
            addElement(new ProtocolElement(0xdf, 44, "PropParam", 2));
            addElement(new ProtocolElement(0xe1, 28, "MaxSize", 2));
            addElement(new ProtocolElement(0xe3, 45, "MaxOccur", 2));
            addElement(new ProtocolElement(0xe4, 51, "FieldLevel", 2, true));
            addElement(new ProtocolElement(0xe5, 46, "NoTruncate", 2, true));
            addElement(new ProtocolElement(0xe9, 52, "SupportHierarchicalSync", 2, true));
        }

    }
}
