/*
 * Binds BaseCallback to User, so onSuccess receives the parsed User entity.
 */
package com.elritec.app.doctor.callback;

import com.elritec.app.doctor.entity.User;

public abstract class UserCallback extends BaseCallback<User> {

    public UserCallback() {
        super(User.class);
    }
}
