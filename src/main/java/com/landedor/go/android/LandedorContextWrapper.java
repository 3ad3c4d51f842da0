package com.landedor.go.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

public class LandedorContextWrapper extends ContextWrapper {

    private LandedorContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // Forces fontScale to 1 on a copy, leaving the context's own as it is, so the user's system
        // font size does not change text layout; the context is recreated only when the scale differs.
        if (config.fontScale != 1.0f) {
            config.fontScale = 1f;
            context = context.createConfigurationContext(config);
        }

        return new LandedorContextWrapper(context);
    }
}
