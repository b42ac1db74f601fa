package com.elritec.app.doctor.entity;

import java.util.ArrayList;

public class Messages implements Entity {

    public ArrayList<Message> messages;

    /**
     * Cursor the next message/latest request sends back.
     */
    public String message_sync_at;
}
