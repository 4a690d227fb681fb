/*
 * Names four screen corners and parses a string into one, falling back to BOTTOM_LEFT for null or
 * unknown names.
 */
package intercom.intercomsdk.enums;

public enum IntercomPresentationMode {
    BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT, TOP_RIGHT;

    public static IntercomPresentationMode toPresentationModeEnum(String myEnumString) {
        try {
            return valueOf(myEnumString);
        } catch (Exception ex) {
            // For error cases
            return BOTTOM_LEFT;
        }
    }
}
