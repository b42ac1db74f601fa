/*
 * Wraps a reply's list of pending requests, held in a field named users.
 */
package com.elritec.app.doctor.entity;

import java.util.ArrayList;

public class Requesters implements Entity {

    public ArrayList<Requester> users;
}
