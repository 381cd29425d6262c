package nautilus.com.bowflexconnectapi.machines;

import org.json.JSONObject;

/**
 * A workout of one machine type: the machine's name plus the aggregate values sent with
 * add_workout.
 */
public abstract class BaseMachine {

    protected String name;

    public String getName() {
        return name;
    }

    public abstract JSONObject getAggregate();
}
