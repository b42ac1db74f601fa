/*
 * Binds BaseCallback to Groups, so onSuccess receives the parsed Groups entity.
 */
package com.elritec.app.doctor.callback;

import com.elritec.app.doctor.entity.Groups;

public abstract class GroupsCallback extends BaseCallback<Groups> {

    public GroupsCallback() {
        super(Groups.class);
    }
}
