/*
 * Binds BaseCallback to Diseases, so onSuccess receives the parsed Diseases entity.
 */
package com.elritec.app.doctor.callback;

import com.elritec.app.doctor.entity.Diseases;

public abstract class DiseasesCallback extends BaseCallback<Diseases> {

    public DiseasesCallback() {
        super(Diseases.class);
    }
}
