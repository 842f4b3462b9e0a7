/*
 * Checks under Robolectric the start values a coast and a transition report, and the position,
 * velocity and acceleration of a Linear.
 */
package com.amazon.kso.blackbird.uilibrary.animation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoastTest {

    /** A coast moves at its constant velocity; a transition starts where the other animation is. */
    @Test
    public void coastAndTransitionMoveLinearly() {
        Coast coast = Coast.coast(1f, 300f);
        assertEquals(0f, coast.initialPosition(), 0f);
        assertEquals(300f, coast.initialVelocity(), 0f);

        Linear linear = new Linear(-600f, 300f);
        // Velocity is a constant -600 and acceleration 0, so a position of 0 at t=0.5 puts the
        // start at 300: 300 + (-600)(0.5) = 0.
        assertEquals(0f, linear.position(0.5), 1e-4);
        assertEquals(-600f, linear.velocity(0.5), 0f);
        assertEquals(0f, linear.acceleration(0.5), 0f);

        // The transition starts at 0 with its second argument, -600, as velocity; the 300 shows in
        // neither start value.
        Coast transition = Coast.transition(300f, -600f);
        assertEquals(-600f, transition.initialVelocity(), 0f);
        assertEquals(0f, transition.initialPosition(), 0f);
    }
}
