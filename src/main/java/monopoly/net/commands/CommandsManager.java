/*
 * One shared registry, keyed by each command's exact class. Registering a second instance of a
 * class replaces the first.
 */
package monopoly.net.commands;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The commands that the start registers, found by their class.
 */
public class CommandsManager {

    private static final CommandsManager instance = new CommandsManager();

    private final Map<Class<?>, Object> commands = new ConcurrentHashMap<Class<?>, Object>();

    public static CommandsManager getInstance() {
        return instance;
    }

    public void registerCommand(Object command) {
        commands.put(command.getClass(), command);
    }

    public Object getCommand(Class<?> commandClass) {
        // Subclasses don't match, so any class not registered exactly gives null.
        return commands.get(commandClass);
    }
}
