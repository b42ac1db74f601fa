/*
 * Wraps the list of groups carried by one reply.
 */
package com.elritec.app.doctor.entity;

import java.util.ArrayList;

public class Groups implements Entity {

    public ArrayList<Group> groups;
}
