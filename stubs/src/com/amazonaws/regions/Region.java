// Stand-in for the AWS SDK's Region: the region an S3 client works in, looked up by its name.
package com.amazonaws.regions;

public final class Region {
    private final Regions region;

    private Region(Regions region) {
        this.region = region;
    }

    public static Region getRegion(String name) {
        return new Region(Regions.fromName(name));
    }
}
