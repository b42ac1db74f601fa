/*
 * Binds BaseCallback to Users, so onSuccess receives the parsed Users entity.
 */
package com.elritec.app.doctor.callback;

import com.elritec.app.doctor.entity.Users;

public abstract class UsersCallback extends BaseCallback<Users> {

    public UsersCallback() {
        super(Users.class);
    }
}
