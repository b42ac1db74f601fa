/*
 * Carries a reply's error code and message. toString renders them as Error{error=...,
 * message='...'}.
 */
package com.elritec.app.doctor.entity;

public class Error implements Entity {

    public int error;

    public String message;

    @Override
    public String toString() {
        return "Error{" +
                "error=" + error +
                ", message='" + message + '\'' +
                '}';
    }
}
