package net.minecraftforge.fml.common.eventhandler;

// Stand-in (stubs/) dell'EventBus di Forge: chiama i metodi @SubscribeEvent il cui parametro accetta l'evento.

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {

    private final List<Object[]> listeners = new CopyOnWriteArrayList<>();

    public void register(Object target) {
        for (Method m : target.getClass().getMethods()) {
            if (m.isAnnotationPresent(SubscribeEvent.class) && m.getParameterCount() == 1) {
                listeners.add(new Object[] {target, m});
            }
        }
    }

    /** Invia l'evento; restituisce true se e' stato annullato. */
    public boolean post(Event event) {
        // Unlike Forge, listeners run in registration order with no priorities, and cancellation
        // never skips later ones.
        for (Object[] l : listeners) {
            Method m = (Method) l[1];
            if (!m.getParameterTypes()[0].isInstance(event)) continue;
            try {
                m.invoke(l[0], event);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCanceled();
    }
}
