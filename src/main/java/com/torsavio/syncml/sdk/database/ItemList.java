/*
 * Declares the operations on a set of AggregatedDBItem records: add, replace and delete each take
 * one item and return a list, create builds an item from its parts, and items gives a
 * DatabaseEnumeration for an anchor.
 */
package com.torsavio.syncml.sdk.database;

import java.util.List;

public interface ItemList {

   public List<AggregatedDBItem> add(AggregatedDBItem aDBItem) throws DatabaseException;
   public List<AggregatedDBItem> replace(AggregatedDBItem aDBItem) throws DatabaseException;
   public List<AggregatedDBItem> delete(AggregatedDBItem aDBItem) throws DatabaseException;
   public AggregatedDBItem create(String crc, byte[] fields, String content,
         String parent) throws DatabaseException;
   public DatabaseEnumeration items(String anchor) throws DatabaseException;
   public void updateSnapshotForTablet(String status) throws DatabaseException;
   public void performDAOOperation(List<AggregatedDBItem> list, int dbSem,
         String id) throws DatabaseException;

}
