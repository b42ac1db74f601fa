/*
 * Binds BaseCallback to Group, so onSuccess receives the parsed Group entity.
 */
package com.elritec.app.doctor.callback;

import com.elritec.app.doctor.entity.Group;

public abstract class GroupCallback extends BaseCallback<Group> {

    public GroupCallback() {
        super(Group.class);
    }
}
