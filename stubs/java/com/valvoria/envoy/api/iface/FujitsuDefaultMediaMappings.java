/*
 * Stand-in for the Envoy device API (Fujitsu F53 dispensers over RMI), which no registry serves:
 * only the members the kiosk calls, written from its callers.
 */
package com.valvoria.envoy.api.iface;

import java.util.HashMap;

import com.valvoria.envoy.api.currency.CurrencyCode;
import com.valvoria.envoy.api.enumtypes.DeviceType;

public final class FujitsuDefaultMediaMappings {

    private FujitsuDefaultMediaMappings() {}

    /**
     * Every cassette position of the device holds notes of the currency.
     */
    public static HashMap<Integer, CurrencyCode> getMapping(DeviceType type, CurrencyCode currency) {
        HashMap<Integer, CurrencyCode> mapping = new HashMap<>();
        for (int position = 1; position <= 3; position++) {
            mapping.put(position, currency);
        }
        return mapping;
    }
}
