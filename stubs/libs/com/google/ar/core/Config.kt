/*
 * Stand-in for ARCore's Config (com.google.ar.core), which the build does not include: the
 * settings a Session runs with; here, the images it looks for.
 * Offers what the app calls: Config(Session) and augmentedImageDatabase.
 */
package com.google.ar.core

class Config(session: Session) {
    var augmentedImageDatabase: AugmentedImageDatabase = AugmentedImageDatabase(session)
}
