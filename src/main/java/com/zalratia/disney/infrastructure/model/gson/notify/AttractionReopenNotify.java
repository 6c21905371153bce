package com.zalratia.disney.infrastructure.model.gson.notify;

/**
 * Reopen notification for one attraction; its type is always TYPE_ATTRACTION_REOPEN.
 */
public class AttractionReopenNotify extends AttractionNotifiable {

    public AttractionReopenNotify(int park, String id) {
        super(TYPE_ATTRACTION_REOPEN, park, id);
    }
}
