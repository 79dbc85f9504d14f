package me.about.api;

public interface Constants {

    public static boolean DEBUG = false;

    public static String ENDPOINT = "https://api.about.me/api/v3";

}
