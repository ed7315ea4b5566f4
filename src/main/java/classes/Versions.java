package classes;

/**
 * An entry of the "versions" list in the user's JSON. No caller reads it.
 */
public class Versions {
}
