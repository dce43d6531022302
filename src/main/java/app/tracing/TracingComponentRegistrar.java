/*
 * Processes a component registrar's list so that creating each named component runs inside a trace
 * section pushed under its name. Components without a name pass through unchanged, and the list
 * keeps its order.
 */
package app.tracing;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.tracing.FirebaseTrace;

import java.util.ArrayList;
import java.util.List;

public class TracingComponentRegistrar implements ComponentRegistrarProcessor {
    /**
     * The pop is in finally, so a factory that throws still closes its section and pushes and pops
     * stay paired.
     */
    private static Object traceComponent(String name, Component component, ComponentContainer c) {
        try {
            FirebaseTrace.pushTrace(name);
            return component.getFactory().create(c);
        } finally {
            FirebaseTrace.popTrace();
        }
    }

    // Wraps every named component so that its creation runs inside a trace section.
    @Override
    public List processRegistrar(ComponentRegistrar registrar) {
        List<Component> components = new ArrayList<>();
        for (Component item : registrar.getComponents()) {
            String componentName = item.getName();
            if (componentName != null) {
                // Copied to an effectively final variable because the lambda cannot capture item,
                // which is reassigned on the next line.
                Component original = item;
                item = item.withFactory(c -> traceComponent(componentName, original, c));
            }
            components.add(item);
        }
        return components;
    }
}
