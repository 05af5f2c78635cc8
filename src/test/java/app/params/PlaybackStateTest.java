/*
 * Checks every pair of a PlaybackManager.State and a move against a table of the moves each state
 * allows. An allowed move must return its target state. A refused move must throw
 * IllegalStateException whose message is exactly "FROM -> TO". END allows no move and SEEK allows
 * all of them.
 */
package app.params;

import static org.junit.Assert.assertEquals;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.junit.Test;

import app.params.PlaybackManager.State;

/** The playback session's state machine (J12): the moves each state allows, and the rest refused. */
public class PlaybackStateTest {
    @Test
    public void eachStateTakesItsMovesAndRefusesTheOthers() {
        // Each move is keyed by the state it leads to, and END is reached through next rather than
        // a method named end.
        Map<State, UnaryOperator<State>> moves = new LinkedHashMap<>();
        moves.put(State.BUFFERING, State::buffer);
        moves.put(State.READY, State::ready);
        moves.put(State.PLAY, State::play);
        moves.put(State.PAUSE, State::pause);
        moves.put(State.SEEK, State::seek);
        moves.put(State.END, State::next);
        // Every State value needs a row here, or allowed.get returns null and the loop throws.
        Map<State, EnumSet<State>> allowed = new LinkedHashMap<>();
        allowed.put(State.PREPARING, EnumSet.of(State.BUFFERING, State.READY));
        allowed.put(State.BUFFERING, EnumSet.of(State.READY, State.SEEK, State.END));
        allowed.put(State.READY, EnumSet.of(State.BUFFERING, State.PLAY, State.PAUSE, State.SEEK, State.END));
        allowed.put(State.PLAY, EnumSet.of(State.BUFFERING, State.PAUSE, State.SEEK, State.END));
        allowed.put(State.PAUSE, EnumSet.of(State.BUFFERING, State.PLAY, State.SEEK, State.END));
        allowed.put(State.SEEK, EnumSet.of(State.BUFFERING, State.READY, State.PLAY, State.PAUSE, State.SEEK, State.END));
        allowed.put(State.END, EnumSet.noneOf(State.class));
        for (State from : State.values()) {
            for (Map.Entry<State, UnaryOperator<State>> move : moves.entrySet()) {
                // The name is both the assertion label and the exact message the refusal must
                // carry, for example "END -> PLAY".
                String name = from + " -> " + move.getKey();
                if (allowed.get(from).contains(move.getKey())) {
                    assertEquals(name, move.getKey(), move.getValue().apply(from));
                } else {
                    try {
                        move.getValue().apply(from);
                        // An AssertionError is not an IllegalStateException, so it escapes the
                        // catch and fails the test.
                        throw new AssertionError(name + " taken");
                    } catch (IllegalStateException refused) {
                        assertEquals(name, refused.getMessage());
                    }
                }
            }
        }
    }
}
