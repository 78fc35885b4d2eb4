package engine;

/**
 * The engine that plugins register with.
 */
public interface PluginEngine {
}
