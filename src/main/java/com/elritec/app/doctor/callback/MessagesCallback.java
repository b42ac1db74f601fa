/*
 * Binds BaseCallback to Messages, so onSuccess receives the parsed Messages entity.
 */
package com.elritec.app.doctor.callback;

import com.elritec.app.doctor.entity.Messages;

public abstract class MessagesCallback extends BaseCallback<Messages> {

    public MessagesCallback() {
        super(Messages.class);
    }
}
