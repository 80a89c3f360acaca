// Stand-in for Firebase's Realtime Database client: the error that Query hands to onCancelled
// when the database file can't be read or parsed.
package com.google.firebase.database;

public class DatabaseError {
}
