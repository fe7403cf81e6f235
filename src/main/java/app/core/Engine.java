package app.core;

/**
 * GameScreen holds one instance in its engine field; no member of it is called.
 */
public final class Engine {
}
