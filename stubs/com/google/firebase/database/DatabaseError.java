/*
 * Stand-in for Firebase Realtime Database's DatabaseError (see FirebaseDatabase). The in-process
 * store never fails, so nothing creates one; it is here for ValueEventListener.onCancelled.
 */
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
