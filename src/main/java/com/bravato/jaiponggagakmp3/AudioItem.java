/*
 * Holds a track's four strings; all fields are final and package-private, so only this package
 * reads them and nothing changes them after construction.
 */
package com.bravato.jaiponggagakmp3;

/**
 * One track: the file it plays from, what it is called and described as, and its track type
 * ("playlist" for a track that names a playlist file).
 */
public class AudioItem {
    final String path;
    final String title;
    final String description;
    final String type;

    AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
