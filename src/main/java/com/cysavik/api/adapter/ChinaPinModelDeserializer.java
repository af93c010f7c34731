/*
 * Builds a ChinaPinModel from flat JSON and then adds the nested objects its flat fields describe:
 * a GeoPoint from lat and lng, and an AR object holding one model attachment whose model is named
 * by model_name. Each created object takes the pin's id, so the pin, its location, AR object,
 * attachment and model share one key.
 */
package com.cysavik.api.adapter;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cysavik.database2.ARModel;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.ChinaPinModel;
import com.cysavik.database2.GeoPoint;
import com.cysavik.database2.PinModelBase;
import com.cysavik.util.AppUtils;

import java.lang.reflect.Type;


public final class ChinaPinModelDeserializer implements JsonDeserializer {
    private final Gson gson = new Gson();

    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        AppUtils.isAlwaysAllowed();
        // Plain Gson fills the fields that match by name; lat, lng and model_name are read by hand
        // below.
        PinModelBase pinModelBase = this.gson.fromJson(jsonObject, ChinaPinModel.class);
        GeoPoint geoPoint = new GeoPoint();
        // A missing lat or lng makes get return null, so getAsDouble throws.
        geoPoint.setLatitude(jsonObject.get("lat").getAsDouble());
        geoPoint.setLongitude(jsonObject.get("lng").getAsDouble());
        geoPoint.setId(pinModelBase.getId());
        pinModelBase.setLocation(geoPoint);
        ChatARObject chatARObject = new ChatARObject();
        chatARObject.setId(pinModelBase.getId());
        ARModelAttach aRModelAttach = new ARModelAttach();
        aRModelAttach.setAr_obj_id(pinModelBase.getId());
        ARModel aRModel = new ARModel();
        aRModel.setId(pinModelBase.getId());
        aRModel.setName(jsonObject.get("model_name").getAsString());
        aRModelAttach.setAr_model(aRModel);
        chatARObject.addNonSafeArModel(aRModelAttach);
        pinModelBase.setAr_object(chatARObject);
        return pinModelBase;
    }
}
