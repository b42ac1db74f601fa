package com.elritec.app.doctor.entity;

/**
 * Marker for the classes that replies of the server are parsed into.
 */
public interface Entity {
}
