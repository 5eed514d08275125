/*
 * Result of a link-creation request, adding the created link and its object id to BasicResult.
 */
package com.fendavan.sdk.links;

import com.fendavan.sdk.base.BasicResult;

import java.io.Serializable;

public class ResponseCreateLink extends BasicResult implements Serializable {

    public class Data implements Serializable {
        public String link;
        public String objectId;
    }

    public Data data;

}
