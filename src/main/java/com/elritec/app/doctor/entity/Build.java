/*
 * Carries one build's version code, download URL and changelog as parsed from a reply.
 */
package com.elritec.app.doctor.entity;

public class Build implements Entity {

    public int version_code;

    public String url;

    public String changelog;
}
