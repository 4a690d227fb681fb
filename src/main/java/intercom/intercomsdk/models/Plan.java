package intercom.intercomsdk.models;

/**
 * The plan the app is on.
 */
public class Plan {

    private String name;
    private String id_code;

    private Plan(Builder builder) {
        name = builder.name;
        id_code = builder.id_code;
    }

    /**
     * Nested builder class for a plan.
     */
    public static final class Builder {

        private String name;
        private String id_code;

        public Plan build() {
            return new Plan(this);
        }
    }

    /*
    Getters and setters
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId_code() {
        return id_code;
    }

    public void setId_code(String id_code) {
        this.id_code = id_code;
    }
}
