package intercom.intercomsdk.models;

/**
 * A lightweight reply: the option the user chose for a message's reply type.
 */
public class LWR {

    private final String type;
    private final String option;

    /**
     * @param type reply type of the message answered
     * @param option the option chosen
     */
    public LWR(String type, String option) {
        this.type = type;
        this.option = option;
    }

    public String getType() {
        return type;
    }

    public String getOption() {
        return option;
    }
}
