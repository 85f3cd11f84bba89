package com.oblevex.justinkey.sdk.fsm.easyflow;

//khai báo trạng thái
public interface StateEnum extends au.com.ds.ef.StateEnum {
    /**
     * Java enums already provide name(), so an enum meets this interface without extra code.
     */
    public String name();
}
