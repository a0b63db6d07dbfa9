/*
 * Stand-in for the analytics SDK's media tracking: keeps every media event in order, as
 * "open <name> <length>", "play <name> <offset>", "stop <name> <offset>" and "close <name>".
 */
package com.adobe.mobile;

import java.util.ArrayList;
import java.util.List;

public class Media {
    private static final List<String> _events = new ArrayList<>();

    /**
     * The type of open's second argument; the app passes none.
     */
    public interface MediaCallback {
    }

    /**
     * playerName and playerID are ignored here, unlike the SDK, whose settings keep them.
     */
    public static MediaSettings settingsWith(String name, double length, String playerName, String playerID) {
        MediaSettings settings = new MediaSettings();
        settings.name = name;
        settings.length = length;
        return settings;
    }

    /**
     * The callback is never called here, unlike the SDK's.
     */
    public static synchronized void open(MediaSettings settings, MediaCallback callback) {
        _events.add("open " + settings.name + " " + settings.length);
    }

    public static synchronized void play(String name, double offset) {
        _events.add("play " + name + " " + offset);
    }

    public static synchronized void stop(String name, double offset) {
        _events.add("stop " + name + " " + offset);
    }

    public static synchronized void close(String name) {
        _events.add("close " + name);
    }

    /**
     * The media events, oldest first.
     */
    public static synchronized List<String> getEvents() {
        return new ArrayList<>(_events);
    }
}
