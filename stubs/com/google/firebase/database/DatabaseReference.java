// Stand-in for Firebase's Realtime Database client: a path into the JSON file (see Query).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null, null, Integer.MAX_VALUE);
    }

    /** Slashes separate keys; empty parts are skipped, so "/en/featured/" is en, then featured. */
    public DatabaseReference child(String path) {
        List<String> keys = new ArrayList<>(this.path);
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return new DatabaseReference(keys);
    }
}
