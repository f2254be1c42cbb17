/* Stand-in for the launcher library, which no registry serves. */
package com.google.androidbrowserhelper.trusted;

public final class SessionStore {

    private SessionStore() {}

    /** One session per task. */
    public static int makeSessionId(int taskId) {
        return taskId;
    }
}
