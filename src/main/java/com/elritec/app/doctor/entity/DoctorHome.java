/*
 * Bundles a user, a doctor profile and a praised flag parsed from one reply.
 */
package com.elritec.app.doctor.entity;

public class DoctorHome implements Entity {

    public User user;

    public Doctor doctor;

    public boolean praised;
}
