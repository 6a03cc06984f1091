package com.telrira.formatter;

public enum FieldType {

    INTERNAL_FIELD, // CD, MD, AT
    REFERENCE_TYPE_FIELD,
    TEXT_FIELD,
    RICH_TEXT_FIELD, //  T1, T2,
    AUTHOR_FIELD, // A1-3 ...
    DESCRIPTOR_FIELD, // K1
    PERIODICAL_FIELD, // JF, JO
    REFERENCE_ID_FIELD, // ID
    PAGE_FIELD, // SP, OP
    SOURCE_TYPE_FIELD, //SR
    LANGUAGE_ORDINAL_FIELD, // OL
    TEXT_TO_OUTPUT, // OS
    LINKED_VENDOR_FIELDS,
    OPENURL_TO_OUTPUT; // OS OpenUrl
    
    /**
     * Looks a type up by declaration position, so reordering or inserting constants changes what
     * each stored number means.
     */
    public static FieldType valueOf(int ordinal) {
        for (FieldType e : values()) {
            if (e.ordinal() == ordinal) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum found for ordinal: " + ordinal);
    }
    
}
