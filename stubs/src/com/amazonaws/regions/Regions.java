// Stand-in for the AWS SDK's Regions: the common AWS region names; fromName rejects any other name.
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1("us-east-1"),
    US_EAST_2("us-east-2"),
    US_WEST_1("us-west-1"),
    US_WEST_2("us-west-2"),
    EU_WEST_1("eu-west-1"),
    EU_WEST_2("eu-west-2"),
    EU_CENTRAL_1("eu-central-1"),
    AP_SOUTH_1("ap-south-1"),
    AP_SOUTHEAST_1("ap-southeast-1"),
    AP_SOUTHEAST_2("ap-southeast-2"),
    AP_NORTHEAST_1("ap-northeast-1"),
    SA_EAST_1("sa-east-1"),
    AF_SOUTH_1("af-south-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    /**
     * The SDK's enum also lists regions such as ap-northeast-2 and ca-central-1, and fromName here
     * throws for those names.
     */
    public static Regions fromName(String name) {
        for (Regions r : values()) {
            if (r.name.equals(name)) {
                return r;
            }
        }
        throw new IllegalArgumentException("Unknown AWS region: " + name);
    }
}
