package app.beacon;

import app.meltera.BluespotController;

/**
 * Base for handlers identified by a name that report readiness and act on a BluespotController.
 */
public abstract class NamedHandler {
    protected String name;

    public NamedHandler(String name) {
        this.name = name;
    }

    public String getName(){
        return this.name;
    }

    public abstract boolean isReady();

    public abstract void handle(BluespotController controller);
}
