package com.fenralia.app.user.controller;

public interface IDispose {

    /**
     * Cancels every pending request; none of their listeners is called afterwards.
     */
    void dispose();
}
