// Stand-in for the IM SDK's WKSyncChat (one page of the conversation sync response).
package com.lorvevan.wukongim.entity;

import java.util.List;

public class WKSyncChat {
    public List<WKSyncConvMsg> conversations;
}
