/*
 * Carries the single status number from a reply.
 */
package com.elritec.app.doctor.entity;

public class Status implements Entity {

    public int status;
}
