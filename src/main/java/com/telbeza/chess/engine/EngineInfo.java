package com.telbeza.chess.engine;

/**
 * Plain data for one engine entry. Fields are package-private and may be null.
 */
public final class EngineInfo {
    String name;
    Integer elo;
    String url;
    String packageName;
    String licenseCheckActivity;
    int version;
    String downloadSize;

    @Override
    public final String toString() {
        // downloadSize is left out of this text, and a null elo prints as "null".
        return "Engine{" +
                "name='" + name + '\'' +
                ", elo=" + elo +
                ", url='" + url + '\'' +
                ", packageName='" + packageName + '\'' +
                ", licenseCheckActivity='" + licenseCheckActivity + '\'' +
                ", version=" + version +
                "}\n";
    }
}
