package com.cysavik.api.adapter;

import com.google.gson.JsonParseException;
import com.google.gson.e;
import com.google.gson.i;
import com.google.gson.j;
import com.google.gson.l;
import com.cysavik.database2.ARModel;

public final class ARModelAdapter implements i {
    private final e gson = new e();

    @Override
    public Object a(final j json) throws JsonParseException {
        final l jObject = json.g();
        final ARModel arModel = this.gson.a(jObject, ARModel.class);

        // Default mapping runs first. Each timestamp is overwritten only when its key is present.
        if (jObject.a("updated")) {
            final j t = jObject.b("updated");
            final String value = t.toString();
            // Seconds as a double become truncated milliseconds, e.g. "1500000000.5" gives
            // 1500000000500.
            arModel.setUpdated((long) (Double.parseDouble(value) * 1000));
        }

        if (jObject.a("created")) {
            final j t = jObject.b("created");
            final String value = t.toString();
            arModel.setCreated((long) (Double.parseDouble(value) * 1000));
        }

        return arModel;
    }
}
