/*
 * Enumerates preference keys for person list display and filters, trailer list settings and a
 * service change date.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

/**
 * Preference keys.
 */
public enum PreferenceKey {
    PERSON_LIST_DISPLAY_TYPE,
    PERSON_LIST_FILTER_CREDITED_IN,
    PERSON_LIST_FILTER_CREDITED_AS,
    TRAILER_LIST_COUNTRY,
    TRAILER_LIST_VIEW_TYPE,
    SERVICE_PREFERENCE_CrossPlatformFiltersV1_CHANGED_DATE
}
