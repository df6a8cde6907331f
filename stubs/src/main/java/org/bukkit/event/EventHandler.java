// Stand-in for Paper's org.bukkit.event.EventHandler: marks a listener method.
package org.bukkit.event;

import java.lang.annotation.*;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;
    /** Skip events already cancelled. */
    boolean ignoreCancelled() default false;
}
