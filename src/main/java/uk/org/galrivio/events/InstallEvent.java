package uk.org.galrivio.events;

public class InstallEvent {
    private final String apkLocation;

    public InstallEvent(String apkLocation) {
        this.apkLocation = apkLocation;
    }

    public String getApkLocation() {
        return apkLocation;
    }
}
