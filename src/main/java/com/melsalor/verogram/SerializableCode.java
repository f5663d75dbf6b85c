/*
 * Holds a product code with latitude, longitude and a date, serializable as one object, and
 * renders it as JSON under the keys productCode, lat, lon and date.
 */
package com.melsalor.verogram;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

final class SerializableCode implements Serializable {
    private static final long serialVersionUID = 4733988921361105823L;

    String code;
    double lat;
    double lon;
    double date;

    /**
     * Adds the shared offset to date, and each further call adds it again.
     */
    void convertLocalTimeToServerTime() {
        date += GlobalManager.getSharedManager().delataServerAndLocalDate;
    }

    JSONObject toJSON () throws JSONException {
        JSONObject json = new JSONObject();
        json.put("productCode", code);
        json.put("lat", lat);
        json.put("lon", lon);
        json.put("date", date);
        return json;
    }
}
