/*
 * Small helpers for the sync glue: checked string-to-int conversion, prefixing projections with
 * "_id", and tidying a contact's field list before it is stored. The tidying makes sure a name is
 * shown, either through a name field with subfield type 3 or 2 or through an organization field
 * with subfield type 19. If no name is shown, it adds a subfield "Unknown" from one shared default
 * field. The photo variant also takes a field of type 501 off the list and hands it to the item.
 */
package com.torsavio.android.sync.glue.utils;

import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.database.DataBaseField;
import com.torsavio.syncml.sdk.database.DataBaseFieldImpl;

import java.util.ArrayList;
import java.util.List;

public final class Utils {
    
    private Utils() {
        
    }
         
    /**
     * "12" gives 12. "1a" or null makes parseInt throw, which is rethrown as
     * IllegalArgumentException naming the key.
     */
    public static  int stringToInt(String key) {
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("number format is incorrect: "+key);
        }

    }
    
    public static String intToString(int int_value) {
       return Integer.toString(int_value);
    }  
    
    /**
     * Returns a new array one longer, with "_id" at index 0 and the input after it. An empty input
     * gives {"_id"}, and the caller's array is left unchanged.
     */
    public static String[] addIDtoProjection(String[] projection) {
        String[] mContactsProjection = new String[projection.length + 1];
        mContactsProjection [0] = ID;
        System.arraycopy(projection, 0, mContactsProjection, 1, projection.length);
        return mContactsProjection;
    }
    
    
    // subfield types that make a name field count as shown
    private static int[] fSignNameSubfields = new int[] { 3, 2 };
    // subfield types that make an organization field count as shown
    private static int[] fSignOrgSubfields = new int[] {19};
    /**
     * A type 1 field holding one subfield of type 3 with value "Unknown", built once in the static
     * block. This same instance, and its subfield object, are added to every list that needs them.
     */
    private static DataBaseField fDefaultNameField;
    
    static {
        List<DataBaseField> list = new ArrayList<DataBaseField>();
        list.add(new DataBaseFieldImpl(3, "Unknown"));
        fDefaultNameField = new DataBaseFieldImpl(1, list);
    }
    
    /**
     * Example: a list holding one name field whose only subfield has type 5 ends up with a type 3
     * "Unknown" subfield added to that field. An empty list gets the default field appended.
     */
    public static void appendDefaultNameIfNeeded(List<DataBaseField> mFields){
        int nameFieldIndex = -1;
        boolean didShowNameField = false;
        // The loop stops at the first organization field that has subfield 19 or the first name
        // field that has subfield 3 or 2. A name field without these records its index and the
        // scan goes on, so the last such field is kept.
        for (int i = 0; i < mFields.size(); i++) {
            DataBaseField field = mFields.get(i);
            // 18: organization field
            if (18 == field.getType()) {
                if (checkSubfieldAvailability(fSignOrgSubfields, field)) {
                    didShowNameField = true;
                    break;
                }
            // 1: name field
            } else if (1 == field.getType()) {
                if (checkSubfieldAvailability(fSignNameSubfields, field)) {
                    didShowNameField = true;
                    nameFieldIndex = i;
                    break;
                } else
                    nameFieldIndex = i;
            }
        }

        if (!didShowNameField) {
            // Append Name field with subfield "Unknown" if none is shown;
            // otherwise append the subfield to the last name field we can find.
            if (nameFieldIndex >= 0) {
                // A name field with null subfields is removed and the default field is appended,
                // so the name moves from its old position to the end of the list.
                DataBaseField nameField = mFields.get(nameFieldIndex);
                if (nameField.getSubfields() != null)
                    nameField.getSubfields().addAll(fDefaultNameField.getSubfields());
                else {
                    mFields.remove(nameFieldIndex);
                    mFields.add(fDefaultNameField);
                }
            } else
                mFields.add(fDefaultNameField);
        }
    
    }
    /**
     * Unlike appendDefaultNameIfNeeded, this method scans the whole list without stopping, because
     * photo fields anywhere in it must be seen.
     */
    public static void appendDefaultNameIfNeededAndAddPhotoField(List<DataBaseField> fields,DBItem NativeDBMappingItem) {
        
        int nameFieldIndex = -1;
        boolean didShowNameField = false;
         
        DataBaseField field;
        int photoFieldIndex = -1;
        
         for (int i = 0; i < fields.size(); i++) {
           
            field = fields.get(i);
            // 18: organization field
            if (18 == field.getType()) {
                if ((!didShowNameField) &&(checkSubfieldAvailability(fSignOrgSubfields, field))) {
                    didShowNameField = true;
                } 
            // 1: name field
            } else if (1 == field.getType()) {
                if ((!didShowNameField) &&(checkSubfieldAvailability(fSignNameSubfields, field))) {
                    didShowNameField = true;
                    nameFieldIndex = i;
                } else{
                    // nameFieldIndex is set on every name field, so after the loop it points at
                    // the last one.
                    nameFieldIndex = i;
                }
                
            // 501: photo field
            }else if (501 == field.getType()) {
                // Each type 501 field that has a binary value becomes a new photo field on the
                // item and records its index.
                DataBaseFieldImpl tempField =null;
                byte[] photo = field.getBinaryValue();
                if(photo!=null){
                    tempField = new DataBaseFieldImpl(501,photo);
                    photoFieldIndex= i;
                }
                // The last 501 field with a binary value wins; null is set only while no
                // such field has been seen.
                if (photo != null || photoFieldIndex < 0)
                    NativeDBMappingItem.setPhotoField(tempField);
               
            }
           
        }
         

        if (!didShowNameField) {
            // Append Name field with subfield "Unknown" if none is shown;
            // otherwise append the subfield to the last name field we can find.
            if (nameFieldIndex >= 0) {
                DataBaseField nameField = fields.get(nameFieldIndex);
                if (nameField.getSubfields() != null)
                    nameField.getSubfields().addAll(fDefaultNameField.getSubfields());
                else {
                    fields.remove(nameFieldIndex);
                    fields.add(fDefaultNameField);
                }
            } else
                fields.add(fDefaultNameField);
        }
        // Removes one element, at the photo index recorded during the scan, after the name step
        // above has run.
        if(photoFieldIndex>=0){
            fields.remove(photoFieldIndex);
        }
        // The same list object, now altered, is handed to the item.
        NativeDBMappingItem.setFields(fields);

    }
    /**
     * Returns true if any subfield's type appears in subfieldTypes; null subfields or an empty
     * type array give false.
     */
    private static boolean checkSubfieldAvailability(int[] subfieldTypes, DataBaseField field) {
        if (field.getSubfields() == null)
            return false;
        for (DataBaseField subfield : field.getSubfields()) {
            for (int subfieldType : subfieldTypes)
                if (subfield.getType() == subfieldType)
                    return true;
        }
        return false;
    }
    /**
     * Returns true if the sequence is null or empty.
     */
    public static boolean isEmpty(CharSequence ch ) {
		return ch==null||ch.length()==0;
	}
    
    /**
     * The standard Android row id column name; it is used as the first entry of
     * addIDtoProjection's result.
     */
    public static final String ID = "_id";


    


}
