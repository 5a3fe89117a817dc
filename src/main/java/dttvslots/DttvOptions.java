package dttvslots;

/**
 * An option of a module.
 */
public class DttvOptions {
}
