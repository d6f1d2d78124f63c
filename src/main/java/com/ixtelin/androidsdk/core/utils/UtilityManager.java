/*
 * Creates one DateTimeUtils and one DatabaseHelperUtils when constructed and hands out those same
 * instances through its getters, so every caller shares them.
 */
package com.ixtelin.androidsdk.core.utils;

public class UtilityManager {
    private static final String TAG = UtilityManager.class.getSimpleName();

    private DateTimeUtils dateTimeUtils;
    private DatabaseHelperUtils databaseHelperUtils;

    public UtilityManager() {
        dateTimeUtils = new DateTimeUtils();
        databaseHelperUtils = new DatabaseHelperUtils();
    }

    public DateTimeUtils getDateTimeUtils() {
        return dateTimeUtils;
    }

    public DatabaseHelperUtils getDatabaseHelperUtils() {
        return databaseHelperUtils;
    }
}
