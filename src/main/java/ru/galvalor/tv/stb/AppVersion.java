package ru.galvalor.tv.stb;

// One version of the update list
public class AppVersion {
    public String name;
    public String url;
    /**
     * Byte length of the APK as the list states it.
     */
    public int size;
}
