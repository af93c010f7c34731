/*
 * Story sources: StoryUpdatesManager uses API for update fetches and DB for reloads.
 */
package com.cysavik.data_layer.repositories;

public enum StoryProvider {
    API, DB, DB_AND_API
}
