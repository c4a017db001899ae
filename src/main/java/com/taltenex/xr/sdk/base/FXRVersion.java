/*
 * Holds build metadata strings for a library, each defaulting to "UNKNOWN", and parses the version
 * string into numbers through Version(). The constructors can set only the version; commit time,
 * branch and build time are always "UNKNOWN".
 */
package com.taltenex.xr.sdk.base;

public class FXRVersion {
    public static class VersionCode{
        public int top;
        public int major;
        public int minor;
        public int buildNumber;
        public int time;

        private VersionCode(){
            top = 0;
            major = 0;
            minor = 0;
            buildNumber = 0;
            time = 0;
        }

        /**
         * Splits on literal dots and reads the first five parts in order. For example,
         * "1.2.3.4.20" gives top 1, major 2, minor 3, buildNumber 4 and time 20. Extra parts are
         * ignored. Fewer than five parts throw ArrayIndexOutOfBoundsException, and a non-numeric
         * or out-of-int-range part throws NumberFormatException.
         */
        private VersionCode(String versionString){
            String[] split = versionString.split("\\.");
            top = Integer.parseInt(split[0]);
            major = Integer.parseInt(split[1]);
            minor = Integer.parseInt(split[2]);
            buildNumber = Integer.parseInt(split[3]);
            time = Integer.parseInt(split[4]);
        }

        @Override
        public String toString() {
            // Rejoins the parsed numbers, so leading zeros are lost: "1.02.3.4.5" prints as
            // "1.2.3.4.5".
            return top + "." + major + "." + minor + "." + buildNumber + "." + time;
        }
    }

    private final String mCommitTime;
    private final String mBranch;
    private final String mVersion;
    private final String mBuildTime;

    public FXRVersion() {
        this.mCommitTime = "UNKNOWN";
        this.mBranch = "UNKNOWN";
        this.mVersion = "UNKNOWN";
        this.mBuildTime = "UNKNOWN";
    }

    /**
     * A null version makes Version() throw NullPointerException at its equals call.
     */
    public FXRVersion(String version) {
        this.mCommitTime = "UNKNOWN";
        this.mBranch = "UNKNOWN";
        this.mVersion = version;
        this.mBuildTime = "UNKNOWN";
    }

    /**
     * get commit time of the lib
     * @return  time string
     */
    public String getCommitTime() {
        return mCommitTime;
    }

    /**
     * get commit branch of the lib
     * @return  branch name string
     */
    public String getBranch() {
        return mBranch;
    }

    /**
     * get version info of the lib
     * @return  version string in such format: x.x.x.x.xxxxxxxx
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * get build time of the lib
     * @return  time string
     */
    public String getBuildTime() {
        return mBuildTime;
    }

    /**
     * The "UNKNOWN" sentinel yields an all-zero VersionCode instead of a parse failure. Each call
     * builds a new object.
     */
    public VersionCode Version(){
        if(mVersion.equals("UNKNOWN"))
            return new VersionCode();
        else
            return new VersionCode(mVersion);
    }
}
