/*
 * Holds one detected beacon: its normalized uuid, major, minor and an optional distance, plus a
 * timestamp for web service calls. Equality and hashing use uuid (ignoring case), major and minor,
 * so a set or map treats two readings of the same beacon as one entry. updateTimeCallWS records a
 * call time, and isWsCallOutdated reports true until the first such call and again once more than
 * 10000 ms have passed.
 */
package com.prirelio.sdk;

/**
 * Identity is uuid without dashes, major and minor, joined by dashes; ordering is by distance
 * only, so compareTo can return 0 for beacons that are not equal.
 */
public class SimpleBeacon implements Comparable<SimpleBeacon>
{
    private String uuid;
    private int major;
    private int minor;
    private double distance;

    private String uniqueBeaconIdentity;
    /**
     * -1 means no call has been recorded yet. The field is package-private, so code in the same
     * package can reset it.
     */
    long timeWsCall = -1;

    /**
     * Without a distance argument the distance stays 0.0, so such beacons sort before any beacon
     * with a positive distance.
     */
    public SimpleBeacon(String uuid, int major, int minor)
    {
        // Only dashes and surrounding spaces are removed, and case is kept. getUuid may return
        // lowercase even though the identity string is uppercased.
        this.uuid = uuid.trim().replaceAll("-", "");
        this.major = major;
        this.minor = minor;
        // Major and minor are joined with separators, so uuid 1 23 and uuid 12 3 give different
        // strings.
        uniqueBeaconIdentity = (this.uuid + "-" + this.major + "-" + this.minor).toUpperCase();
    }

    public SimpleBeacon(String uuid, int major, int minor, double distance)
    {
        this.uuid = uuid.trim().replaceAll("-", "");
        this.major = major;
        this.minor = minor;
        this.distance = distance;

        uniqueBeaconIdentity = (this.uuid + "-" + this.major + "-" + this.minor).toUpperCase();
    }

    public SimpleBeacon(String uuid, String major, String minor, double distance)
    {
        this.uuid = uuid.trim().replaceAll("-", "");
        // parseInt throws NumberFormatException for text that is not a whole number, so no object
        // is created.
        this.major = Integer.parseInt(major);
        this.minor = Integer.parseInt(minor);
        this.distance = distance;

        uniqueBeaconIdentity = (this.uuid + "-" + this.major + "-" + this.minor).toUpperCase();
    }

    public String getUuid()
    {
        return uuid;
    }

    public int getMajor()
    {
        return major;
    }

    public int getMinor()
    {
        return minor;
    }

    public double getDistance()
    {
        return distance;
    }

    public String getUniqueBeaconIdentity()
    {
        return uniqueBeaconIdentity;
    }

    public boolean isEqualToBeacon(SimpleBeacon sBeacon)
    {
        // The uuid comparison ignores case, and so does hashCode.
        return sBeacon.uuid.equalsIgnoreCase(uuid) && sBeacon.major == major && sBeacon.minor == minor;
    }

    public void updateTimeCallWS()
    {
        timeWsCall = System.currentTimeMillis();
    }

    public boolean isWsCallOutdated()
    {
        if (timeWsCall == -1)
            return true;

        long curTime = System.currentTimeMillis();
        long diff = curTime - timeWsCall;

        // Strictly greater: exactly 10000 ms after the last call is not yet outdated.
        return diff > 10000;
    }

    @Override
    public boolean equals(Object o)
    {
        // Prints a line to standard output on every equals call, including the calls hash-based
        // collections make.
        System.out.println("In Equals");
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimpleBeacon that = (SimpleBeacon) o;

        return isEqualToBeacon(that);
    }

    @Override
    public int hashCode()
    {
        // Uppercasing keeps the hash consistent with the case-insensitive uuid comparison in
        // isEqualToBeacon.
        int result = uuid != null ? uuid.toUpperCase().hashCode() : 0;
        result = 31 * result + major;
        result = 31 * result + minor;
        return result;
    }

    @Override
    public int compareTo(SimpleBeacon anotherSB)
    {
        // A NaN distance fails both comparisons and falls through to 1.
        if (distance < anotherSB.distance)
        {
            return -1;
        }
        else if (distance == anotherSB.distance)
        {
            return 0;
        }
        else
        {
            return 1;
        }
    }
}
