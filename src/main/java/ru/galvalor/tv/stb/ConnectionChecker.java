package ru.galvalor.tv.stb;

// Gets the answer of CheckConnection
public interface ConnectionChecker {
    void checkConnectionOk();

    /**
     * MooviWebViewClient also calls this when a page fails to load.
     */
    void checkConnectionFailed();
}
