// Stand-in for Atlassian Events' publisher: calls each registered @EventListener method that takes the event.
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInEventPublisher implements EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(StandInEventPublisher.class);
    private final Set<Object> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void publish(Object event) {
        // A null event reaches no listener and raises nothing, while Atlassian Events rejects a
        // null event with an exception.
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        log.error("Listener {} failed on {}", listener, event, e);
                    }
                }
            }
        }
    }

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
