/*
 * Binds BaseCallback to Requesters, so onSuccess receives the parsed Requesters entity.
 */
package com.elritec.app.doctor.callback;

import com.elritec.app.doctor.entity.Requesters;

public abstract class RequestersCallback extends BaseCallback<Requesters> {

    public RequestersCallback() {
        super(Requesters.class);
    }
}
