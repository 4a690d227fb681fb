package intercom.intercomsdk.interfaces;

/**
 * Told when a view transition has finished.
 */
public interface IntercomTransitionListener {

    void onComplete();
}
