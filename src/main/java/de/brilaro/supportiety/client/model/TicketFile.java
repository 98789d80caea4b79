package de.brilaro.supportiety.client.model;

import de.brilaro.core.json.JSONObject;

/**
 * A file attached to a ticket, or a folder of them.
 */
public class TicketFile {
    private String name;
    private String path;
    private boolean folder;
    private long size;
    private long lastMod;

    /**
     * Reads a file entry of the server: "name" and "path", and if given "folder", "size" (bytes)
     * and "lastMod" (milliseconds since the epoch).
     */
    public static TicketFile parse(JSONObject json) {
        TicketFile file = new TicketFile();
        // getString for the name, opt methods for the rest: the name is the one value read as
        // required.
        file.setName(json.getString("name"));
        file.setPath(json.optString("path", null));
        // Only a value equal to Boolean.TRUE makes a folder; anything else, such as the string
        // "true", gives false.
        file.setFolder(Boolean.TRUE.equals(json.opt("folder")));
        // Set on the fields, as size and lastMod have no setters.
        file.size = json.optLong("size");
        file.lastMod = json.optLong("lastMod");
        return file;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public long getSize() {
        return size;
    }

    public long getLastMod() {
        return lastMod;
    }
}
