/*
 * Holds one mapping entry: table, MIME type, column name, value type, length limit, restrictions
 * and the ids that tie a sub-entry to its parent. Column index and priority are filled in after
 * construction. The complexity type marks an entry as having sub-items, having none, or being a
 * sub-item. Sorting orders entries by id, then by parent id, then by descending priority.
 */
package com.torsavio.android.sync.glue.dao.mapping;

import java.util.ArrayList;
import java.util.List;

public class AndroidDBMappingItem2 implements Comparable<AndroidDBMappingItem2>{
  /**
   * Complexity codes tested by hasSubItems, isSubItem and isNotSubItem.
   */
  public static final int HAS_SUBITEMS = 2;
  public static final int NO_SUBITEMS = 1;
  public static final int SUBITEM = 3;
  
  public static final int VALUE_TYPE_STRING = 1;
  public static final int VALUE_TYPE_BOOLEAN = 2;
  public static final int VALUE_TYPE_DATE_3339 = 3;
  public static final int VALUE_TYPE_DATE_SAMSUNG = 4;
  public static final int VALUE_TYPE_DATE_LONG = 5;
  public static final int VALUE_TYPE_DATE_YYYYMMDD = 6;
  public static final int VALUE_TYPE_BINARY = 7;
  public static final int VALUE_TYPE_DATE_MMDDYYYY = 8;
  
  private String fColumnName;
  private String fMimeType;
  private int fComplexityType;
  private List<MappingRestriction> fRestrictions;
  private int fValueType;
  private int fLimit;
  private int fId;
  private int fParentId;
  /**
   * Stays 0 until setColumnIndex is called.
   */
  private int fColumnIndex;
  private String fTable;
  /**
   * Not set by the constructor, so it is 0 until setPriority; it is read only by compareTo.
   */
  private int fPriority;

  public AndroidDBMappingItem2(int id, String table, String mimeType, int complexityType, String columnName,
      List<MappingRestriction> restrictions, int valueType, int limit, int parentId){
    fId = id;
    fParentId = parentId;
    fTable = table;
    fColumnName = columnName;
    fMimeType = mimeType;
    fComplexityType = complexityType;
    fRestrictions = restrictions;
    fValueType = valueType;
    fLimit = limit;
  }
  public String getDataColumnName(){
    return fColumnName;
  }

  public String getTable(){
    return fTable;
  }

  public String getMimeType() {
    return fMimeType;
  }

  public List<MappingRestriction> getRestrictions() {
    return fRestrictions;
  }
  
  /**
   * Creates the list on first use when none was given; otherwise it appends to the list object
   * passed to the constructor.
   */
  public void appendRestriction(MappingRestriction restriction){
    if(fRestrictions == null){
      fRestrictions = new ArrayList<MappingRestriction>();
    }
    fRestrictions.add(restriction);
  }

  public boolean hasSubItems() {
    return HAS_SUBITEMS == fComplexityType;
  }


  public boolean isSubItem() {
    return SUBITEM == fComplexityType;
  }
  
  /**
   * Also true for complexity values that match none of the three constants.
   */
  public boolean isNotSubItem() {
    return SUBITEM != fComplexityType;
  }
  public void setComplexityType(int complexityType) {
    fComplexityType = complexityType;
  }

  /**
   * Null-aware: a null MIME type matches only a null argument.
   */
  public boolean compareMimeType(String mimeType) {
    return null == fMimeType ? null == mimeType : fMimeType.equals(mimeType);
  }

  public int getValueType() {
    return fValueType;
  }
   
  public void setValueType(int valueType) {
    fValueType = valueType;
  }
  
  public int getLimit() {
    return fLimit;
  }
  
  public int getParentId() {
    return fParentId;
  }
  
  public int getId() {
    return fId;
  }
  
  public void setPriority(int priority){
    fPriority = priority;
  }
  
  public int getColumnIndex(){
    return fColumnIndex;
  }
  
  public void setColumnIndex(int index){
    fColumnIndex = index;
  }
  @Override
  public int compareTo(AndroidDBMappingItem2 another) {
    int compareVal;
    compareVal = this.fId - another.fId;
    if(compareVal == 0){
      compareVal = this.fParentId - another.fParentId;
      if(compareVal == 0){
        compareVal = another.fPriority - this.fPriority;
      }
    }
    return compareVal;
  }

}
