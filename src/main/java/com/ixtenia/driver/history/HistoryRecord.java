package com.ixtenia.driver.history;

/**
 * Element type of ActivityHistory's record list, which is only ever created empty.
 */
public class HistoryRecord {
}
