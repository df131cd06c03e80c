/*
 * Computes integer checksums of database fields by summing per-field terms, each multiplied by the
 * field's type number. hashFields walks a field list, skips filtered fields and recurses into
 * nested children. hashField hashes one field from its bytes, children, object value or string
 * value, in that order of preference. All arithmetic wraps silently on int overflow.
 */
package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.database.DataBaseField;

import java.util.List;

public final class HashCalculator {

    private HashCalculator() {}

    public static int hashFields(List<DataBaseField> fields) {
        // Each field adds a term that depends only on that field, so reordering the list leaves
        // the sum unchanged. An empty list yields 17.
        int result = 17;

        for (DataBaseField field : fields) {
            // type 86 fields with the value "false" and type 501 fields are left out of the hash
            boolean filter = (86 == field.getType()
                                && field.getStringValue().
                                        equalsIgnoreCase(Boolean.FALSE.toString()))
                                        || 501 == field.getType();

            if (filter) {
                continue;
            }

            List<DataBaseField> children = field.getChildren();

            if (children != null && !children.isEmpty() && children.get(0) != null) {
                // Every term is scaled by the field's type, so a field of type 0 adds nothing in
                // any branch.
                result = result + (field.getType() * hashFields(children));
            } else if (field.getValues() != null) {
                for (Object obj : field.getValues().getItems()) {
                    result += field.getType() * obj.hashCode();
                }
            } else {
                result += hashField(field);
            }
        }

        return result;
    }

    public static int hashField(DataBaseField field) {
        int result = 0;

        if (field.getBytes() != null) {
            byte [] bytes = field.getBytes();

            result = 17;
            for (byte b : bytes) {
                // Example: bytes {1, 2} give 17*31+1 = 528, then 528*31+2 = 16370, before the
                // final multiply by the type.
                result = result * 31 + b;
            }

        } else if (field.getChildren() != null) {
            result = 17;
            for (DataBaseField node: field.getChildren()) {
                result = result + (1 + node.hashCode());
            }
        } else if (field.getObjectValue() != null) {
            result = field.getObjectValue().hashCode();
        } else if (field.getStringValue() != null) {
            result = field.getStringValue().hashCode();
        }

        // With no bytes, children, object value or string value, the result stays 0 for any type.
        return result * field.getType();
    }
}
