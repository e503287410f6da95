/*
 * Names a reach target for the reach summary line, e.g. by the tags of the nodes behind it.
 */
package app.tunnel;

public interface TargetLabeler {
    /** Метки целей: теги всех узлов с этим адресом. */
    Iterable labels(Target target);
}
