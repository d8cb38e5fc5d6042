package com.valleno.raadkurdi;

/**
 * One track of a playlist: its file URL, title, description and track type.
 */
final class AudioItem {
    final String url;
    final String title;
    final String description;
    final String type;

    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
