/*
 * Wraps the list of diseases that one reply carries.
 */
package com.elritec.app.doctor.entity;

import java.util.ArrayList;

public class Diseases implements Entity {

    public ArrayList<Disease> diseases;
}
