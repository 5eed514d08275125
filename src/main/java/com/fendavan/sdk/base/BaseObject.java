package com.fendavan.sdk.base;

import java.io.Serializable;

/**
 * Base of every server object. Only objectId lives here: Gson rejects a field name declared both
 * here and in a subclass.
 */
public class BaseObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public long objectId;

    @Override
    public String toString() {
        return "objectId: " + objectId;
    }
}
