// Stand-in for Firebase's FirebaseInstanceId, under the minified names the app calls:
// a() = getInstance(), c() = getToken(). The token is made here from a random UUID and stays the
// same for the life of the process.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId a() {
        return instance;
    }

    public String c() {
        return token;
    }
}
