/*
 * Holds a lecture's photo, title, speaker and start time as parsed text.
 */
package com.elritec.app.doctor.entity;

public class Lecture implements Entity {

    public String photograph;

    public String title;

    public String speaker;

    public String start_at;
}
