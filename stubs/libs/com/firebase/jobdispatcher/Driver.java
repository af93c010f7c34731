// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher): the scheduling back end of a dispatcher.
package com.firebase.jobdispatcher;

public interface Driver {
    boolean isAvailable();
}
