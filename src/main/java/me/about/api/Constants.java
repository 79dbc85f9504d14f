package me.about.api;

public interface Constants {

    public static boolean DEBUG = false;

    /**
     * The API's address; the system property api.endpoint points it elsewhere, e.g. at a server
     * on this machine.
     */
    public static String ENDPOINT = System.getProperty("api.endpoint", "https://api.about.me/api/v3");

}
