/*
 * Binds BaseCallback to DoctorHome, so onSuccess receives the parsed DoctorHome entity.
 */
package com.elritec.app.doctor.callback;

import com.elritec.app.doctor.entity.DoctorHome;

public abstract class DoctorHomeCallback extends BaseCallback<DoctorHome> {

    public DoctorHomeCallback() {
        super(DoctorHome.class);
    }
}
