/*
 * Binds BaseCallback to Build, so onSuccess receives the parsed Build entity.
 */
package com.elritec.app.doctor.callback;

import com.elritec.app.doctor.entity.Build;

public abstract class BuildCallback extends BaseCallback<Build> {

    public BuildCallback() {
        super(Build.class);
    }
}
