// Stand-in for Forge's event bus: calls each registered static handler whose parameter type the posted event is.
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class EventBus {
    private final List<Method> handlers = new ArrayList<>();

    /** Registers the static @SubscribeEvent methods of a class. */
    public void register(Class<?> subscriber) {
        for (Method method : subscriber.getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(method);
            }
        }
    }

    public boolean post(Event event) {
        // Handlers run in registration order here, whereas Forge orders them by EventPriority.
        for (Method handler : handlers) {
            if (handler.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.invoke(null, event);
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                } catch (InvocationTargetException exception) {
                    if (exception.getCause() instanceof RuntimeException runtime) throw runtime;
                    throw new IllegalStateException(exception.getCause());
                }
            }
        }
        // This is always false because cancellation is not tracked, whereas Forge returns whether
        // the event was cancelled.
        return false;
    }
}
