/*
 * Integer type codes for four object kinds: dialog, route info, rate-and-lease details and rate.
 */
package redundancy;

public class RedundancyConstants {

    public static final int OBJECT_TYPE_DIALOG = 0;

    public static final int OBJECT_TYPE_ROUTE_INFO_DTO = 1;

    public static final int OBJECT_TYPE_RATE_AND_LEASE_DETAILS_DTO = 2;

    public static final int OBJECT_TYPE_RATE_DTO = 3;

}
