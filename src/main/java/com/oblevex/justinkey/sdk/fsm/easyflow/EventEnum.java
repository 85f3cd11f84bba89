package com.oblevex.justinkey.sdk.fsm.easyflow;

//khai bao su kien
public interface EventEnum extends au.com.ds.ef.EventEnum {
    /**
     * Java enums already provide name(), so an enum meets this interface without extra code.
     */
    String name();
}
