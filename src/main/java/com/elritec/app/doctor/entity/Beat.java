package com.elritec.app.doctor.entity;

import java.util.ArrayList;

/**
 * A push frame: the beat settings and the caller's unacknowledged notices.
 */
public class Beat implements Entity {

    public Flag flag;

    public ArrayList<Notification> notifications;

    public static class Flag {

        /**
         * Seconds between beats.
         */
        public int interval;

        /**
         * Text to send as the beat frame.
         */
        public String message;
    }
}
