package com.torsavio.syncml.sdk.xmlpull;

/**
 * State shared by the WBXML parser and serializer: the tag table and the masks of the 7-bit
 * groups of a multi-byte integer (mb_u_int32), most significant first.
 */
public abstract class WBXMLCommon {

    protected static final int[] varintMasks = {0xF0000000, 0x0FE00000, 0x001FC000, 0x00003F80, 0x0000007F};

    protected ElementsMap elementsMap;
}
