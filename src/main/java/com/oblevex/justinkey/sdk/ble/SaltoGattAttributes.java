/*
 * Static table mapping known GATT UUID strings to readable names, filled once when the class
 * loads. lookup falls back to the caller's default for any string not in the table.
 */
package com.oblevex.justinkey.sdk.ble;

import java.util.HashMap;

class SaltoGattAttributes {
    /**
     * Keys are matched as exact strings, so case matters: the lowercase form of an uppercase key
     * is not found.
     */
    private static HashMap<String, String> attributes = new HashMap<>();

    static {
        // Device Information Service
        attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");

        // Generic Attributes
        attributes.put("CLIENT_CHARACTERISTIC_CONFIG", "Manufacturer Name String");

        // SALTO Blue Service
        attributes.put("B6E60001-E2E3-BC82-4C72-929D0D29CA17", "SALTO Blue Service");
        attributes.put("B6E60002-E2E3-BC82-4C72-929D0D29CA17", "SALTO Read Only Characteristic");
        attributes.put("B6E60003-E2E3-BC82-4C72-929D0D29CA17", "SALTO Write Only Characteristic");

    }

    public static String lookup(String uuid, String defaultName) {
        // A missing key gives null, which is replaced by defaultName.
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
