/*
 * Holds sixteen int codes, 0 to 15, for route information attributes, and builds an array of their
 * values once through reflection.
 */
package redundancy.dialogs;

import java.lang.reflect.Field;

public class RouteInfoConstants {

    public static final int TERMINATING_IP = 0;
    public static final int TERMINATING_PORT = 1;
    public static final int DIALED_NUMBER = 2;
    public static final int GATEWAY_USERNAME = 3;
    public static final int GATEWAY_USER_PASS = 4;
    public static final int TERMINATING_CLIENT_ACCOUNT_ID = 5;
    public static final int PROTOCOL_ID = 6;
    public static final int ROUTE_ID = 7;
    public static final int TER_PREFIX = 8;
    public static final int TER_DEST_CODE = 9;
    public static final int TER_RATE_ID = 10;
    public static final int TER_TAX = 11;
    public static final int INCREASED = 12;
    public static final int CODEC_LIST = 13;
    public static final int SERVICE_ID = 14;
    public static final int DECREASED = 15;

    private static int[] fields = null;

    /**
     * Synchronized so the lazy build runs once; later calls return the same array.
     */
    public static synchronized int[] getDeclaredFields() {
        if (fields == null) {
            Field[] tempFields = RouteInfoConstants.class.getDeclaredFields();
            // One fewer than the declared fields, so the 17 declared fields (16 constants plus
            // this array) give 16 slots; each slot takes the value at the same position in the
            // order reflection returns them.
            int fieldCount = tempFields.length - 1;
            fields = new int[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                try {
                    fields[i] = tempFields[i].getInt(null);
                } catch (IllegalAccessException e) {
                }
            }
        }
        return fields;
    }
}
