/*
 * Binds BaseCallback to Error, so onSuccess receives the parsed Error entity.
 */
package com.elritec.app.doctor.callback;

import com.elritec.app.doctor.entity.Error;

public abstract class ErrorCallback extends BaseCallback<Error> {

    public ErrorCallback() {
        super(Error.class);
    }
}
