// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher): the dispatcher object the app's graph provides; the code schedules no jobs on it.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        if (driver == null) {
            throw new IllegalArgumentException("driver must not be null");
        }
        this.driver = driver;
    }
}
