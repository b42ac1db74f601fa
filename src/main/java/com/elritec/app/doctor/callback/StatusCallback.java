/*
 * Binds BaseCallback to Status, so onSuccess receives the parsed Status entity.
 */
package com.elritec.app.doctor.callback;

import com.elritec.app.doctor.entity.Status;

public abstract class StatusCallback extends BaseCallback<Status> {

    public StatusCallback() {
        super(Status.class);
    }
}
