// Stand-in for firebase-jobdispatcher's GooglePlayDriver: here it only carries the Context that
// FirebaseJobDispatcher starts job services with.
package com.firebase.jobdispatcher;

import android.content.Context;

public final class GooglePlayDriver {

    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }
}
