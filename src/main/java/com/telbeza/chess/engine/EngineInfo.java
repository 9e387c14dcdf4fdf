package com.telbeza.chess.engine;

/**
 * Plain data for one engine entry. Fields are package-private and may be null.
 */
public final class EngineInfo {
    String name;
    Integer secondaryText;
    String url;
    String packageName;
    String licenseCheckActivity;
    int version;
    String description;

    @Override
    public final String toString() {
        // description is left out of this text, and a null secondaryText prints as "null".
        return "Engine{" +
                "name='" + name + '\'' +
                ", secondaryText=" + secondaryText +
                ", url='" + url + '\'' +
                ", packageName='" + packageName + '\'' +
                ", licenseCheckActivity='" + licenseCheckActivity + '\'' +
                ", version=" + version +
                "}\n";
    }
}
