/*
 * The tunnel event bus under the name the tasks use; its fields are the t0.l_2 ones.
 */
package app.events;

/** Шина событий туннеля (см. t0.l_2). */
public class EventQueue extends t0.l_2 {
}
