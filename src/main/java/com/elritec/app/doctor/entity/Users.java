/*
 * Wraps the users list that fastjson fills from a friends reply.
 */
package com.elritec.app.doctor.entity;

import java.util.ArrayList;

public class Users implements Entity {

    public ArrayList<User> users;
}
