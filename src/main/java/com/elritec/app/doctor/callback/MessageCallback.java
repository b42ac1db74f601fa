/*
 * Binds BaseCallback to Message, so onSuccess receives the parsed Message entity.
 */
package com.elritec.app.doctor.callback;

import com.elritec.app.doctor.entity.Message;

public abstract class MessageCallback extends BaseCallback<Message> {

    public MessageCallback() {
        super(Message.class);
    }
}
